/*
 * Reports a permission request's outcome, listing the denied permissions on failure.
 */
package com.raldanex.kit;

public interface IPermissionResp {
    void onPermissionsGranted();
    void onPermissionsDenied(String[] permissions);
}
