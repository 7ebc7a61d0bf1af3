/*
 * Runs the main screen: USB camera handling, the current photo and its print count, the computer
 * receiver connection, settings, diagnostics export and in-app updates. A USB attach, from the
 * launching intent, a later intent or the first listed device, passes through permission and
 * usbGate, then goes either to the direct PTP session controller or to ExperimentalCameraReader as
 * CameraConnectionPolicy decides. Both paths hand files to onPhotoReceived, which either queues an
 * upload or keeps the photo in pendingPhotos. Camera work shares one scheduled executor, while
 * uploads and preview decoding share another and network calls a third, so tasks on each run in
 * order. One broadcast receiver handles detach, permission, service heartbeat and install-status
 * intents.
 */
package com.prilenix.phototransfer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.prilenix.phototransfer.camera.AndroidDirectPtpSession;
import com.prilenix.phototransfer.camera.CameraDriverFactory;
import com.prilenix.phototransfer.camera.CameraObjectMetadata;
import com.prilenix.phototransfer.camera.CameraStatusFormatter;
import com.prilenix.phototransfer.camera.CameraTransferCoordinator;
import com.prilenix.phototransfer.camera.DirectPtpSessionController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

/**
 * The launcher: camera card, current photo with print counts, computer card, settings, field
 * diagnostics and the update check. USB, network and file work runs on the executors below;
 * views change only on the main thread.
 */
public class MainActivity extends Activity {
    /**
     * Custom actions sent back to this app's own receiver; the intents carrying them are addressed
     * with setPackage.
     */
    private static final String ACTION_USB_PERMISSION = "com.prilenix.phototransfer.USB_PERMISSION";
    private static final String ACTION_INSTALL_STATUS = "com.prilenix.phototransfer.INSTALL_STATUS";
    private static final String PHOTOS_DIRECTORY = "photos";
    /**
     * Used both as the port probed by LAN discovery and as the port of the rebuilt receiver URL.
     */
    private static final int RECEIVER_STATUS_PORT = 18888;
    private static final int DEFAULT_FTP_PORT = 2121;
    private static final int HTTP_TIMEOUT_MS = 5_000;
    /**
     * Spinner positions index these arrays directly, so entries must match the spinner order; the
     * receive default is index 0 and the preview default index 1.
     */
    private static final String[] RECEIVE_QUALITIES = {"original", "high", "medium"};
    private static final String[] PREVIEW_QUALITIES = {"high", "medium", "low"};

    /** A received photo in the app's photo folder; its absolute path is its key. */
    static final class PhotoItem {
        /**
         * The file stays where the importer wrote it; PhotoItem only wraps it.
         */
        final File file;
        final String displayName;

        PhotoItem(File file) {
            this.file = file;
            this.displayName = file.getName();
        }

        /**
         * The context is not used; the stream reads the local file.
         */
        InputStream open(Context context) throws IOException {
            return new FileInputStream(file);
        }

        /**
         * Used by pendingPhotos to identify entries and by sendPhoto to drop the queued copy of an
         * item.
         */
        String key() {
            return file.getAbsolutePath();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the session controller, the experimental reader and the cache-clear gate, so
     * camera tasks never run concurrently.
     */
    private final ScheduledExecutorService cameraExecutor =
            Executors.newSingleThreadScheduledExecutor(daemon("camera"));
    /**
     * Also used to decode previews, save to the gallery and read the outbox count, so these queue
     * behind any upload enqueueing.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor(daemon("upload"));
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor(daemon("network"));
    private final UsbCameraConnectionGate usbGate = new UsbCameraConnectionGate();
    private final CameraCacheClearGate cacheClearGate = new CameraCacheClearGate();
    /**
     * Photos imported while auto-upload was off wait here until sendPhoto queues them.
     */
    private final PendingPhotoQueue<PhotoItem> pendingPhotos = new PendingPhotoQueue<>(PhotoItem::key);
    private final TransferRunState runState = new TransferRunState();
    private final FieldDiagnosticChecklist checklist = new FieldDiagnosticChecklist();
    /**
     * Every call of log in this class runs on the main thread; the lines are joined into the
     * exported report.
     */
    private final List<String> logLines = new ArrayList<>();
    private final List<View> moreCountRows = new ArrayList<>();
    /**
     * Indexed by print count, so the 21 slots cover counts 0 to 20 and the layout policy's rows
     * must place each of them.
     */
    private final Button[] printCountButtons = new Button[21];

    private SharedPreferences prefs;
    private UsbManager usbManager;
    private File photosDirectory;
    private DirectPtpSessionController<AndroidDirectPtpSession> sessionController;
    private ExperimentalCameraReader experimentalReader;
    /**
     * Volatile because camera-thread tasks such as createSession read it while the main thread
     * sets and clears it.
     */
    private volatile UsbDevice cameraDevice;
    /**
     * Written on camera threads by onPhotoReceived and read on the main thread when showing or
     * sending.
     */
    private volatile PhotoItem currentPhoto;
    /**
     * Not stored in preferences, so each new activity starts with watching on.
     */
    private volatile boolean autoDetect = true;
    /**
     * Read by the reader's host on the camera executor to decide whether to poll.
     */
    private volatile boolean inForeground;
    private boolean moreCountsExpanded;
    private boolean computerConnected;
    /**
     * Last event-monitor label, empty until the first change; it is copied into the exported
     * report.
     */
    private String eventState = "";

    private TextView cameraShortText;
    private TextView cameraDetailText;
    private TextView cameraStateText;
    private TextView eventMonitorText;
    private TextView cameraGuideText;
    private ImageView photoPreview;
    private TextView photoNameText;
    private TextView pendingPhotosText;
    private Button moreCountsButton;
    private EditText serverUrlEdit;
    private EditText tokenEdit;
    private EditText ftpPortEdit;
    private TextView computerStatusText;
    private Button startStopButton;
    private TextView pendingUploadsText;
    private Switch autoUploadSwitch;
    private Switch compressSwitch;
    private Switch autoSearchSwitch;
    private Spinner receiveQualitySpinner;
    private Spinner previewQualitySpinner;
    private Spinner compatibilitySpinner;
    private EditText uploadTimeoutEdit;
    private TextView updateStatusText;

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing latency extra becomes -1, which onHeartbeat treats as a failed heartbeat.
            if (TransferForegroundService.BROADCAST_HEARTBEAT.equals(action)) {
                onHeartbeat(intent.getLongExtra(TransferForegroundService.EXTRA_LATENCY_MS, -1),
                        intent.getStringExtra(TransferForegroundService.EXTRA_ERROR));
            } else if (ACTION_INSTALL_STATUS.equals(action)) {
                onInstallStatus(intent);
            } else {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // USB intents without a device extra are ignored.
                if (device == null) return;
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    onCameraDetached(device);
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    onUsbPermission(device,
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            }
        }
    };

