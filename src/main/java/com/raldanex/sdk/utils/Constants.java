/*
 * Hands out request codes from a static counter; the first call returns 21483.
 */
package com.raldanex.sdk.utils;

public final class Constants {

    public static String TAG = "Constants";
    private static int UNIQUE_REQUEST_CODE = 21482;

    public static int getUniqueReqCode() {
        ++UNIQUE_REQUEST_CODE;
        return UNIQUE_REQUEST_CODE;
    }
}
