/*
 * Receives the outcome of a permission request with its request code.
 */
package com.welvazo.baseilertu.common.permission;

public interface CallbackPermission {
    void onPermissionGranted(int requestCodePermission);

    void onPermissionDenied(int requestCodePermission);
}