    /**
     * Each callback posts to the main thread and drops updates from a session that is no longer
     * the controller's current one, so a replaced session cannot overwrite the screen.
     */
    private final AndroidDirectPtpSession.SessionListener sessionListener =
            new AndroidDirectPtpSession.SessionListener() {
                @Override
                public void onStateChanged(AndroidDirectPtpSession session,
                        CameraTransferCoordinator.State state, Throwable error) {
                    runOnUiThread(() -> {
                        if (sessionController.currentSession() == session) {
                            showDirectState(session, state, error);
                        }
                    });
                }

                @Override
                public void onEventMonitorChanged(AndroidDirectPtpSession session,
                        CameraTransferCoordinator.EventMonitorState state) {
                    runOnUiThread(() -> {
                        if (sessionController.currentSession() == session) {
                            // The enum ordinal indexes the string array, so the array must list
                            // labels in the enum's order.
                            eventState = getResources().getStringArray(R.array.event_monitor_states)[state.ordinal()];
                            eventMonitorText.setText(getString(R.string.event_monitor, eventState));
                        }
                    });
                }

                @Override
                public void onUnsupportedPhoto(AndroidDirectPtpSession session,
                        CameraObjectMetadata metadata) {
                    runOnUiThread(() -> {
                        if (sessionController.currentSession() == session) {
                            cameraStateText.setText(CameraStatusFormatter.rawOnly());
                            log(CameraStatusFormatter.rawOnly() + "：" + metadata.fileName());
                        }
                    });
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are bound before settings and print buttons are loaded, since both write into
        // them; the controller and reader are built before the receiver is registered and before
        // any attach is handled.
        prefs = TransferPreferences.prefs(this);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        photosDirectory = new File(getFilesDir(), PHOTOS_DIRECTORY);
        bindViews();
        loadSettings();
        buildPrintCountButtons();
        buildChecklistButtons();
        showNoCamera();
        startStopButton.setText(runState.buttonText());
        showCurrentPhoto();
        refreshPendingUploads();

        sessionController = new DirectPtpSessionController<>(cameraExecutor, this::createSession,
                new DirectPtpSessionController.Observer<AndroidDirectPtpSession>() {
                    @Override
                    public void onInstalled(long requestToken, AndroidDirectPtpSession session) {
                        // A freshly installed session takes the switch's current setting.
                        session.setWatching(autoDetect);
                    }

                    @Override
                    public void onCreationFailed(long requestToken, RuntimeException exception) {
                        // Creation failures, including the IllegalStateException from
                        // createSession, end up only in the log.
                        runOnUiThread(() -> log("相机会话创建失败：" + exception.getMessage()));
                    }
                });
        experimentalReader = new ExperimentalCameraReader(usbManager, photosDirectory, cameraExecutor,
                new ExperimentalCameraReader.Host() {
                    @Override
                    public void onStatus(UsbDevice device, String text, boolean connected) {
                        runOnUiThread(() -> {
                            // Status for a device that is no longer the current camera, after a
                            // detach or a replacement, is dropped.
                            if (device != cameraDevice) return;
                            showCameraLabels(device, connected);
                            cameraStateText.setText(text);
                        });
                    }

                    @Override
                    public void onPhoto(File photo, boolean upload) {
                        onPhotoReceived(photo, upload);
                    }

                    @Override
                    public void log(String line) {
                        runOnUiThread(() -> MainActivity.this.log(line));
                    }

                    @Override
                    public boolean autoUpload() {
                        // Read from preferences on each call, so a saved change applies to the
                        // next import.
                        return prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, false);
                    }

                    @Override
                    public boolean transferActive() {
                        return runState.isRunning();
                    }

                    @Override
                    public boolean inForeground() {
                        return inForeground;
                    }
                });

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(TransferForegroundService.BROADCAST_HEARTBEAT);
        filter.addAction(ACTION_INSTALL_STATUS);
        // On API 33 and later the receiver is registered as not exported, which limits it to
        // system broadcasts and this app's own; the custom actions are package-addressed for that
        // reason.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(systemReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(systemReceiver, filter);
        }

