/*
 * Supplies the executor for remote calls, fetched once and then cached, and picks the base URL for
 * an environment name.
 */
package app.rest.config;

import com.cashfree.pg.data.remote.CFExecutorService;

public class CFServiceConfig {

    public CFExecutorService instance;

    public CFExecutorService getCFExecutor() {
        if (instance == null) {
            instance = CFExecutorService.getInstance();
        }
        return instance;
    }

    public String getBaseUrl(String environment) {
        // Only the exact, case-sensitive string TEST picks the test host; null, "test" or any
        // other value gets production.
        if ("TEST".equals(environment)) {
            return "https://test.cashfree.com/";
        } else {
            return "https://www.cashfree.com/";
        }
    }
}
