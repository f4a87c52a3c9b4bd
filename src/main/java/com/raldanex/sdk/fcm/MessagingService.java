/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the SDKWrapper singleton. Incoming
 * data payloads go to onFcmMessage and refreshed registration tokens go to onFcmNewToken.
 */
package com.raldanex.sdk.fcm;

import android.util.Log;

import com.raldanex.sdk.SDKWrapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService  extends FirebaseMessagingService
{
    final private static String TAG = "MessagingService";
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 当消息被成功接收
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A message with an empty data map, such as a notification-only message, is logged by
        // sender but is not forwarded to the wrapper.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            SDKWrapper.getInstance().onFcmMessage(remoteMessage.getData());
        }
    }

    /**
     * 当Token改变的时候
     *
     * @param token
     */
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        // The token is passed on every time Firebase reports a refresh, so the wrapper always
        // receives the latest one.
        sendRegistrationToServer(token);
    }

    /**
     * Hands the new token over to the SDK wrapper.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token)
    {
        SDKWrapper.getInstance().onFcmNewToken(token);
    }

    public static int getConstantCode(){
        return 143;
    }

    /**
     * Appends the argument directly with no separator, so "x" gives "how are you yesterday?x".
     */
    public static String buildGreeting(String yesterday){
        return "how are you yesterday?"+yesterday;
    }
}