        logDeviceIdentity();
        // Without an attach intent the first entry of getDeviceList is used; that map has no
        // defined order, so with several devices any of them may be picked.
        UsbDevice attached = attachedDevice(getIntent());
        if (attached == null) {
            Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
            attached = devices.hasNext() ? devices.next() : null;
        }
        if (attached != null) onCameraAttached(attached);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Attach intents delivered to the running activity take the same path as the launching
        // one.
        UsbDevice attached = attachedDevice(intent);
        if (attached != null) onCameraAttached(attached);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Toggled with the activity lifecycle; the reader's poll skips work according to it.
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops detach and permission callbacks during teardown. The reader's
        // close is queued on cameraExecutor before shutdown, and shutdown still runs already
        // queued tasks, so closeNow executes.
        unregisterReceiver(systemReceiver);
        sessionController.closeAll();
        experimentalReader.close();
        cameraExecutor.shutdown();
        uploadExecutor.shutdown();
        networkExecutor.shutdown();
        super.onDestroy();
    }

    private void bindViews() {
        cameraShortText = findViewById(R.id.cameraShortText);
        cameraDetailText = findViewById(R.id.cameraDetailText);
        cameraStateText = findViewById(R.id.cameraStateText);
        eventMonitorText = findViewById(R.id.eventMonitorText);
        cameraGuideText = findViewById(R.id.cameraGuideText);
        photoPreview = findViewById(R.id.photoPreview);
        photoNameText = findViewById(R.id.photoNameText);
        pendingPhotosText = findViewById(R.id.pendingPhotosText);
        moreCountsButton = findViewById(R.id.moreCountsButton);
        serverUrlEdit = findViewById(R.id.serverUrlEdit);
        tokenEdit = findViewById(R.id.tokenEdit);
        ftpPortEdit = findViewById(R.id.ftpPortEdit);
        computerStatusText = findViewById(R.id.computerStatusText);
        startStopButton = findViewById(R.id.startStopButton);
        pendingUploadsText = findViewById(R.id.pendingUploadsText);
        autoUploadSwitch = findViewById(R.id.autoUploadSwitch);
        compressSwitch = findViewById(R.id.compressSwitch);
        autoSearchSwitch = findViewById(R.id.autoSearchSwitch);
        receiveQualitySpinner = findViewById(R.id.receiveQualitySpinner);
        previewQualitySpinner = findViewById(R.id.previewQualitySpinner);
        compatibilitySpinner = findViewById(R.id.compatibilitySpinner);
        uploadTimeoutEdit = findViewById(R.id.uploadTimeoutEdit);
        updateStatusText = findViewById(R.id.updateStatusText);

        Switch autoDetectSwitch = findViewById(R.id.autoDetectSwitch);
        // The switch shows the field's value, which is not persisted.
        autoDetectSwitch.setChecked(autoDetect);
        autoDetectSwitch.setOnCheckedChangeListener((button, checked) -> setAutoDetect(checked));
        findViewById(R.id.readLatestButton).setOnClickListener(v -> readLatest());
        findViewById(R.id.clearCacheButton).setOnClickListener(v -> clearCameraCache());
        photoPreview.setOnClickListener(v -> {
            PhotoItem item = currentPhoto;
            // Opens the full preview only when a photo has been received.
            if (item != null) PreviewActivity.start(this, item.file.getAbsolutePath(), item.displayName);
        });
        moreCountsButton.setOnClickListener(v -> {
            moreCountsExpanded = !moreCountsExpanded;
            refreshPrintCounts();
        });
        findViewById(R.id.saveGalleryButton).setOnClickListener(v -> saveToGallery());
        // The current photo is captured by the dispatcher and handed to sendPhoto on
        // uploadExecutor.
        findViewById(R.id.sendPhotoButton).setOnClickListener(v ->
                MainThreadSnapshotDispatcher.dispatchFromMain(() -> currentPhoto, uploadExecutor,
                        this::sendPhoto));
        findViewById(R.id.connectButton).setOnClickListener(v -> connectComputer(false));
        findViewById(R.id.searchButton).setOnClickListener(v -> connectComputer(true));
        startStopButton.setOnClickListener(v -> toggleTransfer());
        findViewById(R.id.retryUploadsButton).setOnClickListener(v -> {
            TransferForegroundService.retryPending(this);
            // The pending count is re-read one second later rather than at once.
            mainHandler.postDelayed(this::refreshPendingUploads, 1_000);
        });
        findViewById(R.id.cancelUploadsButton).setOnClickListener(v -> {
            TransferForegroundService.cancelPending(this);
            mainHandler.postDelayed(this::refreshPendingUploads, 1_000);
        });
        findViewById(R.id.saveSettingsButton).setOnClickListener(v -> saveSettings());
        findViewById(R.id.exportReportButton).setOnClickListener(v -> exportReport());
        findViewById(R.id.checkUpdateButton).setOnClickListener(v -> checkForUpdate());
    }

    // ---- Settings ----

