/*
 * Carries an HTTP 200 response body to a success listener; RetryingFetchTask posts it to a
 * main-looper Handler, so onSuccess runs on the main thread.
 */
package app.rest.callback;

import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

public class SuccessResponseTask implements Runnable {

    public final APISuccessListener listener;
    public final StringBuilder response;


    public SuccessResponseTask(CFRestImpl   service,
                               APISuccessListener listener,
                               StringBuilder response) {

        this.listener  = listener;
        this.response  = response;

    }

    @Override
    public void run() {
        // The builder is read at run time, not when the task is created.
        listener.onSuccess(response.toString());
    }

}
