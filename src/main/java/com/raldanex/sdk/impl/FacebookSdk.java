/*
 * Connects Facebook login, sharing, game requests, app event logging and app-link capture to a
 * script layer. Most methods take JSON params carrying "callback" and "cbkey" and reply through
 * Utils.runJsCodeWithCallback with 0 for success, -1 for cancel and -2 for error. init() must run
 * first: it creates the CallbackManager, the event logger and the preferences, stores direct and
 * deferred app-link data, and registers the single login callback. onActivityResult passes results
 * to that CallbackManager, which is how login, share and game-request outcomes reach their
 * registered callbacks. A pending login reply is kept in CALLBACK and CALLBACK_KEY.
 */
package com.raldanex.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSdk extends SDKClass {
    /**
     * Created on first use and reused by invite() and sendInvitation(); both register a new
     * callback on it before showing it.
     */
    private GameRequestDialog dlgGameInvite=null;
    /**
     * Set by login(JSONObject) and read by the login callback registered in init(); after it fires
     * once it is set back to null, so later logins without a script request are not reported.
     */
    private String CALLBACK=null;
    private String CALLBACK_KEY=null;
    /**
     * Comma-separated read permissions, set by login(JSONObject) and share() and used by login();
     * when empty, "public_profile" is used.
     */
    private String PERMISSIONS=null;
    /**
     * Shared by the login, share and game-request callbacks; it only receives outcomes if
     * onActivityResult passes them on.
     */
    private CallbackManager callbackManager;
    private Context _context=null;
    /**
     * Null until init() runs, which is why getDeepLink returns an empty object before then.
     */
    private SharedPreferences mPreferences=null;
    /**
     * The key constants below are used both as preference keys and as the JSON keys returned by
     * getDeepLink.
     */
    public static String PREF_NAME_FB = "facebook_prefs";
    public static String PREF_KEY_FB_URI = "uri";
    public static String PREF_KEY_FB_CODE = "code";
    public static String PREF_KEY_FB_URI_DEFERRED = "uri_deferred";
    public static String PREF_KEY_FB_CODE_DEFERRED = "code_deferred";
    /**
     * trackEvent logs an event with this name as Facebook's standard purchase event instead of
     * using the name itself.
     */
    private static String KEY_PURCHASE = "af_purchase";
    private static String KEY_REGISTRATION = "af_complete_registration";
    private static String TAG = "FacebookSdk";

    private AppEventsLogger logger=null;
    /**
     * Second step of invite(): shows a game request addressed to the friends chosen in the first
     * dialog and reports the final outcome to the script.
     */
    private void sendInvitation(List<String> selectedUsers, JSONObject jsonObject) {
        String cbkey=null;
        String callback=null;
        String title=null;
        String content=null;
        String url=null;
        String pic=null;

        // If a required key is missing, the exception is only logged and that key and any later
        // ones stay null; the request is still built and shown.
        try {
            cbkey = jsonObject.getString("cbkey");
            callback = jsonObject.getString("callback");
            title = jsonObject.getString("title");
            content = jsonObject.getString("content");
            url = jsonObject.getString("url");
            if(!jsonObject.isNull("pic")){
                pic = jsonObject.getString("pic");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no token, a login is started but nothing waits for it, so the dialog below is shown
        // right away.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken==null){
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(new String[]{"public_profile"}));
        }

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        GameRequestContent requestContent = builder
                .setTitle(title)
                .setMessage(content)
                .setRecipients(selectedUsers)
                .setData("")
                .build();

        if(dlgGameInvite==null){
            dlgGameInvite = new GameRequestDialog(getActivity());
        }

        // The anonymous callback can only capture effectively final locals, and callback and cbkey
        // are reassigned inside the try, so final copies are needed.
        final String callbackFunc=callback;
        final String callbackKeyCopy=cbkey;
        dlgGameInvite.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Utils.runJsCodeWithCallback(callbackFunc,callbackKeyCopy,Utils.getShareCallbackJson(0));
            }

            @Override
            public void onError(FacebookException error) {
                Utils.runJsCodeWithCallback(callbackFunc,callbackKeyCopy,Utils.getShareCallbackJson(-2));
            }

            @Override
            public void onCancel() {
                Utils.runJsCodeWithCallback(callbackFunc,callbackKeyCopy,Utils.getShareCallbackJson(-1));
            }
        });
        dlgGameInvite.show(requestContent);
    }

    /**
     * Reads the stored app-link values; params is not used. For example, after a direct link only,
     * the result is {"uri":"...","code":"..."}.
     */
    public JSONObject getDeepLink(JSONObject params) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if(mPreferences==null) return jsonObject;
        String uri = mPreferences.getString(PREF_KEY_FB_URI,null);
        // Missing or empty values are left out of the result, so the script sees a key only when a
        // value was actually stored.
        if(!TextUtils.isEmpty(uri)){
            jsonObject.put(PREF_KEY_FB_URI,uri);
        }
        String code = mPreferences.getString(PREF_KEY_FB_CODE,null);
        if(!TextUtils.isEmpty(code)){
            jsonObject.put(PREF_KEY_FB_CODE,code);
        }
        String uriDeferred = mPreferences.getString(PREF_KEY_FB_URI_DEFERRED,null);
        if(!TextUtils.isEmpty(uriDeferred)){
            jsonObject.put(PREF_KEY_FB_URI_DEFERRED,uriDeferred);
        }
        String codeDeferred = mPreferences.getString(PREF_KEY_FB_CODE_DEFERRED,null);
        if(!TextUtils.isEmpty(codeDeferred)){
            jsonObject.put(PREF_KEY_FB_CODE_DEFERRED,codeDeferred);
        }
        Log.d(TAG, "getDeepLink: " + jsonObject.toString());
        return jsonObject;
    }
    /**
     * Requests up to 500 friends with id, name and picture asynchronously and returns true at
     * once, before any response arrives.
     */
    public boolean getFriendList(JSONObject params){
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback(){
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("limit", "500");
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
        return true;
    }
    /**
     * Order matters: callbackManager must exist before the login callback is registered, and the
     * preferences must be open before app-link data is saved.
     */
    @Override
    public void init(Context context){
        super.init(context);
        _context=context;
        callbackManager = CallbackManager.Factory.create();
        logger = AppEventsLogger.newLogger(_context);
        mPreferences = context.getSharedPreferences(PREF_NAME_FB, Context.MODE_PRIVATE);
        // Reads app-link data from the intent that launched the activity; the target URI and
        // promotion code are saved under "uri" and "code".
        AppLinkData appLinkData = AppLinkData.createFromAlApplinkData(getActivity().getIntent());
        if (appLinkData !=null){
            Log.d(TAG, "createFromAlApplinkData: " + "uri=" + appLinkData.getTargetUri().toString() + " code=" + appLinkData.getPromotionCode());
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(PREF_KEY_FB_URI,appLinkData.getTargetUri().toString());
            editor.putString(PREF_KEY_FB_CODE,appLinkData.getPromotionCode());
            // commit() writes synchronously, so getDeepLink sees these values as soon as init()
            // returns.
            editor.commit();
        }

        // Completes asynchronously, so the deferred values appear in getDeepLink only after this
        // handler has run; a call made before that will not include them.
        AppLinkData.fetchDeferredAppLinkData(_context, new AppLinkData.CompletionHandler(){
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if(appLinkData != null) {
                    Log.d(TAG, "onDeferredAppLinkDataFetched: " + "uri=" + appLinkData.getTargetUri().toString() + " code=" + appLinkData.getPromotionCode());
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString(PREF_KEY_FB_URI_DEFERRED,appLinkData.getTargetUri().toString());
                    editor.putString(PREF_KEY_FB_CODE_DEFERRED,appLinkData.getPromotionCode());
                    editor.commit();
                }
            }
        });

        // This single registration serves every login started by this class, including those
        // started by login(), share() and sendInvitation().
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // On success the script receives {"access_token":...,"openid":...} after a
                    // 1000 ms delay.
                    AccessToken accessToken = loginResult.getAccessToken();
                    String access_token = accessToken.getToken();
                    String openid = accessToken.getUserId();
                    Log.d("FACEBOOK", "Login successful");
                    // Login started by login() without a script callback is not reported; CALLBACK
                    // is cleared so it reports only once, as on cancel (-1) and error (-2).
                    if(CALLBACK!=null) {
                        try {
                            JSONObject result=new JSONObject();
                            result.put("access_token",access_token);
                            result.put("openid",openid);
                            Log.d("FACEBOOK", "Login successful "+result.toString());

                            Utils.runJsCodeWithCallbackDelayed(CALLBACK, CALLBACK_KEY, result.toString(), 1000);
                        }catch (Exception e){

                        }
                        CALLBACK = null;
                    }
                }

                @Override
                public void onCancel() {
                    Log.d("FACEBOOK", "CANCEL");
                    if(CALLBACK!=null) {
                        Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, Utils.getShareCallbackJson(-1));
                        CALLBACK = null;
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("FACEBOOK", "ERROR:"+error.toString());
                    if(CALLBACK!=null) {
                        Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, Utils.getShareCallbackJson(-2));
                        CALLBACK = null;
                    }
                }
            });
    }

    /**
     * Two-step flow: a first game-request dialog with only title and content lets the user pick
     * recipients; on success, their IDs go to sendInvitation, which shows the real request. Always
     * returns true, and the outcome is reported through the callback.
     */
    public boolean invite(JSONObject params){
            if(dlgGameInvite==null){
                dlgGameInvite = new GameRequestDialog(getActivity());
            }
            // Errors and cancels in the picking step are reported here as -2 and -1; optString
            // gives an empty string when callback or cbkey is absent.
            dlgGameInvite.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    List<String> selectedUsers = result.getRequestRecipients();
                    sendInvitation(selectedUsers,params);
                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                    Utils.runJsCodeWithCallback(params.optString("callback"),params.optString("cbkey"),Utils.getShareCallbackJson(-2));
                }

                @Override
                public void onCancel() {
                    Log.d("Facebook", "select friend canceled");
                    Utils.runJsCodeWithCallback(params.optString("callback"),params.optString("cbkey"),Utils.getShareCallbackJson(-1));
                }
            });
            // A missing title or content is only logged, and the dialog is shown with null for
            // that value.
            String title=null;
            String content=null;

            try {
                title = params.getString("title");
                content = params.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            GameRequestContent.Builder builder = new GameRequestContent.Builder();
            GameRequestContent requestContent = builder
                    .setTitle(title)
                    .setMessage(content)
                    .build();
            dlgGameInvite.show(requestContent);
        return true;
    }

    /**
     * Starts a login with the stored permissions; the result comes back only through the callback
     * registered in init().
     */
    public void login(){
        if(TextUtils.isEmpty(PERMISSIONS)){
            PERMISSIONS="public_profile";
        }
        // Splits on commas, so "public_profile,email" asks for two permissions.
        String[] permissions = PERMISSIONS.split(",");
        Log.d(TAG, "login: " + Arrays.toString(permissions));
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(permissions));
    }
    /**
     * Throws JSONException if cbkey or callback is missing, because both are read with getString
     * before anything else is done.
     */
    public boolean login(JSONObject params) throws JSONException{

        CALLBACK_KEY=params.getString("cbkey");
        CALLBACK=params.getString("callback");
        PERMISSIONS = params.optString("permiss","public_profile");

        // With "logout":1 the current session is ended first, so the token check below starts a
        // fresh login.
        int logout = params.optInt("logout",0);
        if(logout==1){
            LoginManager.getInstance().logOut();
        }

        // An expired token is treated like a missing one and leads to a new login.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if((accessToken==null)||(accessToken.isExpired())){
            login();
        }else{
            // A valid token is reported right away without the 1000 ms delay used after an
            // interactive login.
            String access_token = accessToken.getToken();
            String openid = accessToken.getUserId();

            try {
                JSONObject result = new JSONObject();
                result.put("access_token", access_token);
                result.put("openid",openid);

                Log.d("FACEBOOK", "Login successful "+result.toString());

                Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY,result.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Every activity result is passed to the CallbackManager, which sends only the ones it
     * recognises on to the registered login, share or dialog callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Missing keys become empty strings, and type becomes 0, which shares a link. Always returns
     * true, and the share outcome is reported through the callback.
     */
    public boolean share(final JSONObject json){
        String cbkey=json.optString("cbkey");
        String callback=json.optString("callback");
        String title=json.optString("title");
        String content=json.optString("content");
        String url=json.optString("url");
        String pic=json.optString("pic");
        int type=json.optInt("type");// 2 shares an image, anything else a link

        // Stored so that the login() call below, and later logins, request these permissions.
        PERMISSIONS = json.optString("permiss","public_profile");

        // A login is started when there is no token, but sharing goes ahead without waiting for
        // it.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken==null){
            login();
        }

        if(type==2){
            shareImage(pic,content,title,cbkey,callback);
        }else{
            shareText(title,content,url,cbkey,callback);
        }

        return true;
    }

    /**
     * The url parameter is a local file path; the image is decoded into memory and attached as a
     * bitmap.
     */
    public void shareImage(String url,String content,String title,final String cbkey,final String callback){
        Log.d("FACEBOOK","shareImage:"+url+","+content+","+title);
        // When photo sharing is unavailable, the script is told of the error (-2).
        if(ShareDialog.canShow(SharePhotoContent.class)==false){
            Log.w("FACEBOOK","Cannot share with image");
            Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-2));
            return;
        }
        Bitmap image=null;
        // If the file can't be read, the script is told of the error (-2) and no dialog is shown.
        try {
            File file = new File(url);
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // false means the pixels are decoded, not only the image size.
            options.inJustDecodeBounds = false;
            image = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        }catch (IOException e) {
            e.printStackTrace();
            Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-2));
            return;
        }

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        // A new dialog and callback are created on each call, so every share reports to its own
        // callback and key.
        ShareDialog shareDialog = new ShareDialog(getActivity());

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(0));
            }

            @Override
            public void onCancel() {
                Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-1));
            }

            @Override
            public void onError(FacebookException error) {
                Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-2));
            }
        });
        shareDialog.show(photoContent);
    }
    /**
     * content becomes the quote and title becomes the hashtag on the shared link.
     */
    public void shareText(String title,String content,String url,final String cbkey,final String callback){
        Log.d("FACEBOOK","shareText:"+title+"|"+content+"|"+url);
        // When link sharing is unavailable, the script is told of the error (-2).
        if (ShareDialog.canShow(ShareLinkContent.class)==false){
            Log.w("FACEBOOK","Cannot share with link");
            Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-2));
            return;
        }
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setQuote(content)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(title)
                        .build())
                .build();

        ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(0));
            }

            @Override
            public void onCancel() {
                Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-1));
            }

            @Override
            public void onError(FacebookException error) {
                Utils.runJsCodeWithCallback(callback,cbkey,Utils.getShareCallbackJson(-2));
            }
        });
        shareDialog.show(linkContent);
    }

    /**
     * Always returns true; errors during logging are only printed, and the script gets no reply.
     */
    public boolean trackEvent(JSONObject params){
        // An absent eventName gives null, and in that case nothing is logged.
        String eventName = params.optString("eventName",null);
        JSONObject eventValues = params.optJSONObject("eventValues");
        try {
            // A purchase is logged as the standard purchase event with af_revenue as its value,
            // defaulting to 0, also when eventValues is missing.
            if(KEY_PURCHASE.equals(eventName)){
                double value = eventValues==null ? 0 : eventValues.optDouble("af_revenue",0);
                logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED,value,  Utils.json2Bundle(eventValues));
            }else if(eventName!=null){
                logger.logEvent(eventName, Utils.json2Bundle(eventValues));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }
}
