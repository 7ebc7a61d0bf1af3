/*
 * The start (see README): boots MainActivity under Robolectric as the host, with the stand-in
 * camera attached when camera.card is set, then plays the user's steps and prints the main
 * screen's texts. Steps (launcher.steps, separated by ";"):
 *   wait S | type ID TEXT | click ID | tap TEXT | select ID POSITION | dialog-ok | shoot FILE |
 *   unplug | restart | print | screenshot FILE.png
 * ID is a view id name of the main layout; tap presses the button showing TEXT.
 */
package com.prilenix.stubs.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.prilenix.phototransfer.MainActivity;
import com.prilenix.stubs.camera.CameraStandIn;
import com.prilenix.stubs.camera.ShadowCameraMtpDevice;
import com.prilenix.stubs.camera.ShadowCameraUsbDeviceConnection;
import com.prilenix.stubs.camera.ShadowCameraUsbManager;
import com.prilenix.stubs.camera.ShadowCameraUsbRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraUsbDeviceConnection.class, ShadowCameraUsbRequest.class,
        ShadowCameraMtpDevice.class, ShadowCameraUsbManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        CameraStandIn camera = CameraStandIn.fromSystemProperties();
        boolean granted = !"deny".equals(System.getProperty("camera.permission", "grant"));
        UsbDevice device = camera == null ? null : host.plugIn(camera, granted);
        MainActivity activity = host.start();
        if (device != null && !granted) host.answerUsbPermission(false);
        host.pump(2_000);
        for (String step : System.getProperty("launcher.steps", "wait 10").split(";")) {
            String[] words = step.trim().split("\\s+", 3);
            switch (words[0]) {
                case "wait": host.pump((long) (Double.parseDouble(words[1]) * 1000)); break;
                case "type": ((EditText) view(activity, words[1])).setText(words.length > 2 ? words[2] : ""); break;
                case "click": view(activity, words[1]).performClick(); break;
                case "tap": AppHost.tap(activity, step.trim().substring(4)); break;
                case "select": ((Spinner) view(activity, words[1])).setSelection(Integer.parseInt(words[2])); break;
                case "dialog-ok": ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); break;
                case "shoot": shoot(camera, new File(step.trim().substring(6))); break;
                case "unplug": host.unplug(device); break;
                case "restart": activity = host.start(); break;
                case "print": print(host, activity); break;
                case "screenshot": screenshot(activity, new File(words[1])); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            host.pump(300);
        }
        print(host, activity);
        host.close();
    }

    /** A file copied onto the card is a shot taken. */
    private static void shoot(CameraStandIn camera, File photo) throws Exception {
        Files.copy(photo.toPath(), new File(camera.card().folder(), photo.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static void print(AppHost host, Activity activity) {
        System.out.println("==== 主界面 ====");
        System.out.print(AppHost.screenText(activity));
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("[打开] " + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT)
                    : started.getComponent()));
        }
        System.out.println("================");
    }

    private static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("No view " + idName);
        return view;
    }

    private static void screenshot(Activity activity, File target) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