    private void loadSettings() {
        serverUrlEdit.setText(prefs.getString(TransferPreferences.KEY_SERVER_URL, ""));
        tokenEdit.setText(prefs.getString(TransferPreferences.KEY_TOKEN, ""));
        // The stored port defaults to DEFAULT_FTP_PORT.
        ftpPortEdit.setText(String.valueOf(ftpPort()));
        uploadTimeoutEdit.setText(String.valueOf(TransferPreferences.uploadTimeoutSeconds(this)));
        autoUploadSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, false));
        compressSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_COMPRESS, false));
        autoSearchSwitch.setChecked(prefs.getBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, true));
        // indexOf maps an unknown stored quality to the first entry.
        receiveQualitySpinner.setSelection(indexOf(RECEIVE_QUALITIES, receiveQuality()));
        previewQualitySpinner.setSelection(indexOf(PREVIEW_QUALITIES, previewQuality()));
        compatibilitySpinner.setSelection(TransferPreferences.cameraCompatibility(this));
    }

    private void saveSettings() {
        // Unparseable number fields fall back to defaults: a port field of 80a is written as 2121.
        prefs.edit()
                .putString(TransferPreferences.KEY_SERVER_URL, text(serverUrlEdit))
                .putString(TransferPreferences.KEY_TOKEN, text(tokenEdit))
                .putInt(TransferPreferences.KEY_FTP_PORT, parseInt(text(ftpPortEdit), DEFAULT_FTP_PORT))
                .putInt(TransferPreferences.KEY_UPLOAD_TIMEOUT_SECONDS, parseInt(text(uploadTimeoutEdit),
                        TransferPreferences.DEFAULT_UPLOAD_TIMEOUT_SECONDS))
                .putBoolean(TransferPreferences.KEY_AUTO_UPLOAD, autoUploadSwitch.isChecked())
                .putBoolean(TransferPreferences.KEY_COMPRESS, compressSwitch.isChecked())
                .putBoolean(TransferPreferences.KEY_AUTO_SEARCH_IP, autoSearchSwitch.isChecked())
                .putString(TransferPreferences.KEY_RECEIVE_QUALITY,
                        RECEIVE_QUALITIES[receiveQualitySpinner.getSelectedItemPosition()])
                .putString(TransferPreferences.KEY_PREVIEW_QUALITY,
                        PREVIEW_QUALITIES[previewQualitySpinner.getSelectedItemPosition()])
                .putInt(TransferPreferences.KEY_CAMERA_COMPATIBILITY,
                        compatibilitySpinner.getSelectedItemPosition())
                .apply();
        // Reloading shows the values as they are read back, clamped into range.
        loadSettings();
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
    }

    private int ftpPort() {
        // Default 2121 until a receiver reply or a saved setting replaces it.
        return prefs.getInt(TransferPreferences.KEY_FTP_PORT, DEFAULT_FTP_PORT);
    }

    private String receiveQuality() {
        return prefs.getString(TransferPreferences.KEY_RECEIVE_QUALITY, RECEIVE_QUALITIES[0]);
    }

    private String previewQuality() {
        // Defaults to medium, index 1 of PREVIEW_QUALITIES.
        return prefs.getString(TransferPreferences.KEY_PREVIEW_QUALITY, PREVIEW_QUALITIES[1]);
    }

    // ---- Camera card ----

    private static UsbDevice attachedDevice(Intent intent) {
        // Only ACTION_USB_DEVICE_ATTACHED intents yield a device; a plain launcher intent returns
        // null.
        if (intent == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) return null;
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private void onCameraAttached(UsbDevice device) {
        // Set before anything else so later callbacks, including the reader's onStatus and
        // createSession, compare against this device.
        cameraDevice = device;
        log(describeUsbDevice(device));
        showCameraLabels(device, false);
        cameraGuideText.setText(CameraFieldGuide.forCamera(device.getVendorId(), device.getProductId(),
                CameraDriverFactory.kindFor(device.getVendorId(), device.getProductId())));
        // With permission already held the camera opens at once and no request is sent.
        if (usbManager.hasPermission(device)) {
            openCamera(device);
            return;
        }
        // When the gate refuses a new request for this device id, nothing more is sent and the
        // state text is left as is.
        if (!usbGate.beginPermissionRequest(device.getDeviceId())) return;
        cameraStateText.setText(CameraStatusFormatter.forState(
                CameraTransferCoordinator.State.WAITING_PERMISSION,
                CameraDriverFactory.kindFor(device.getVendorId(), device.getProductId()),
                device.getVendorId(), device.getProductId(), null));
        Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        // FLAG_MUTABLE is needed on API 31 and later because the system adds the device and grant
        // extras to this broadcast.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, permission,
                PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag()));
    }

    private void onUsbPermission(UsbDevice device, boolean granted) {
        // The gate request completes whether or not permission was granted.
        usbGate.completePermissionRequest(device.getDeviceId());
        if (granted) {
            openCamera(device);
            return;
        }
        String text = CameraStatusFormatter.permissionDenied(device.getVendorId(), device.getProductId());
        cameraStateText.setText(text);
        log(text);
    }

    private void openCamera(UsbDevice device) {
        int deviceId = device.getDeviceId();
        // A device already being opened is skipped.
        if (!usbGate.beginOpen(deviceId)) return;
        if (CameraConnectionPolicy.pathFor(device.getVendorId(), device.getProductId())
                == CameraConnectionPolicy.Path.DIRECT_PTP) {
            // The direct path releases the gate as soon as connect returns or throws; the
            // experimental path releases it only when the reader's opened callback runs on the
            // camera executor after openNow.
            try {
                sessionController.connect(deviceId);
            } finally {
                usbGate.completeOpen(deviceId);
            }
        } else {
            experimentalReader.open(device, autoDetect, () -> usbGate.completeOpen(deviceId));
        }
    }

    private AndroidDirectPtpSession createSession(long requestToken, int deviceId) {
        UsbDevice device = cameraDevice;
        // Fails with IllegalStateException when the camera was detached or replaced before the
        // controller got here.
        if (device == null || device.getDeviceId() != deviceId) {
            throw new IllegalStateException("USB camera " + deviceId + " is no longer attached");
        }
        // The auto-upload supplier reads preferences each time it is called, so the session
        // follows later changes.
        return new AndroidDirectPtpSession(usbManager, device, getFilesDir(), photosDirectory,
                () -> prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, false),
                TransferPreferences.cameraCompatibility(this),
                (session, photo, upload) -> onPhotoReceived(photo, upload),
                sessionListener);
    }

    private void onCameraDetached(UsbDevice device) {
        int deviceId = device.getDeviceId();
        // Gate and controller state are cleared for any detached device, current or not.
        usbGate.clearDevice(deviceId);
        sessionController.cancelDevice(deviceId);
        UsbDevice current = cameraDevice;
        // The rest only applies to the current camera; other detaches stop here.
        if (current == null || current.getDeviceId() != deviceId) return;
        experimentalReader.close();
        cameraDevice = null;
        showCameraLabels(device, false);
        String text = CameraStatusFormatter.forState(CameraTransferCoordinator.State.DISCONNECTED,
                CameraDriverFactory.kindFor(device.getVendorId(), device.getProductId()),
                device.getVendorId(), device.getProductId(), null);
        cameraStateText.setText(text);
        log(text);
    }

    /**
     * Ignored when no camera is current. Only LISTENING and DOWNLOADING count as connected in the
     * labels.
     */
    private void showDirectState(AndroidDirectPtpSession session, CameraTransferCoordinator.State state,
            Throwable error) {
        UsbDevice device = cameraDevice;
        if (device == null) return;
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        showCameraLabels(device, state == CameraTransferCoordinator.State.LISTENING
                || state == CameraTransferCoordinator.State.DOWNLOADING);
        String text = CameraStatusFormatter.forState(state, session.kind(), vendorId, productId, error);
        // The log gets the plain state text and any diagnostic; the shooting-lock guidance is
        // appended only to the on-screen text.
        log(text);
        if (error != null) log(CameraStatusFormatter.diagnosticForLog(error));
        if (state == CameraTransferCoordinator.State.LISTENING
                && CameraStatusFormatter.shouldShowUsbShootingLockGuidance(session.kind(), vendorId, productId)) {
            text += "\n" + CameraStatusFormatter.usbShootingLockGuidance();
        }
        cameraStateText.setText(text);
    }

    private void showNoCamera() {
        // Vendor and product 0 stand for no device in the dashboard labels.
        cameraShortText.setText(CameraDashboardStatus.shortLabel(false, 0, 0));
        cameraDetailText.setText(CameraDashboardStatus.detailLabel(false, 0, 0));
    }

    private void showCameraLabels(UsbDevice device, boolean connected) {
        cameraShortText.setText(CameraDashboardStatus.shortLabel(connected, device.getVendorId(), device.getProductId()));
        cameraDetailText.setText(CameraDashboardStatus.detailLabel(connected, device.getVendorId(), device.getProductId()));
    }

    private void setAutoDetect(boolean enabled) {
        autoDetect = enabled;
        AndroidDirectPtpSession session = sessionController.currentSession();
        // Applied to both paths; for the reader, enabling also triggers an immediate poll.
        if (session != null) session.setWatching(enabled);
        experimentalReader.setWatching(enabled);
    }

    private void readLatest() {
        // Does nothing while a cache clear is running.
        if (!cacheClearGate.allowsWork()) return;
        boolean upload = prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, false);
        AndroidDirectPtpSession session = sessionController.currentSession();
        // The direct session wins when one exists; it gets the upload flag here, while the reader
        // asks its host for it.
        if (session != null) {
            session.readLatest(upload);
        } else {
            experimentalReader.readLatest();
        }
    }

    private void clearCameraCache() {
        // The device is captured now, so the reopen happens only if that same device is still
        // current and the activity alive when the clear finishes.
        UsbDevice device = cameraDevice;
        cacheClearGate.startClear(sessionController::closeAll, cameraExecutor, uploadExecutor,
                () -> {
                    try {
                        // Clears the processed-photo record; a failure is logged but the reader's
                        // tracker is still reset.
                        AndroidDirectPtpSession.clearProcessedPhotos(getFilesDir());
                    } catch (IOException error) {
                        runOnUiThread(() -> log("清除相机缓存失败：" + error.getMessage()));
                    }
                    experimentalReader.resetTracker();
                },
                () -> runOnUiThread(() -> {
                    log("相机缓存已清除");
                    if (!isDestroyed() && device != null && device == cameraDevice) openCamera(device);
                }));
    }

    /**
     * Package-visible, like interfaceSummaries, so other classes in the package can describe a
     * device the same way for logs and reports.
     */
    static String describeUsbDevice(UsbDevice device) {
        return UsbCameraDiagnostics.describeDevice(device.getVendorId(), device.getProductId(),
                device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol(),
                interfaceSummaries(device));
    }

    /**
     * Only bulk endpoints are counted, and any bulk endpoint that is not IN counts as OUT: an
     * interface with bulk IN, bulk OUT and interrupt IN gives bulkIn and bulkOut true and ignores
     * the interrupt endpoint.
     */
    static List<UsbCameraDiagnostics.InterfaceSummary> interfaceSummaries(UsbDevice device) {
        List<UsbCameraDiagnostics.InterfaceSummary> summaries = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            boolean bulkIn = false;
            boolean bulkOut = false;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = true;
                else bulkOut = true;
            }
            summaries.add(new UsbCameraDiagnostics.InterfaceSummary(usbInterface.getInterfaceClass(),
                    usbInterface.getInterfaceSubclass(), usbInterface.getInterfaceProtocol(), bulkIn, bulkOut));
        }
        return summaries;
    }

    // ---- Current photo ----

    /** Called on a camera thread for each imported photo. */
    private void onPhotoReceived(File photo, boolean upload) {
        // With upload on, the photo goes straight to sendPhoto and never enters pendingPhotos;
        // otherwise it waits there.
        PhotoItem item = new PhotoItem(photo);
        if (upload) {
            uploadExecutor.execute(() -> sendPhoto(item));
        } else {
            pendingPhotos.offer(item);
        }
        // Set before posting to the main thread, so showCurrentPhoto picks up the new item.
        currentPhoto = item;
        runOnUiThread(() -> {
            log("收到照片：" + item.displayName);
            showCurrentPhoto();
        });
    }

    private void showCurrentPhoto() {
        // Callbacks posted by camera and upload threads may still arrive after onDestroy.
        if (isDestroyed()) return;
        showPendingPhotos();
        PhotoItem item = currentPhoto;
        if (item == null) return;
        photoNameText.setText(item.displayName);
        // The size limit is taken on the main thread before decoding moves to uploadExecutor.
        int maxDimension = ImageQualityPolicy.previewMaxDimension(previewQuality());
        uploadExecutor.execute(() -> {
            Bitmap bitmap = UploadImagePreparer.decodePreviewFromPath(item.file.getAbsolutePath(), maxDimension);
            runOnUiThread(() -> {
                // Applied only if the photo is still current, so a slow decode of an older photo
                // cannot replace a newer preview.
                if (item == currentPhoto) photoPreview.setImageBitmap(bitmap);
            });
        });
    }

    private void showPendingPhotos() {
        pendingPhotosText.setText(getString(R.string.pending_photos, pendingPhotos.size()));
    }

    /** Runs on the upload executor: queues the photo in the outbox, then asks the service to send. */
    private void sendPhoto(PhotoItem item) {
        // Refused while a cache clear is running.
        if (!cacheClearGate.allowsWork()) return;
        try {
            // The outbox gets a stream opener rather than the file, plus the current print count,
            // port, quality and compression settings.
            ReliableUploadScheduler.enqueue(this, item.key(), item.displayName,
                    TransferPreferences.selectedPrintCount(this), ftpPort(), receiveQuality(),
                    prefs.getBoolean(TransferPreferences.KEY_COMPRESS, false), () -> item.open(this));
            // The pending list is rebuilt without any entry sharing this path; if enqueue throws,
            // it is left unchanged and the photo stays pending.
            List<PhotoItem> remaining = new ArrayList<>(pendingPhotos.snapshot());
            remaining.removeIf(pending -> pending.key().equals(item.key()));
            pendingPhotos.replaceAll(remaining);
            TransferForegroundService.retryPending(this);
            runOnUiThread(() -> {
                Toast.makeText(this, getString(R.string.photo_queued, item.displayName), Toast.LENGTH_SHORT).show();
                showPendingPhotos();
                refreshPendingUploads();
            });
        } catch (IOException | RuntimeException error) {
            runOnUiThread(() -> showError(error));
        }
    }

    private void saveToGallery() {
        MainThreadSnapshotDispatcher.dispatchFromMain(() -> currentPhoto, uploadExecutor, item -> {
            try {
                // Runs on uploadExecutor; the toast shows the saved path and failures go through
                // showError.
                File saved = PhotoSaveHelper.saveToGallery(this, item);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.saved_to_gallery, saved.getPath()),
                        Toast.LENGTH_SHORT).show());
            } catch (IOException | RuntimeException error) {
                runOnUiThread(() -> showError(error));
            }
        });
    }

    private void buildPrintCountButtons() {
        LinearLayout rows = findViewById(R.id.printCountRows);
        int[] counts;
        // Rows are requested until the policy returns an empty array, so the policy alone decides
        // how many rows exist.
        for (int row = 0; (counts = PrintCountLayoutPolicy.countsForRow(row)).length > 0; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int count : counts) {
                Button button = new Button(this);
                button.setText(String.valueOf(count));
                button.setOnClickListener(v -> {
                    // Each button stores its count as the selected print count and redraws.
                    prefs.edit().putInt(TransferPreferences.KEY_SELECTED_PRINT_COUNT, count).apply();
                    refreshPrintCounts();
                });
                line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                printCountButtons[count] = button;
            }
            rows.addView(line);
            // Rows from the third on hold the counts behind the "more" button.
            if (row >= 2) moreCountRows.add(line);
        }
        // Starts expanded when the saved selection lies in the hidden rows, so the selected button
        // is visible.
        moreCountsExpanded = PrintCountLayoutPolicy.isMoreCount(TransferPreferences.selectedPrintCount(this));
        refreshPrintCounts();
    }

    private void refreshPrintCounts() {
        int selected = TransferPreferences.selectedPrintCount(this);
        // Every slot from 0 to 20 is expected to hold a button built above.
        for (int count = 0; count < printCountButtons.length; count++) {
            boolean isSelected = count == selected;
            printCountButtons[count].setTextColor(PrintCountButtonStyle.textColor(count, isSelected));
            printCountButtons[count].setBackgroundColor(getColor(isSelected
                    ? R.color.print_count_selected_background : R.color.print_count_background));
        }
        for (View row : moreCountRows) row.setVisibility(moreCountsExpanded ? View.VISIBLE : View.GONE);
        // The label depends on both the selection and whether the extra rows are shown.
        moreCountsButton.setText(PrintCountLayoutPolicy.moreButtonLabel(selected, moreCountsExpanded));
    }

    // ---- Computer card ----

    private void connectComputer(boolean search) {
        computerStatusText.setText(R.string.computer_connecting);
        MainThreadSnapshotDispatcher.dispatchFromMain(() -> {
            String address = text(serverUrlEdit).replaceAll("/+$", "");
            String code = text(tokenEdit);
            // Discovery runs when Search was pressed, or when the address is empty and auto-search
            // is on.
            boolean discover = search || (address.isEmpty() && autoSearchSwitch.isChecked());
            // Field values are read on the main thread and bound into a Runnable that the
            // dispatcher runs on networkExecutor.
            return (Runnable) () -> connectInBackground(address, code, discover);
        }, networkExecutor, Runnable::run);
    }

    private void connectInBackground(String address, String code, boolean search) {
        if (search) {
            List<String> localAddresses = LanComputerDiscovery.findLocalIpv4Addresses();
            runOnUiThread(() -> computerStatusText.setText(getString(R.string.computer_searching,
                    LanComputerDiscovery.describeSubnets(localAddresses))));
            String host;
            try {
                // An interrupt ends the attempt silently, leaving the searching text on screen.
                host = LanComputerDiscovery.discoverReceiverHost(code, RECEIVER_STATUS_PORT);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            if (host == null) {
                runOnUiThread(() -> computerStatusText.setText(R.string.computer_not_found));
                return;
            }
            address = "http://" + host + ":" + RECEIVER_STATUS_PORT;
        }
        String serverUrl = address;
        try {
            // The token is sent both as a query parameter and, through openGet, as a header.
            HttpURLConnection connection = openGet(serverUrl + "/receiver/status?token="
                    + URLEncoder.encode(code, "UTF-8"), code);
            int status = connection.getResponseCode();
            String body = LanComputerDiscovery.readResponse(connection);
            connection.disconnect();
            // A response that is not a receiver status becomes an IOException carrying the HTTP
            // status and any body.
            if (!LanComputerDiscovery.isReceiverStatusResponse(status, body)) {
                throw new IOException("HTTP " + status + (body.isEmpty() ? "" : ": " + body));
            }
            JSONObject reply = new JSONObject(body);
            // A reply without ftp keeps 2121, and one without ready counts as not ready.
            int port = reply.optInt("ftp", DEFAULT_FTP_PORT);
            boolean ready = reply.optBoolean("ready", false);
            String host = connection.getURL().getHost();
            // Only a successful check saves the address, token and reported port.
            prefs.edit()
                    .putString(TransferPreferences.KEY_SERVER_URL, serverUrl)
                    .putString(TransferPreferences.KEY_TOKEN, code)
                    .putInt(TransferPreferences.KEY_FTP_PORT, port)
                    .apply();
            runOnUiThread(() -> {
                computerConnected = true;
                serverUrlEdit.setText(serverUrl);
                ftpPortEdit.setText(String.valueOf(port));
                computerStatusText.setText(ComputerConnectionStatusFormatter.connected(host, port, ready));
            });
        } catch (IOException | JSONException | RuntimeException error) {
            String text = ComputerConnectionStatusFormatter.failed(error.getMessage());
            runOnUiThread(() -> {
                computerConnected = false;
                computerStatusText.setText(text);
                log(text);
            });
        }
    }

    private void toggleTransfer() {
        // Run state and the foreground service start and stop together; the reader's host reports
        // runState as the active transfer.
        if (runState.isRunning()) {
            runState.stop();
            TransferForegroundService.stop(this);
        } else {
            runState.start();
            // Uses the current field text, which may differ from the saved settings.
            TransferForegroundService.start(this, text(serverUrlEdit), text(tokenEdit));
        }
        startStopButton.setText(runState.buttonText());
    }

    private void onHeartbeat(long latencyMs, String error) {
        // Any negative latency, including the -1 default for a missing extra, counts as
        // disconnected.
        computerConnected = latencyMs >= 0;
        computerStatusText.setText(latencyMs >= 0
                ? getString(R.string.notification_transfer_connected, latencyMs)
                : ComputerConnectionStatusFormatter.failed(error));
        refreshPendingUploads();
    }

    private void refreshPendingUploads() {
        if (isDestroyed()) return;
        uploadExecutor.execute(() -> {
            int count;
            try {
                // The outbox is read on uploadExecutor; an IOException shows 0 pending.
                count = ReliableUploadScheduler.openOutbox(this).pendingCount();
            } catch (IOException error) {
                count = 0;
            }
            int pending = count;
            runOnUiThread(() -> pendingUploadsText.setText(getString(R.string.notification_transfer_pending, pending)));
        });
    }

    // ---- Diagnostics ----

    private void buildChecklistButtons() {
        LinearLayout container = findViewById(R.id.checklistButtons);
        // One button per checklist item; each tap advances that item and relabels its button.
        for (FieldDiagnosticChecklist.Item item : FieldDiagnosticChecklist.Item.values()) {
            Button button = new Button(this);
            button.setText(checklist.label(item));
            button.setOnClickListener(v -> {
                checklist.advance(item);
                button.setText(checklist.label(item));
            });
            container.addView(button);
        }
    }

    private void logDeviceIdentity() {
        boolean granted = checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        String imei = null;
        String readError = null;
        // IMEI is only attempted below Android 10 with READ_PHONE_STATE granted; otherwise imei
        // stays null and the formatter gets only the flags and the stored local id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && granted) {
            try {
                imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            } catch (RuntimeException error) {
                readError = error.getMessage();
            }
        }
        for (String line : DeviceIdentityLogFormatter.formatIdentityLines(Build.VERSION.SDK_INT, granted,
                imei, prefs.getString(TransferPreferences.KEY_LOCAL_DEVICE_ID, ""), readError)) {
            log(line);
        }
    }

    private void exportReport() {
        // View text and counters are captured on the main thread; the returned function finishes
        // the snapshot once USB descriptions are collected on networkExecutor. autoDetect is read
        // when the function runs, on the network thread.
        MainThreadSnapshotDispatcher.dispatchFromMain(() -> {
            String cameraState = cameraStateText.getText().toString();
            String events = eventState;
            String guide = cameraGuideText.getText().toString();
            String checks = checklist.summary();
            String logs = String.join("\n", logLines);
            int pending = pendingPhotos.size();
            boolean connected = computerConnected;
            boolean upload = prefs.getBoolean(TransferPreferences.KEY_AUTO_UPLOAD, false);
            return (Function<List<String>, FieldDiagnosticReport.Snapshot>) usbDevices ->
                    new FieldDiagnosticReport.Snapshot(versionName(), Build.MANUFACTURER + " " + Build.MODEL,
                            Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", usbDevices,
                            cameraState, events, autoDetect, upload, pending, connected, guide, checks, logs);
        }, networkExecutor, snapshot -> {
            List<String> usbDevices = new ArrayList<>();
            for (UsbDevice device : usbManager.getDeviceList().values()) usbDevices.add(describeUsbDevice(device));
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, FieldDiagnosticReport.build(snapshot.apply(usbDevices)));
            // The report is shared as plain text through a chooser started on the main thread.
            runOnUiThread(() -> startActivity(Intent.createChooser(send, getString(R.string.export_report))));
        });
    }

    private void log(String line) {
        // Null and empty lines are dropped; the rest get an HH:mm:ss timestamp formatted with
        // Locale.US.
        if (line == null || line.isEmpty()) return;
        logLines.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line);
    }

    private void showError(Exception error) {
        // The message passes through safeErrorDetail before it is logged and shown.
        String message = ComputerConnectionStatusFormatter.safeErrorDetail(error.getMessage());
        log(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---- Update ----

    private void checkForUpdate() {
        updateStatusText.setText(R.string.update_checking);
        networkExecutor.execute(() -> {
            try {
                // The manifest URL depends on the package name; a non-200 reply becomes an
                // IOException.
                HttpURLConnection connection = openGet(AndroidUpdateManifest.manifestUrlFor(getPackageName()), null);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                AndroidUpdateManifest manifest = AndroidUpdateManifest.parse(
                        LanComputerDiscovery.readResponse(connection),
                        AndroidUpdateManifest.updatePackageFor(getPackageName()));
                connection.disconnect();
                // The installed version code is narrowed to int for isNewerThan.
                long installed = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                runOnUiThread(() -> {
                    if (!manifest.isNewerThan((int) installed)) {
                        updateStatusText.setText(R.string.update_latest);
                        return;
                    }
                    updateStatusText.setText(manifest.versionName);
                    new AlertDialog.Builder(this)
                            .setTitle(manifest.versionName)
                            .setMessage(manifest.formatReleaseNotes())
                            .setPositiveButton(R.string.update_download,
                                    (dialog, which) -> networkExecutor.execute(() -> downloadAndInstall(manifest)))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                });
            } catch (Exception error) {
                showUpdateFailure(error);
            }
        });
    }

    private void downloadAndInstall(AndroidUpdateManifest manifest) {
        try {
            HttpURLConnection connection = openGet(manifest.downloadUrl, null);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The download is saved under cache/updates and verified against the manifest; only
            // the verified file and its byte count feed the install session.
            AndroidUpdatePackageVerifier.Result verified = AndroidUpdatePackageVerifier.saveAndVerify(
                    connection.getInputStream(), new File(new File(getCacheDir(), "updates"), manifest.fileName),
                    manifest);
            connection.disconnect();
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(verified.file);
                     OutputStream output = session.openWrite(manifest.fileName, 0, verified.bytes)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    session.fsync(output);
                }
                Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(getPackageName());
                // The session id serves as request code, so each install session gets its own
                // PendingIntent; it is mutable so the installer can add the status extras.
                session.commit(PendingIntent.getBroadcast(this, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag()).getIntentSender());
            }
            runOnUiThread(() -> updateStatusText.setText(R.string.update_installing));
        } catch (Exception error) {
            showUpdateFailure(error);
        }
    }

    /** The installer asks the user to confirm through the activity it hands back. */
    private void onInstallStatus(Intent intent) {
        // A missing status extra counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            updateStatusText.setText(getString(R.string.update_failed,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
        }
    }

    private void showUpdateFailure(Exception error) {
        // Callable from any thread: the text is built first, then applied and logged on the main
        // thread.
        String text = getString(R.string.update_failed, error.getMessage());
        runOnUiThread(() -> {
            updateStatusText.setText(text);
            log(text);
        });
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            // A failed package lookup shows a dash in the report.
            return "-";
        }
    }

    // ---- Helpers ----

    private static HttpURLConnection openGet(String address, String token) throws IOException {
        // Nothing is sent until the caller reads the response code or body; both timeouts are five
        // seconds.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        // The update calls pass null and send no token header.
        if (token != null) connection.setRequestProperty("X-Prilenix-Token", token);
        return connection;
    }

    private static int mutableFlag() {
        // Before API 31 no mutability flag exists, so 0 is added.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    private static String text(EditText edit) {
        // Trimmed, so a field holding only spaces counts as empty.
        return edit.getText().toString().trim();
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /**
     * Returns 0 for an unknown value, e.g. a stored preview quality ultra selects high.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return i;
        }
        return 0;
    }

    private static ThreadFactory daemon(String name) {
        // Threads are daemons named after the executor, e.g. prilenix-camera.
        return task -> {
            Thread thread = new Thread(task, "prilenix-" + name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
