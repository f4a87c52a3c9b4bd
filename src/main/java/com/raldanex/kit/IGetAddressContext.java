/*
 * Supplies GetAddressTask's Context and receives its possibly null address list.
 */
package com.raldanex.kit;

import android.content.Context;
import android.location.Address;

import java.util.List;

public interface IGetAddressContext {
    void onResult(List<Address> addressList);
    Context getContext();
}
