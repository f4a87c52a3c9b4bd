package app.rest.config;

import com.cashfree.pg.data.remote.api.CreateOrderApi;

/**
 * Lookup table from CreateOrderApi.OrderType ordinal to switch case label.
 */
public class OrderTypeSwitchMap {
    // Maps OrderType ordinals to switch case labels
    public static final int[] $SwitchMap$com$cashfree$pg$data$remote$api$CreateOrderApi$OrderType;

    static {
        // Calling values() initializes the OrderType enum before the table is filled.
        CreateOrderApi.OrderType.values();
        // The size covers ordinals 0 to 3. An ordinal not written below keeps case label 0.
        $SwitchMap$com$cashfree$pg$data$remote$api$CreateOrderApi$OrderType = new int[4];
        try {
            $SwitchMap$com$cashfree$pg$data$remote$api$CreateOrderApi$OrderType[3] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$cashfree$pg$data$remote$api$CreateOrderApi$OrderType[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$cashfree$pg$data$remote$api$CreateOrderApi$OrderType[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$cashfree$pg$data$remote$api$CreateOrderApi$OrderType[1] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
