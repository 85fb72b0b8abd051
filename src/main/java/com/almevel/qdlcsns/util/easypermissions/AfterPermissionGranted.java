package com.almevel.qdlcsns.util.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods which handle permission results. Checks will be performed against the
 * specified permissions, and only if those permissions are satisfied will the method be executed.
 * <p>
 * <pre><code>
 *  &#64;AfterPermissionGranted(123)
 *  private void doCameraAndLocationTask() {
 *
 *      String[] params = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
 *
 *      if (EasyPermissions.hasPermissions(this, params)) {
 *
 *          // Have permissions, do the thing!
 *          Toast.makeText(this, "TODO: Camera and Location things", Toast.LENGTH_LONG).show();
 *
 *      } else {
 *
 *          // Do not have permissions, request them now
 *          EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera_and_location),
 *                  RC_CAMERA_AND_LOCATION, params);
 *
 *      }
 *  }
 * </code></pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

    /**
     * Request code matching the request that should be executed after this method succeeds.
     */
    int value();
}
