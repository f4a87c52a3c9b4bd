/*
 * Performs a GET request with retries and reports the outcome through listeners on the main
 * thread. run hands control to fetchWithRetry, which tries up to five times. An attempt that gets
 * any HTTP status ends the loop, and only a thrown exception, such as a timeout or a connection
 * failure, leads to another try. Results are wrapped in the success, error or exception tasks and
 * posted to a main-looper Handler.
 */
package app.rest.fetch;

import app.rest.callback.ErrorResponseTask;
import app.rest.callback.ExceptionErrorTask;
import app.rest.callback.SuccessResponseTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cashfree.pg.data.remote.CFExecutorService;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RetryingFetchTask implements Runnable {
    /**
     * Example: if every attempt throws, five attempts run with four 2000 ms waits between them, so
     * at least 8 s pass before the error is reported.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final long RETRY_INTERVAL_MS = 2000L;

    public final CFExecutorService service;
    public final String url;
    public final APISuccessListener successListener;
    public final APIErrorListener errorListener;

    public RetryingFetchTask(CFExecutorService service, String url, APISuccessListener successListener, APIErrorListener errorListener) {
        this.service = service;
        this.url = url;
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    @Override
    public void run() {
        fetchWithRetry();
    }

    private void fetchWithRetry() {
        // Posting through this handler moves every listener callback onto the main thread,
        // whatever thread runs this task.
        Handler handler = new Handler(Looper.getMainLooper());
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        CFRestImpl cfRestImpl = this.service.cfRestImpl;
        // retries counts down from 5; the value 1 marks the last attempt, after which the catch
        // reports failure instead of sleeping.
        for (int retries = MAX_RETRY_COUNT; retries > 0; retries--) {
            try {
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("GET");
                // Each attempt may block up to 10 s connecting and another 10 s reading.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for status 400 and above, so their
                // body is read from the error stream and reaches the error branch like any non-200.
                InputStream inputStream = responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                        ? connection.getInputStream() : connection.getErrorStream();
                if (inputStream == null) {
                    // an error status sent without a body
                    inputStream = new ByteArrayInputStream(new byte[0]);
                }

                StringBuilder response = new StringBuilder();
                // readLine drops line terminators, so a multi-line body arrives as one string with
                // its lines joined.
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                Log.d("CFRestImpl", "API Response: " + response);

                // Handle the API response based on the response code
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (successListener != null) {
                        handler.post(new SuccessResponseTask(cfRestImpl, successListener, response));
                    }
                } else {
                    if (errorListener != null) {
                        handler.post(new ErrorResponseTask(cfRestImpl, errorListener, response));
                    }
                }
                break; // Exit the retry loop once a response has been received
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    if (retries > 1) {
                        Log.d("CFRestImpl", "Exception occurred, retrying API call.");
                        // An interrupt during the wait is swallowed, and the next attempt starts
                        // at once.
                        try {
                            Thread.sleep(RETRY_INTERVAL_MS);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        // This message is only logged by the catch below; the listener receives
                        // the original exception e, not this one.
                        String errorMessage = "Retry Failed: Total " + MAX_RETRY_COUNT + " attempts made at interval " + RETRY_INTERVAL_MS + "ms";
                        throw new Exception(errorMessage);
                    }
                } catch (Exception retryFailure) {
                    Log.d("CFRestImpl", "" + retryFailure.getMessage());
                    e.printStackTrace();
                    if (errorListener != null) {
                        handler.post(new ExceptionErrorTask(cfRestImpl, errorListener, e));
                    }
                    break; // Exit the retry loop once all attempts have failed
                }
            } finally {
                // Runs after every attempt, including the one that breaks out, so each connection
                // is disconnected before the next try or the return.
                Log.d("CFRestImpl", "Closing Connection: ");
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
