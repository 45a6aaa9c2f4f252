/*
 * Collects Android runtime permissions through a fluent Builder, checks which are still missing,
 * shows the system request dialog for them, and routes the result to a CallbackPermission. A
 * caller chains the add methods and then calls requestToAccess. The activity's
 * onRequestPermissionsResult must then be forwarded to the same Builder, which holds the request
 * code it compares against. PermissionState supplies a stored per-permission flag, which lets
 * requestToAccess tell a permission never asked before from one asked already.
 */
package com.welvazo.baseilertu.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Each add method returns the Builder, so setup calls can be chained before requestToAccess.
 */
public abstract class BasePermissions {

    public abstract Builder addCallback(CallbackPermission callbackPermission);
    public abstract Builder addPermission(String permission);
    public abstract Builder addShouldShowRequestMessage(String message);
    public abstract Builder addRequestCodePermission(int requestCode);
    public abstract Builder addRequestCodeActivityForResult(int requestCodeActivityForResult);
    public abstract boolean requestToAccess();
    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public static final class Builder extends BasePermissions {

        /**
         * Fallback request code, sent when no nonzero code was set; onRequestPermissionsResult
         * accepts it as well as the configured one.
         */
        private final int REQUEST_CODE_PERMISSIONS = 999;
        private Activity activity;
        private List<String> listPermission;
        /**
         * Filled by requestToAccess with the missing permissions that will be put in the dialog.
         */
        private List<String> listIsRequestPermissions;
        /**
         * Filled by requestToAccess with missing permissions already asked before, per
         * PermissionState, for which shouldShowRequestPermissionRationale is false; any entry here
         * stops the dialog.
         */
        private List<String> listShouldShowRequestPermissionRationale;
        private CallbackPermission callbackPermission;
        private String shouldShowRequestMessage;
        private int requestCodePermission;

        private int requestCodeActivityForResult;

        //permission state
        private PermissionState permissionState;

        public Builder(Activity activity) {
            this.activity = activity;
            this.listPermission = new ArrayList<>();
            this.listIsRequestPermissions = new ArrayList<>();
            this.listShouldShowRequestPermissionRationale = new ArrayList<>();
            // Reads and writes the default SharedPreferences of this activity.
            permissionState = PermissionState.getInstance(activity);
        }

        @Override
        public Builder addCallback(CallbackPermission callbackPermission) {
            this.callbackPermission = callbackPermission;
            return this;
        }

        @Override
        public Builder addPermission(String permission) {
            listPermission.add(permission);
            return this;
        }

        @Override
        public Builder addShouldShowRequestMessage(String shouldShowRequestMessage) {
            this.shouldShowRequestMessage = shouldShowRequestMessage;
            return this;
        }

        @Override
        public Builder addRequestCodeActivityForResult(int requestCodeActivityForResult) {
            this.requestCodeActivityForResult = requestCodeActivityForResult;
            return this;
        }

        @Override
        public Builder addRequestCodePermission(int requestCodePermission) {
            this.requestCodePermission = requestCodePermission;
            return this;
        }

        @Override
        public boolean requestToAccess() {
            boolean state = false;
            listIsRequestPermissions.clear();
            listShouldShowRequestPermissionRationale.clear();
            //check permission app
            for (int i = 0; i < listPermission.size(); i++) {
                String permission = listPermission.get(i);
                if (ContextCompat.checkSelfPermission(activity, listPermission.get(i)) != PackageManager.PERMISSION_GRANTED) {
                    // A missing permission is requested if the system suggests a rationale or if
                    // it was never requested. For example, CAMERA never asked gives getState false
                    // and goes to the request list, while a permission asked before with no
                    // rationale goes to the other list.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) || !permissionState.getState(permission)) {
                        listIsRequestPermissions.add(permission);
                    } else
                        listShouldShowRequestPermissionRationale.add(permission);
                }
            }

            // The dialog is shown only if nothing landed in the rationale list. With CAMERA to
            // request and READ_EXTERNAL_STORAGE in that list, nothing is requested, false is
            // returned and no callback fires.
            if (listShouldShowRequestPermissionRationale.size() <= 0 && listIsRequestPermissions.size() > 0){
                // The flags are stored before the dialog, and only for the permissions actually
                // requested, so the next call can tell a first request from a repeat.
                for (String permission : listIsRequestPermissions) {
                    permissionState.saveState(permission);
                }
                // A request code of 0 counts as unset, so 999 is sent instead.
                ActivityCompat.requestPermissions(activity, getStringArrayListIsRequestPermissions(listIsRequestPermissions),
                        requestCodePermission != 0?requestCodePermission:REQUEST_CODE_PERMISSIONS);
            }

            // Both lists empty means nothing was missing; an empty permission list therefore also
            // returns true.
            if(listIsRequestPermissions.size() == 0 && listShouldShowRequestPermissionRationale.size() == 0){
                state = true;
            }

            return state;
        }

        private String[] getStringArrayListIsRequestPermissions(List<String> listIsRequestPermissions) {
            return listIsRequestPermissions.toArray(new String[listIsRequestPermissions.size()]);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Results carrying any other request code are ignored.
            if (requestCode == REQUEST_CODE_PERMISSIONS || requestCode == requestCodePermission) {
                boolean isGranted = false;
                // isGranted ends true only if every result is granted; an empty permissions array
                // leaves it false and reports a denial. The callback receives the incoming request
                // code.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }

                    isGranted = true;
                }

                if (isGranted) {
                    if (callbackPermission != null) {
                        callbackPermission.onPermissionGranted(requestCode);
                    }
                } else {
                    if (callbackPermission != null) {
                        callbackPermission.onPermissionDenied(requestCode);
                    }
                }
            }
        }

    }

}
