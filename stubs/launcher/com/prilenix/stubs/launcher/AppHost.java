/*
 * The host's part of running the app under Robolectric (see README): an active Wi-Fi network,
 * the stand-in camera on the USB bus and the system's answer to a permission request, the
 * services the app starts, and the main looper advanced in step with real time. It holds no app
 * logic: everything the jobs do runs in the app's own classes.
 */
package com.prilenix.stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prilenix.phototransfer.MainActivity;
import com.prilenix.phototransfer.TransferForegroundService;
import com.prilenix.stubs.camera.CameraStandIn;
import com.prilenix.stubs.camera.ShadowCameraUsbManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AppHost {
    private static final long STEP_MS = 50L;

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private ServiceController<TransferForegroundService> service;
    private int startId;

    public AppHost() {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    /** Opens the app from the launcher icon, closing a screen that is still open. */
    public MainActivity start() {
        if (app != null) app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** Closes the app and its service, so their threads end before the next run. */
    public void close() {
        if (app != null) app.pause().stop().destroy();
        app = null;
        if (service != null) service.destroy();
        service = null;
    }

    /** Puts the camera on the USB bus, with or without the app's permission already granted. */
    public UsbDevice plugIn(CameraStandIn camera, boolean permissionGranted) {
        UsbDevice device = camera.plugIn().usbDevice();
        usbManager().addOrUpdateUsbDevice(device, permissionGranted);
        return device;
    }

    /** Pulls the cable: the device leaves the bus and the system says so. */
    public void unplug(UsbDevice device) {
        usbManager().removeUsbDevice(device);
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user's answer to the system's USB permission dialog, once the app has asked. */
    public void answerUsbPermission(boolean granted) throws Exception {
        waitFor(usbManager()::hasPendingRequest, 5_000);
        usbManager().answer(application, granted);
    }

    /** Lets time pass: the main looper runs in step with the clock, and started services run. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            runStartedServices();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds or the time is up; returns whether it held. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump(STEP_MS);
        }
        return true;
    }

    public TransferForegroundService service() {
        return service == null ? null : service.get();
    }

    /** The texts a user sees: the screen, the latest toast and dialog, and the notifications. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendTexts(activity.getWindow().getDecorView(), out);
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("[提示] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[对话框] ").append(shadowOf(dialog).getTitle()).append(" · ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        int sessions = activity.getPackageManager().getPackageInstaller().getAllSessions().size();
        if (sessions > 0) out.append("[安装器] ").append(sessions).append(" 个安装会话\n");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            out.append("[通知] ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** Presses the button showing the text, as a finger would. */
    public static void tap(Activity activity, String text) {
        Button button = button(activity.getWindow().getDecorView(), text);
        if (button == null) throw new IllegalArgumentException("No button " + text);
        button.performClick();
    }

    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(view instanceof EditText ? "[输入] " : "").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendTexts(group.getChildAt(i), out);
        }
    }

    private ShadowCameraUsbManager usbManager() {
        return Shadow.extract(application.getSystemService(UsbManager.class));
    }

    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TransferForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
