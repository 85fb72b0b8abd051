/*
 * Robolectric tests of the app's start-up path: launching MainActivity from the launcher intent,
 * asking for storage, the update check that reaches the UpdateServer returned by Host.start, and
 * the update dialog with its buttons. setUp resets that same server before each test, and tests
 * that need an answer add releases to it before launching. The waits mix looper time, moved by
 * idle, with real time spent in Host.runUntil and Thread.sleep, because the request travels off
 * the main thread. checkUpdate is the shared first half of the update tests.
 */
package com.almevel.qdlcsns;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.almevel.qdlcsns.connect.download.UpdateDialog;
import com.almevel.qdlcsns.connect.download.UpdateService;
import com.almevel.qdlcsns.host.Host;
import com.almevel.qdlcsns.host.UpdateServer;
import com.almevel.qdlcsns.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Host.start hands back the same server every time and resets it first.
     */
    private UpdateServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Checks that the package's launcher intent names MainActivity, then takes it with that intent
     * through create, start and resume.
     */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs whatever falls due, without
     * waiting for other threads.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts the app with storage access held and runs until the update check has been answered. */
    private Dialog checkUpdate() throws Exception {
        // Granted before launch, so MainActivity finds the permission already held and doesn't
        // ask.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        // Allows up to 10 s of real time for the request to reach the server. The wait for the
        // dialog is shorter and not asserted, so a check that offers nothing returns null.
        assertTrue(Host.runUntil(() -> !server.requests().isEmpty(), 10000));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 1500);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startsFromTheLauncherInTheAppsApplication() {
        ActivityController<MainActivity> controller = launch();
        // The manifest's application class must be the one Robolectric created, and onCreate must
        // have published it.
        assertSame(app, MainApplication.getInstance());
        assertTrue(app instanceof MainApplication);
        // Runs the rest of the lifecycle to show that pause, stop and destroy don't throw.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void asksForStorageAndChecksForUpdate2000msAfterTheGrant() throws Exception {
        MainActivity activity = launch().get();
        // Storage is asked for with request code 0, and the tests below hand that same code back.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Robolectric doesn't deliver the answer, so the test calls the Activity's callback
        // itself, as the system would.
        activity.onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The check is due 2000 ms after the grant. At 1999 ms, plus 300 ms of real time for a
        // stray request, the server has seen nothing, and one more millisecond releases the check.
        idle(1999);
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());
        idle(1);
        assertTrue(Host.runUntil(() -> !server.requests().isEmpty(), 10000));
    }

    @Test
    public void deniedStorageMakesNoUpdateCheck() throws Exception {
        MainActivity activity = launch().get();
        activity.onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Five seconds of looper time, well past the 2000 ms delay, and another second of waiting
        // still bring no request.
        idle(5000);
        assertFalse(Host.runUntil(() -> !server.requests().isEmpty(), 1000));
    }

    @Test
    public void storageAlreadyHeldChecksForUpdate2000msAfterStart() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        long start = SystemClock.uptimeMillis();
        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The 2000 ms are counted from before launch, so the time setup() used is subtracted: if
        // launching took 40 ms, the looper moves on 1959 ms.
        idle(start + 1999 - SystemClock.uptimeMillis());
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());
        // runUntil's 10 ms looper steps carry the clock past 2000 ms.
        assertTrue(Host.runUntil(() -> !server.requests().isEmpty(), 10000));
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        // The app sends version 1, so only release 2, named 1.1, is newer and is offered.
        server.addRelease(1, "1.0", "old", "0", "old.apk", null);
        server.addRelease(2, "1.1", "修复问题/优化体验", "0", "new.apk", null);
        Dialog dialog = checkUpdate();

        Map<String, String> request = server.requests().get(0);
        // The request carries the app's version code and name, its app id and the answer format.
        assertEquals("1", request.get("version"));
        assertEquals(Config.APP_ID, request.get("appId"));
        assertEquals("json", request.get("messageFormat"));
        assertEquals("1.0", request.get("v"));
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("新版本:1.1", text(dialog, R.id.tv_version));
        // The slash in desc becomes a line break in the dialog text.
        assertEquals("修复问题\n优化体验", text(dialog, R.id.dialg_msg_tv));
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // Only the app's own version exists, so nothing is newer and no dialog appears.
        server.addRelease(1, "1.0", "old", "1", "old.apk", null);
        assertNull(checkUpdate());
    }

    @Test
    public void optionalUpdateOffersCancelAndClosesOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // false is the optional, not-forced case.
        MainActivity.showUpdateDialog(activity, "a", "http://127.0.0.1/a.apk", false, "1.1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("取消", text(dialog, R.id.btn_neg));
        assertEquals("更新", text(dialog, R.id.btn_pos));
        // An optional update shows cancel, the divider between the buttons and update.
        assertTrue(shown(dialog, R.id.btn_neg) && shown(dialog, R.id.middle_view) && shown(dialog, R.id.btn_pos));
        // Back closes an optional update dialog.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateOffersOnlyUpdateWhichStartsTheDownload() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.showUpdateDialog(activity, "a", "http://127.0.0.1/a.apk", true, "1.1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A forced update hides cancel and its divider, and back leaves the dialog open, so update
        // is the only way on.
        assertFalse(shown(dialog, R.id.btn_neg) || shown(dialog, R.id.middle_view));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Update closes the dialog and starts UpdateService with the app name and the APK URL as
        // extras.
        dialog.findViewById(R.id.btn_pos).performClick();
        assertFalse(dialog.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals("全学通", service.getStringExtra("apk_name"));
        assertEquals("http://127.0.0.1/a.apk", service.getStringExtra("apk_path"));
    }

    @Test
    public void emptyTextsAndNoButtonsFallBackToDefaults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Empty strings given to setMSG and setTitle fall back to default texts, and with no
        // button set the positive button still shows and closes the dialog.
        new UpdateDialog(activity).builder().setMSG("").setTitle("").show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("内容", text(dialog, R.id.dialg_msg_tv));
        assertEquals("发现新版本", text(dialog, R.id.tv_version));
        assertEquals("确定", text(dialog, R.id.btn_pos));
        dialog.findViewById(R.id.btn_pos).performClick();
        assertFalse(dialog.isShowing());
    }
}
