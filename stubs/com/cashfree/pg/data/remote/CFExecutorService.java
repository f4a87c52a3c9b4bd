package com.cashfree.pg.data.remote;

import com.cashfree.pg.data.remote.rest.CFRestImpl;

/**
 * Stand-in for the Cashfree SDK's shared network service (the SDK is not served).
 */
public class CFExecutorService {
    private static CFExecutorService instance;

    public final CFRestImpl cfRestImpl = new CFRestImpl();

    public static synchronized CFExecutorService getInstance() {
        if (instance == null) {
            instance = new CFExecutorService();
        }
        return instance;
    }
}
