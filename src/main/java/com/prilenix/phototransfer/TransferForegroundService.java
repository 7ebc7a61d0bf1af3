/*
 * Runs a foreground service that keeps an ongoing notification up. While it runs, it repeatedly
 * posts a heartbeat to the receiver and then sends queued uploads from the outbox. The static
 * helpers send intents whose action picks the branch in onStartCommand: start with a server URL
 * and token, stop (ignored while uploads are pending), retry or cancel. A main-thread Handler
 * schedules each tick, and heartbeats, uploads, retries and cancels run on one daemon worker
 * thread, so they never run at the same time. The running flag, serverUrl and token are shared by
 * both threads; each tick works from a snapshot of URL and token and schedules the next tick only
 * while running is still true.
 */
package com.prilenix.phototransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferForegroundService extends Service {
    /**
     * Actions that onStartCommand checks in order; an intent whose action matches none of them
     * falls through to the start branch, which reads the URL and token extras.
     */
    public static final String ACTION_START = "com.prilenix.phototransfer.action.START_TRANSFER";
    public static final String ACTION_STOP = "com.prilenix.phototransfer.action.STOP_TRANSFER";
    public static final String ACTION_RETRY_UPLOADS = "com.prilenix.phototransfer.action.RETRY_UPLOADS";
    public static final String ACTION_CANCEL_UPLOADS = "com.prilenix.phototransfer.action.CANCEL_UPLOADS";
    /**
     * Sent on each heartbeat attempt with EXTRA_LATENCY_MS, which is -1 on failure; only failures
     * also carry EXTRA_ERROR.
     */
    public static final String BROADCAST_HEARTBEAT = "com.prilenix.phototransfer.HEARTBEAT";
    public static final String EXTRA_LATENCY_MS = "latency_ms";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_SERVER_URL = "server_url";
    public static final String EXTRA_TOKEN = "token";

    private static final String CHANNEL_ID = "prilenix_transfer_worker";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Counted from the end of one tick's worker job, so the real period is ten seconds plus
     * however long the heartbeat and uploads took.
     */
    private static final int HEARTBEAT_INTERVAL_MS = 10_000;
    private static final int RECEIVER_STATUS_PORT = 18888;

    /**
     * startForegroundService obliges the service to call startForeground soon after; each retry,
     * cancel and start branch does so.
     */
    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(context, TransferForegroundService.class);
        intent.setAction(action);
        context.startForegroundService(intent);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread: tick jobs, retries and cancels queue behind one another, and the
     * thread does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "prilenix-heartbeat");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Read on both threads: the tick checks it before submitting work, before refreshing the
     * notification and before posting the next tick.
     */
    private volatile boolean running;
    /**
     * Empty means unset. It is filled from extras or saved preferences, cleared by
     * stopHeartbeatLoop, and may be overwritten from the worker when discovery finds a receiver.
     */
    private volatile String serverUrl = "";
    private volatile String token = "";
    /**
     * Round-trip time of the last heartbeat in ms, or -1 after a failure; buildNotification turns
     * 0 or more into the connected text and -1 into reconnecting.
     */
    private long lastLatencyMs = -1;

    /**
     * Values are trimmed in onStartCommand; if either ends up empty, saved preferences are
     * consulted.
     */
    public static void start(Context context, String serverUrl, String token) {
        Intent intent = new Intent(context, TransferForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_SERVER_URL, serverUrl);
        intent.putExtra(EXTRA_TOKEN, token);
        context.startForegroundService(intent);
    }

    /**
     * startService does not require startForeground, which the stop branch skips when nothing is
     * pending. If delivery throws, the service is stopped directly, which bypasses the
     * pending-upload check.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, TransferForegroundService.class);
        intent.setAction(ACTION_STOP);
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            try {
                context.stopService(new Intent(context, TransferForegroundService.class));
            } catch (Exception ignored2) {
            }
        }
    }

    public static void retryPending(Context context) {
        sendAction(context, ACTION_RETRY_UPLOADS);
    }

    public static void cancelPending(Context context) {
        sendAction(context, ACTION_CANCEL_UPLOADS);
    }

    /**
     * The main thread only takes a snapshot and hands the work to the worker; the next tick is
     * posted from the worker's finally block, after the current one finishes.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A stopped service neither ticks nor hands work to its shut-down executor.
            if (!running) {
                return;
            }
            // Snapshots keep a concurrent stop, which clears the fields, from changing the values
            // halfway through a tick.
            String url = serverUrl;
            String currentToken = token;
            executor.execute(() -> {
                try {
                    // A heartbeat needs both values; uploads below still run with only a token, by
                    // way of discovery.
                    if (!url.isEmpty() && !currentToken.isEmpty()) {
                        try {
                            long started = System.currentTimeMillis();
                            sendHeartbeatOnce(url, currentToken);
                            // Measures the whole POST, including connect and response read; e.g.
                            // starting at t and returning at t+85 stores 85.
                            lastLatencyMs = System.currentTimeMillis() - started;
                            sendHeartbeatBroadcast(lastLatencyMs, null);
                        } catch (Exception error) {
                            lastLatencyMs = -1;
                            sendHeartbeatBroadcast(-1, ComputerConnectionStatusFormatter.safeErrorDetail(
                                    error.getMessage()));
                        }
                    }
                    // Runs even when the heartbeat failed or was skipped, so uploads are tried
                    // whenever there is a token and a network.
                    processDueUploads(url, currentToken);
                    // After a stop the notification is gone and must not come back.
                    if (running) {
                        updateNotification(lastLatencyMs);
                    }
                } finally {
                    // Being in finally keeps the loop going when upload or notification code
                    // throws.
                    if (running) {
                        mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is how the system restarts a START_STICKY service, so the extras are gone
        // and the connection settings are reloaded from preferences.
        if (intent == null) {
            loadConnectionPreferences();
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            restartHeartbeatLoop();
            return START_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            // Stop only takes effect with an empty outbox, and an unreadable outbox counts as
            // empty. Otherwise the service stays in the foreground and the loop continues until a
            // later stop finds nothing pending.
            if (pendingUploadCount() == 0) {
                stopHeartbeatLoop();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            loadConnectionPreferences();
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            restartHeartbeatLoop();
            return START_STICKY;
        }
        if (ACTION_RETRY_UPLOADS.equals(intent.getAction())) {
            loadConnectionPreferences();
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            // Runs on the worker so it queues behind any tick in progress. The loop is then
            // restarted on the main thread, so the next tick starts at once instead of after the
            // interval.
            executor.execute(() -> {
                try {
                    ReliableUploadScheduler.openOutbox(this).retryAll(System.currentTimeMillis());
                } catch (IOException ignored) {
                }
                mainHandler.post(this::restartHeartbeatLoop);
            });
            return START_STICKY;
        }
        // Doesn't reload preferences or restart the loop; it only calls cancelAll and refreshes
        // the pending count in the notification.
        if (ACTION_CANCEL_UPLOADS.equals(intent.getAction())) {
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification(lastLatencyMs));
            executor.execute(() -> {
                try {
                    ReliableUploadScheduler.openOutbox(this).cancelAll();
                } catch (IOException ignored) {
                }
                if (running) {
                    updateNotification(lastLatencyMs);
                }
            });
            return START_STICKY;
        }
        String url = intent.getStringExtra(EXTRA_SERVER_URL);
        String currentToken = intent.getStringExtra(EXTRA_TOKEN);
        // Extras replace the current values only when present. If either field is still empty,
        // loadConnectionPreferences overwrites every field that has a non-blank saved value,
        // including one just taken from the extras.
        if (url != null) serverUrl = url.trim();
        if (currentToken != null) token = currentToken.trim();
        if (serverUrl.isEmpty() || token.isEmpty()) {
            loadConnectionPreferences();
        }
        running = true;
        // Starts with -1, so the notification shows reconnecting, or idle with no URL, until a
        // heartbeat succeeds.
        startForeground(NOTIFICATION_ID, buildNotification(-1));
        restartHeartbeatLoop();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // running is cleared before shutdownNow interrupts the worker, so a tick ending in its
        // finally block does not post another one.
        stopHeartbeatLoop();
        executor.shutdownNow();
        super.onDestroy();
    }

    private void restartHeartbeatLoop() {
        // Removing first stops repeated starts from queuing extra ticks on the handler.
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.post(heartbeatRunnable);
    }

    private void stopHeartbeatLoop() {
        running = false;
        mainHandler.removeCallbacks(heartbeatRunnable);
        // Cleared so that a later start without extras falls back to saved preferences.
        serverUrl = "";
        token = "";
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_transfer),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.notification_channel_transfer_desc));
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(long latencyMs) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
        // notification is rebuilt; recent Android releases require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Opens the outbox on the calling thread, which is the main thread for startForeground
        // calls.
        int pending = pendingUploadCount();
        // No URL shows idle; otherwise a latency of 0 or more shows connected, and -1 shows
        // reconnecting. E.g. URL set, 85 ms, 2 pending gives the pending text, " · ", then the
        // connected text with 85.
        String status = serverUrl.isEmpty()
                ? getString(R.string.notification_transfer_idle)
                : latencyMs >= 0
                ? String.format(Locale.US, getString(R.string.notification_transfer_connected), latencyMs)
                : getString(R.string.notification_transfer_reconnecting);
        String text = pending > 0
                ? getString(R.string.notification_transfer_pending, pending) + " · " + status
                : status;
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_transfer_title))
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(long latencyMs) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(latencyMs));
        }
    }

    private void sendHeartbeatBroadcast(long latencyMs, String error) {
        Intent intent = new Intent(BROADCAST_HEARTBEAT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_LATENCY_MS, latencyMs);
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, error);
        }
        sendBroadcast(intent);
    }

    /**
     * Any non-2xx status becomes an IOException, and the tick passes its message on in the
     * broadcast; for 401 the response body is left out of the message.
     */
    private void sendHeartbeatOnce(String baseUrl, String token) throws IOException {
        URL url = new URL(baseUrl + "/receiver/client/heartbeat");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("X-Prilenix-Token", token);
        byte[] body = buildHeartbeatJson().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends a Content-Length for the known body size instead of chunking.
        conn.setFixedLengthStreamingMode(body.length);
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            out.write(body);
        }
        int code = conn.getResponseCode();
        // Read before disconnect; readResponse falls back to the error stream for error statuses.
        String response = readResponse(conn);
        conn.disconnect();
        if (code < 200 || code >= 300) {
            if (code == 401) {
                throw new IOException(ComputerConnectionStatusFormatter.safeErrorDetail("HTTP 401"));
            }
            throw new IOException("HTTP " + code + ": " + response);
        }
    }

    /**
     * Works from the tick's snapshot. With a token but no URL, the receiver is found through
     * rate-limited LAN discovery before any job is sent.
     */
    private void processDueUploads(String serverUrl, String token) {
        if (token.isEmpty() || !hasUsableNetwork()) {
            return;
        }
        String resolvedServerUrl = serverUrl;
        if (resolvedServerUrl.isEmpty()) {
            resolvedServerUrl = discoverReceiverForPendingUploads(token);
            if (resolvedServerUrl.isEmpty()) {
                return;
            }
        }
        try {
            ReliableUploadOutbox outbox = ReliableUploadScheduler.openOutbox(this);
            // pruneExpired runs before nextDue on every tick, with the current wall-clock time.
            outbox.pruneExpired(System.currentTimeMillis());
            // At most three confirmed uploads per heartbeat tick; stop at the first failure.
            for (int sent = 0; sent < 3; sent++) {
                ReliableUploadOutbox.Job job = outbox.nextDue(System.currentTimeMillis());
                if (job == null) {
                    return;
                }
                try {
                    // An unconfirmed result is thrown, so it goes through the same markFailure
                    // path as a network error.
                    if (!FtpPhotoUploader.uploadFileWithFixedRemoteName(
                            this,
                            resolvedServerUrl,
                            token,
                            job.ftpPort(),
                            job.printCount(),
                            job.spoolFile(),
                            job.displayName(),
                            job.receiveQuality(),
                            job.highQualityCompress(),
                            TransferPreferences.uploadTimeoutMs(this),
                            job.remoteName()
                    ).confirmed()) {
                        throw new IOException("电脑未确认接收");
                    }
                    outbox.markConfirmed(job.transferId());
                } catch (Exception error) {
                    // Passes both wall-clock and monotonic time along with the job's ID and error
                    // detail.
                    outbox.markFailure(
                            job.transferId(),
                            ComputerConnectionStatusFormatter.safeErrorDetail(error.getMessage()),
                            System.currentTimeMillis(),
                            System.nanoTime()
                    );
                    // Jobs not reached wait for the next tick.
                    return;
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns empty when auto-search is off, within a minute of the last attempt, or when no host
     * is found. A found host is stored in the field and in preferences, so later ticks use it
     * without searching.
     */
    private String discoverReceiverForPendingUploads(String token) {
        SharedPreferences prefs = TransferPreferences.prefs(this);
        if (!prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true)) {
            return "";
        }
        long now = System.currentTimeMillis();
        if (now < nextDiscoveryAt) {
            return "";
        }
        // Set before the search, so a failed search also waits the full interval; e.g. an attempt
        // at 100000 blocks any other until 160000.
        nextDiscoveryAt = now + DISCOVERY_RETRY_INTERVAL_MS;
        try {
            String host = LanComputerDiscovery.discoverReceiverHost(token, RECEIVER_STATUS_PORT);
            if (host == null || host.trim().isEmpty()) {
                return "";
            }
            String discoveredServerUrl = "http://" + host.trim() + ":" + RECEIVER_STATUS_PORT;
            this.serverUrl = discoveredServerUrl;
            prefs.edit().putString(TransferPreferences.KEY_SERVER_URL, discoveredServerUrl).apply();
            return discoveredServerUrl;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, e.g. after shutdownNow, so code up the call stack can
            // still see it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    private boolean hasUsableNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        // Only Wi-Fi, Ethernet or cellular transports count as usable.
        boolean hasExternalNetwork = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        // NOT_SUSPENDED is checked only from API 28; older devices treat the network as not
        // suspended.
        boolean notSuspended = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        return hasExternalNetwork && notSuspended;
    }

    /**
     * Returns 0 when the outbox cannot be opened or read.
     */
    private int pendingUploadCount() {
        try {
            return ReliableUploadScheduler.openOutbox(this).pendingCount();
        } catch (IOException error) {
            return 0;
        }
    }

    /**
     * Only non-blank saved values replace the fields, so an empty preference never clears a value
     * already held.
     */
    private void loadConnectionPreferences() {
        SharedPreferences prefs = TransferPreferences.prefs(this);
        String savedServerUrl = prefs.getString(TransferPreferences.KEY_SERVER_URL, "");
        String savedToken = prefs.getString(TransferPreferences.KEY_TOKEN, "");
        if (savedServerUrl != null && !savedServerUrl.trim().isEmpty()) {
            serverUrl = savedServerUrl.trim();
        }
        if (savedToken != null && !savedToken.trim().isEmpty()) {
            token = savedToken.trim();
        }
    }

    private String buildHeartbeatJson() {
        // Trimmed so an empty manufacturer or model leaves no stray space.
        String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return "{"
                + "\"clientId\":\"" + jsonEscape(getOrCreateLocalDeviceId()) + "\","
                + "\"deviceName\":\"" + jsonEscape(deviceName) + "\","
                + "\"model\":\"" + jsonEscape(Build.MODEL) + "\","
                + "\"platform\":\"Android\","
                + "\"appVersion\":\"" + jsonEscape(getCurrentVersionName()) + "\""
                + "}";
    }

    private String getCurrentVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null && !packageInfo.versionName.trim().isEmpty()) {
                return packageInfo.versionName;
            }
        } catch (Exception ignored) {
        }
        return "-";
    }

    /**
     * Made once and kept in preferences, so clientId stays the same across service restarts.
     */
    private String getOrCreateLocalDeviceId() {
        SharedPreferences prefs = TransferPreferences.prefs(this);
        String stored = prefs.getString(TransferPreferences.KEY_LOCAL_DEVICE_ID, "");
        if (!stored.isEmpty()) {
            return stored;
        }
        String generated = UUID.randomUUID().toString();
        prefs.edit().putString(TransferPreferences.KEY_LOCAL_DEVICE_ID, generated).apply();
        return generated;
    }

    /**
     * Escapes backslash, quote, newline and carriage return and copies every other character as
     * is; null becomes an empty string.
     */
    private static String jsonEscape(String value) {
        StringBuilder out = new StringBuilder();
        String safe = value == null ? "" : value;
        for (int i = 0; i < safe.length(); i++) {
            char ch = safe.charAt(i);
            switch (ch) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * getInputStream throws for error statuses, so the error stream is read instead and its body
     * ends up in the exception message; the first exception is rethrown when there is no error
     * stream.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        InputStream input;
        try {
            input = conn.getInputStream();
        } catch (IOException error) {
            input = conn.getErrorStream();
            if (input == null) {
                throw error;
            }
        }
        try (InputStream stream = input;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
    /**
     * Minimum gap between LAN discovery attempts.
     */
    private static final long DISCOVERY_RETRY_INTERVAL_MS = 60_000;
    /**
     * Used only by discovery, which runs only on the worker thread; starting at 0 lets the first
     * attempt run.
     */
    private long nextDiscoveryAt;
}
