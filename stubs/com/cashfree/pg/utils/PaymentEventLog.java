package com.cashfree.pg.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cashfree SDK's payment event log (the SDK is not served): keeps each event as
 * "EVENT source params".
 */
public class PaymentEventLog {
    public final List<String> events = new ArrayList<>();

    public void addEvent(ApiConstants.PAYMENT_EVENTS event, String source, Map<String, String> params) {
        events.add(event + " " + source + " " + params);
    }
}
