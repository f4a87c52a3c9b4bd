/*
 * Reports a failed request to an error listener as text; RetryingFetchTask posts it on the main
 * thread once its final attempt throws.
 */
package app.rest.callback;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

public class ExceptionErrorTask implements Runnable {
    public final APIErrorListener   listener;
    public final Exception exception;

    public ExceptionErrorTask(CFRestImpl service,
                               APIErrorListener listener,
                               Exception exception) {

        this.listener  = listener;
        this.exception  = exception;

    }

    @Override
    public void run() {
       // toString gives the exception's class name followed by its message, if any.
       listener.onError(exception.toString());
    }
}
