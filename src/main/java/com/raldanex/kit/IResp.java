/*
 * Receives an asynchronous result as a Bundle, the form GooglePlayService uses.
 */
package com.raldanex.kit;

import android.os.Bundle;

public interface IResp {
    void onResponse(Bundle data);
}
