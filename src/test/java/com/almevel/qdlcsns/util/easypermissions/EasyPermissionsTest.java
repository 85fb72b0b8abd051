/*
 * Tests EasyPermissions in two parts. requestPermissions is run with a rationale due and checked
 * through Robolectric's shadows of the Activity and the AlertDialog. onRequestPermissionsResult is
 * fed results by hand, and a Receiver records what it is told.
 */
package com.almevel.qdlcsns.util.easypermissions;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasyPermissionsTest {

    @Test
    public void rationaleIsShownFirstAndItsOkButtonAsks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes Android report that a rationale is due for storage, so the dialog comes before any
        // request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        EasyPermissions.requestPermissions(activity, "本应用需要以下权限", 0, WRITE_EXTERNAL_STORAGE);
        // No request yet, because it waits for the OK button.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本应用需要以下权限", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the request is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /**
     * Keeps every permission list it gets and counts runs of its private method annotated for code
     * 7, which runAnnotatedMethods reaches through setAccessible.
     */
    static class Receiver implements EasyPermissions.PermissionCallbacks {
        final List<String> granted = new ArrayList<>();
        final List<String> denied = new ArrayList<>();
        int afterGranted;

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            granted.addAll(perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            denied.addAll(perms);
        }

        @AfterPermissionGranted(7)
        private void afterGranted() {
            afterGranted++;
        }
    }

    @Test
    public void answersAreSplitAndAnnotatedMethodsRunOnlyWhenAllOfTheirRequestIsGranted() {
        Receiver receiver = new Receiver();
        String[] perms = {WRITE_EXTERNAL_STORAGE, CAMERA};
        // One granted and one denied: both callbacks fire, but the annotated method doesn't.
        EasyPermissions.onRequestPermissionsResult(7, perms, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}, receiver);
        assertEquals(Collections.singletonList(WRITE_EXTERNAL_STORAGE), receiver.granted);
        assertEquals(Collections.singletonList(CAMERA), receiver.denied);
        assertEquals(0, receiver.afterGranted);

        // Everything is granted, but under code 8, which no method carries, so still nothing runs.
        // The same answer under 7 then runs it once. The receiver's lists keep growing across
        // these calls but aren't checked again.
        EasyPermissions.onRequestPermissionsResult(8, perms, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}, receiver);
        assertEquals(0, receiver.afterGranted);
        EasyPermissions.onRequestPermissionsResult(7, perms, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}, receiver);
        assertEquals(1, receiver.afterGranted);
    }
}
