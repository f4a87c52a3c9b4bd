package com.raldanex.kit;

/**
 * Kind of the active connection, as NetworkUtil reads it.
 */
public enum NetworkType {
    NONE,
    WIFI,
    MOBILE,
    /**
     * Any connected type other than TYPE_WIFI and TYPE_MOBILE.
     */
    OTHER
}
