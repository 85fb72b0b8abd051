/*
 * Wraps Android's run-time permission calls in three steps. hasPermissions checks,
 * requestPermissions asks, after a rationale dialog when one is due, and the Activity passes the
 * system's answer on to onRequestPermissionsResult here, which splits it and tells each receiver.
 * A request code links an ask to its answer, and receivers mark follow-up methods with
 * AfterPermissionGranted carrying that same code. Nothing is stored between these calls: the code
 * travels with the request through the system.
 */
package com.almevel.qdlcsns.util.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Run-time permissions: checks them, asks for them (with a rationale where Android says one is
 * due) and hands the answer to the receivers.
 */
public class EasyPermissions {

    /**
     * One answer can call either method or both, and each list holds only permissions from that
     * answer and is never empty.
     */
    public interface PermissionCallbacks {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * True when every permission is held; always true before Android 6.0.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Before Android 6.0 permissions are granted at install, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Returns at the first permission not held, and an empty perms array gives true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions. When the user turned them down before, the rationale is shown
     * first and its OK button asks.
     */
    public static void requestPermissions(final Activity activity, String rationale,
                                          final int requestCode, final String... perms) {
        // OR-ed over all perms, so one permission that needs a rationale is enough to show the
        // dialog for the whole set.
        boolean shouldShowRationale = false;
        for (String perm : perms) {
            shouldShowRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (shouldShowRationale) {
            // Only the OK button asks. If the dialog is closed any other way, no request is sent
            // and no result comes back.
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, perms, requestCode);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /**
     * Hands the granted and the denied permissions to each receiver that is a PermissionCallbacks.
     * When all of them were granted, runs the receivers' methods annotated
     * {@link AfterPermissionGranted} with this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        // Pairs grantResults with permissions by index, so the two arrays must have the same
        // length. Empty arrays leave both lists empty, and then nothing is reported and no
        // annotated method runs.
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // A receiver that isn't a PermissionCallbacks gets no lists, but its annotated methods
        // still run.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // For example, code 7 with results {GRANTED, DENIED} calls both callbacks but no
            // annotated method, while {GRANTED, GRANTED} runs the methods annotated 7.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /**
     * Looks only at methods declared by the receiver's own class, not inherited ones, and calls
     * them with no arguments. setAccessible lets private ones run. Every method carrying the code
     * runs, in whatever order reflection lists them.
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
            if (annotation != null && annotation.value() == requestCode) {
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A failure inside the method comes out as a RuntimeException with the cause
                    // attached, thrown to whoever called onRequestPermissionsResult.
                    throw new RuntimeException("Cannot run " + method, e);
                }
            }
        }
    }
}
