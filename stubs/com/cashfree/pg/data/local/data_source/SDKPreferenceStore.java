package com.cashfree.pg.data.local.data_source;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cashfree SDK's preference store (the SDK is not served): keeps values in memory.
 */
public class SDKPreferenceStore implements SDKPreferencesDataSource {
    public final Map<String, String> sdkPrefs = new HashMap<>();
}
