/*
 * Holds an error listener and a response buffer in a Runnable, so the buffer's text can be
 * delivered to the listener later.
 */
package app.rest.callback;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

public class ErrorCallbackTask implements Runnable {

    public final APIErrorListener listener;
    public final StringBuilder response;


    public ErrorCallbackTask(CFRestImpl service,
                               APIErrorListener listener,
                               StringBuilder response) {

        this.listener  = listener;
        this.response  = response;

    }

    @Override
    public void run() {
        // The builder is read only now, so anything appended to the shared instance before run
        // executes is included.
        listener.onError(response.toString());
    }
}
