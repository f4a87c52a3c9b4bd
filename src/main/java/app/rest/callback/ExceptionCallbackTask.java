/*
 * Defers reporting an exception to an error listener by wrapping both in a Runnable that can be
 * run later.
 */
package app.rest.callback;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

public class ExceptionCallbackTask implements Runnable {
    public final APIErrorListener   listener;
    public final Exception exception;

    public ExceptionCallbackTask(CFRestImpl service,
                               APIErrorListener listener,
                               Exception exception) {

        this.listener  = listener;
        this.exception  = exception;

    }

    @Override
    public void run() {
        // The listener gets toString() of the exception, meaning its class name plus any message,
        // not the exception object.
        listener.onError(exception.toString());
    }
}
