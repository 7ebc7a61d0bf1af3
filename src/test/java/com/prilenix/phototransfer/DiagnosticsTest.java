package com.prilenix.phototransfer;

import static com.prilenix.phototransfer.CameraJobsTest.LISTENING;
import static com.prilenix.phototransfer.CameraJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prilenix.stubs.camera.CameraStandIn;
import com.prilenix.stubs.camera.ShadowCameraMtpDevice;
import com.prilenix.stubs.camera.ShadowCameraUsbDeviceConnection;
import com.prilenix.stubs.camera.ShadowCameraUsbManager;
import com.prilenix.stubs.camera.ShadowCameraUsbRequest;
import com.prilenix.stubs.launcher.AppHost;
import com.prilenix.stubs.receiver.ReceiverStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The field checklist and the shared field report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraUsbDeviceConnection.class, ShadowCameraUsbRequest.class,
        ShadowCameraMtpDevice.class, ShadowCameraUsbManager.class})
public class DiagnosticsTest {
    // Gives each test fresh card and receiver directories that are removed afterwards.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();

    @After
    public void closeApp() {
        // Runs after every test, passing or failing, so the host the test started is closed before
        // the next test begins.
        host.close();
    }

    @Test
    public void checklistCyclesAndTheReportListsStateWithoutSecrets() throws Exception {
        File card = folder.newFolder("card");
        TestJpegs.write(new File(card, "DSC_0001.JPG"), 320, 240, System.currentTimeMillis() - 60_000);
        // The vendor and product IDs given here are the ones the report must later print as
        // "vendor=0x04B0 product=0x0434".
        host.plugIn(new CameraStandIn(0x04B0, 0x0434, "Nikon Corporation", "D610", card), true);
        MainActivity activity = host.start();
        // The device ID goes into preferences only after the first start, and a second start
        // follows, so the activity under test is created with the value in place; the report must
        // still never contain it.
        TransferPreferences.prefs(activity).edit()
                .putString(TransferPreferences.KEY_LOCAL_DEVICE_ID, "device-7f3a").commit();
        activity = host.start();
        // The activity variable is reassigned above, so lambdas cannot capture it; this
        // effectively final copy is what the wait conditions use.
        MainActivity app = activity;
        // Waits up to 15 s for the camera state to begin with the same listening prefix that the
        // report's camera-session line must contain.
        assertTrue(host.waitFor(() -> text(app, R.id.cameraStateText).startsWith(LISTENING), 15_000));

        // Each tap moves a label to its next status: three taps bring the first item back to its
        // starting status, and one tap moves the second item on a single step, as the two asserts
        // on children 0 and 1 show.
        AppHost.tap(app, "实体快门 · 未测");
        AppHost.tap(app, "实体快门 · 通过");
        AppHost.tap(app, "实体快门 · 失败");
        AppHost.tap(app, "单拍到达 · 未测");
        LinearLayout checks = app.findViewById(R.id.checklistButtons);
        assertEquals("实体快门 · 未测", ((Button) checks.getChildAt(0)).getText().toString());
        assertEquals("单拍到达 · 通过", ((Button) checks.getChildAt(1)).getText().toString());

        try (ReceiverStandIn receiver = new ReceiverStandIn("8F3K2A", folder.newFolder("in"), "127.0.0.1", 0, 0)) {
            ((EditText) app.findViewById(R.id.serverUrlEdit)).setText("http://127.0.0.1:" + receiver.httpPort());
            ((EditText) app.findViewById(R.id.tokenEdit)).setText("WRONG1");
            app.findViewById(R.id.connectButton).performClick();
            // The failure text must show before the try block closes the receiver.
            assertTrue(host.waitFor(() -> text(app, R.id.computerStatusText).startsWith("电脑连接失败"), 10_000));
        }

        app.findViewById(R.id.exportReportButton).performClick();
        // The export may start its activity later, so the wait only peeks without consuming it,
        // and the next line then takes the intent.
        assertTrue(host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the report is read from that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.startsWith("示例传图现场适配报告"));
        assertTrue(report.contains("[USB 相机]\nvendor=0x04B0 product=0x0434 class=0"));
        assertTrue(report.contains("相机会话：" + LISTENING));
        // The checklist section lists each item's status on its own line, in button order,
        // matching the state left by the taps above.
        assertTrue(report.contains("实体快门=未测\n单拍到达=通过"));
        assertTrue(report.contains("[最近日志（已脱敏）]"));
        // Each secret is passed as the assert message, so a failure names the string that leaked
        // into the report.
        for (String secret : new String[] {"WRONG1", "device-7f3a", "配对码", "IMEI", "本机识别码"}) {
            assertFalse(secret, report.contains(secret));
        }
    }
}
