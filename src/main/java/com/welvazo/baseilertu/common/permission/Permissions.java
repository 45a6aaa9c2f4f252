/*
 * Offers ready-made permission sets for the camera, phone calls, location, a combined app set and
 * external storage, each built on BasePermissions.Builder with its own request code. Every check
 * method builds a fresh Builder, stores it in checkPermissions and returns whether all its
 * permissions are already granted. The activity must forward its onRequestPermissionsResult here
 * so the result reaches the most recently built Builder. addCallbackPermission must be called
 * before a check method, because the callback is copied into the Builder when it is built.
 */
package com.welvazo.baseilertu.common.permission;

import android.Manifest;
import android.app.Activity;

public class Permissions {

    /**
     * These codes are passed to the callbacks, so a caller can tell which check produced a result.
     */
    public static final int REQUEST_CODE_CALL_PHONE = 11;
    public static final int REQUEST_CODE_CAMERA = 22;
    public static final int REQUEST_CODE_APP_PERMISSIONS = 33;
    public static final int REQUEST_CODE_WRITE_EXTERNAL = 44;
    public static final int REQUEST_CODE_LOCATION = 45;
    /**
     * Only the latest Builder is kept; it ignores a result for an earlier check whose code differs
     * from its own.
     */
    private BasePermissions checkPermissions;
    private Activity activity;
    private CallbackPermission callbackPermission;

    public Permissions(Activity activity) {
        this.activity = activity;
    }

    public void addCallbackPermission(CallbackPermission callbackPermission) {
        this.callbackPermission = callbackPermission;
    }

    public boolean checkPermissionsCamera() {
        // The camera set also requests READ_EXTERNAL_STORAGE, so both must be granted before true
        // is returned or onPermissionGranted is called.
        checkPermissions = new BasePermissions.Builder(activity)
                .addPermission(Manifest.permission.CAMERA)
                .addPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .addRequestCodePermission(REQUEST_CODE_CAMERA)
                .addRequestCodeActivityForResult(REQUEST_CODE_CAMERA)
                .addShouldShowRequestMessage("")
                .addCallback(callbackPermission);

       return checkPermissions.requestToAccess();
    }

    public boolean checkPermissionsCallphone() {
        checkPermissions = new BasePermissions.Builder(activity)
                .addPermission(Manifest.permission.CALL_PHONE)
                .addShouldShowRequestMessage("")
                .addRequestCodePermission(REQUEST_CODE_CALL_PHONE)
                .addRequestCodeActivityForResult(REQUEST_CODE_CALL_PHONE)
                .addCallback(callbackPermission);

       return checkPermissions.requestToAccess();
    }

    public boolean checkPermissionsLocation() {
        checkPermissions = new BasePermissions.Builder(activity)
                .addPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .addShouldShowRequestMessage("")
                .addRequestCodePermission(REQUEST_CODE_LOCATION)
                .addRequestCodeActivityForResult(REQUEST_CODE_LOCATION)
                .addCallback(callbackPermission);

        return checkPermissions.requestToAccess();
    }

    public boolean checkPermissionsApp() {
        // Three permissions share one code; a single denied result among them yields
        // onPermissionDenied with 33.
        checkPermissions = new BasePermissions.Builder(activity)
                .addPermission(Manifest.permission.CALL_PHONE)
                .addPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .addPermission(Manifest.permission.READ_PHONE_STATE)
                .addShouldShowRequestMessage("")
                .addRequestCodePermission(REQUEST_CODE_APP_PERMISSIONS)
                .addRequestCodeActivityForResult(REQUEST_CODE_APP_PERMISSIONS)
                .addCallback(callbackPermission);

        return checkPermissions.requestToAccess();
    }

    public boolean checkPermissionWriteExternal() {
        checkPermissions = new BasePermissions.Builder(activity)
                .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .addRequestCodePermission(REQUEST_CODE_WRITE_EXTERNAL)
                .addRequestCodeActivityForResult(REQUEST_CODE_WRITE_EXTERNAL)
                .addCallback(callbackPermission);

        return checkPermissions.requestToAccess();
    }

    /**
     * Does nothing if no check method has run yet.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(checkPermissions != null){
            checkPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
