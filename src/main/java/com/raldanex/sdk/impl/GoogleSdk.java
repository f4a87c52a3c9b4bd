/*
 * Runs Google Sign-In and reports the result to a script callback as JSON. init builds a
 * GoogleSignInClient that requests an ID token and email, and it must run before login. login
 * stores the callback name and key, then either reuses a cached unexpired account or launches the
 * sign-in activity under REQUEST_CODE, whose result onActivityResult picks up. Success sends
 * access_token, which holds the account's ID token, and openid, which holds the account id; an
 * ApiException sends code -1 with an err message.
 */
package com.raldanex.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.Constants;
import com.raldanex.sdk.utils.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSdk extends SDKClass {
    final String TAG = "GoogleSdk";
    /**
     * Static, so one client is shared by every instance and replaced on each init call.
     */
    private static GoogleSignInClient mGoogleSignInClient;

    /**
     * Drawn once from Constants.getUniqueReqCode, so onActivityResult can pick out this module's
     * sign-in result from other activity results.
     */
    private static int REQUEST_CODE = Constants.getUniqueReqCode();
    private String CALLBACK, CALLBACK_KEY;
    /**
     * Cleared by init when the client id is empty; login then returns false at once.
     */
    private boolean isEnabled = true;

    private void onLoginResp(GoogleSignInAccount acc){
        Log.d(TAG, "signed in account id: " + acc.getId());
        // The ID token from the account goes out under the access_token key.
        String token = acc.getIdToken();
        String id = acc.getId();
        try {
            JSONObject callbackParam = new JSONObject();
            callbackParam.put("access_token", token);
            callbackParam.put("openid", id);
            Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, callbackParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(Context activity) {
        super.init(activity);
        String webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
        if(webClientId.isEmpty()){
            isEnabled = false;
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    public boolean login(JSONObject jobj) throws JSONException {
        if(!isEnabled) return false;
        // getString throws JSONException when cbkey or callback is missing, and the exception
        // propagates to the caller before any sign-in starts.
        this.CALLBACK_KEY = jobj.getString("cbkey");
        this.CALLBACK = jobj.getString("callback");

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());

        // A cached account that has not expired answers immediately without showing UI; otherwise
        // the sign-in screen opens and the answer arrives in onActivityResult.
        if(account != null && !account.isExpired()){
            Log.d(TAG, "get last signed in account");
            onLoginResp(account);
        }else{
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            getActivity().startActivityForResult(signInIntent, REQUEST_CODE);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // A null or expired account only logs a warning, and the script callback receives
                // nothing in that case.
                if(account != null && !account.isExpired()){
                    onLoginResp(account);
                }else {
                    Log.w(TAG, "signInResult: null account or expired");
                }
            } catch (ApiException e) {
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                e.printStackTrace();

                try {
                    JSONObject callbackParam = new JSONObject();
                    callbackParam.put("code", -1);
                    // For example, a status code of 10 gives err "Login failed (10)".
                    callbackParam.put("err", String.format("Login failed (%d)", e.getStatusCode()));
                    Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, callbackParam.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
