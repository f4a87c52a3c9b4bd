/*
 * Carries a non-200 response body to an error listener; RetryingFetchTask posts it to a
 * main-looper Handler, so onError runs on the main thread.
 */
package app.rest.callback;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

public class ErrorResponseTask implements Runnable {
    public final APIErrorListener   listener;
    public final StringBuilder        response;


    public ErrorResponseTask(CFRestImpl service,
                               APIErrorListener listener,
                               StringBuilder response) {

        this.listener  = listener;
        this.response  = response;

    }

    @Override
    public void run() {
       // The fetch task checks the listener for null before posting this task.
       listener.onError(response.toString());
    }

}
