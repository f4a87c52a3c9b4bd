package com.cashfree.pg.data.local.data_source;

/**
 * Stand-in for the Cashfree SDK's preference source type (the SDK is not served).
 */
public interface SDKPreferencesDataSource {
}
