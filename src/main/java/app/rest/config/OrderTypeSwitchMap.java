/*
 * Builds, once at class load, a fixed table that turns OrderType ordinals into the case numbers a
 * switch elsewhere branches on.
 */
package app.rest.config;

import com.cashfree.pg.data.remote.api.CreateOrderApi;

public class OrderTypeSwitchMap {
    // Maps OrderType ordinals to switch case labels
    public static final int[] CASE_LABELS;

    static {
        CreateOrderApi.OrderType.values();
        // Four slots: ordinal 3 maps to 1, 2 to 2, 0 to 3 and 1 to 4; any slot left unset would
        // read 0.
        CASE_LABELS = new int[4];
        try {
            CASE_LABELS[3] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            CASE_LABELS[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            CASE_LABELS[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            CASE_LABELS[1] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
