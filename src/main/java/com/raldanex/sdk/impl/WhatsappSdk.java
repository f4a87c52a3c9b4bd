/*
 * Shares through SystemShare the same way as a general share but passes "com.whatsapp" as the
 * target package, and forwards only activity results that carry mDefaultRequestCode back to
 * SystemShare.
 */
package com.raldanex.sdk.impl;

import android.content.Intent;

import com.raldanex.sdk.SDKClass;
import com.raldanex.sdk.utils.SystemShare;

import org.json.JSONObject;

public class WhatsappSdk extends SDKClass {
    SystemShare ss = new SystemShare();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode ==  this.mDefaultRequestCode) {
            ss.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean share(JSONObject jObj) {
        ss.detect(this.getActivity(), jObj, "com.whatsapp", this.mDefaultRequestCode);
        return true;
    }
}
