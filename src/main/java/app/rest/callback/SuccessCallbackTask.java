/*
 * Defers delivery of a buffered response to a success listener; running it passes the builder's
 * current text to onSuccess.
 */
package app.rest.callback;

import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

public class SuccessCallbackTask implements Runnable {

    public final APISuccessListener   listener;
    public final StringBuilder        response;


    public SuccessCallbackTask(CFRestImpl   service,
                               APISuccessListener listener,
                               StringBuilder response) {

        this.listener  = listener;
        this.response  = response;

    }

    @Override
    public void run() {
        // The builder is the caller's own instance and is read only now, so later appends made
        // before run are part of the delivered text.
        listener.onSuccess(response.toString());
    }

}
