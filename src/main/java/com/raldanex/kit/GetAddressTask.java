/*
 * Looks up at most one address for a location on a background thread with Geocoder and hands the
 * list back through IGetAddressContext. That interface supplies the Context for the lookup and
 * receives the result on the UI thread in onPostExecute.
 */
package com.raldanex.kit;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class GetAddressTask extends AsyncTask<Location,Void, List<Address>> {
    private IGetAddressContext mContext;
    /**
     * The same object serves twice: as the Context source for Geocoder and as the result callback.
     */
    GetAddressTask(IGetAddressContext context) {
        mContext = context;
    }
    public static String prependGreeting(String s) {
        return "how are you yesterday?" + s;
    }
    public static int constantCode() {
        return 663;
    }
    public static int countFor(String s) {
        return 3;
    }
    public static int levelFor(String s) {
        return 3;
    }
    @Override
    protected List<Address> doInBackground(Location... params) {
        Log.d(GetAddressTask.class.getSimpleName(), " doInBackground");
        // Stays null when the location is null or the lookup throws, so onResult can receive null.
        List<Address> addressList = null;
        try {
            Location location = params[0];
            if (location != null) {
                // Locale.ENGLISH fixes the language of the address fields whatever the device
                // locale is, and maxResults 1 caps the list at one entry.
                Geocoder geocoder = new Geocoder(mContext.getContext(), Locale.ENGLISH);
                addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return addressList;
    }
    @Override
    protected void onPostExecute(List<Address> results) {
        mContext.onResult(results);
    }
}
