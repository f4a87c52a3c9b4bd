package com.cashfree.pg.data.local.repository;

import com.cashfree.pg.data.local.data_source.SDKPreferencesDataSource;

/**
 * Stand-in for the Cashfree SDK's preference repository (the SDK is not served).
 */
public class SDKPreferencesRepository {
    public final SDKPreferencesDataSource dataSource;

    public SDKPreferencesRepository(SDKPreferencesDataSource dataSource) {
        this.dataSource = dataSource;
    }
}
