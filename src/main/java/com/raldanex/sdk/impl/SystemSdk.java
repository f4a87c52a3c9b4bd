/*
 * Opens a share flow through SystemShare from the activity and the JSON request with an empty
 * target package, and passes results that carry mDefaultRequestCode back to SystemShare.
 */
package com.raldanex.sdk.impl;

import android.content.Intent;

import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.SystemShare;

import org.json.JSONObject;

public class SystemSdk extends SDKClass{
    SystemShare ss = new SystemShare();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode ==  this.mDefaultRequestCode) {
            ss.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean share(JSONObject jObj) {
        ss.detect(this.getActivity(), jObj, "", this.mDefaultRequestCode);
        return true;
    }
}
