/*
 * Serves the device's last known position, plus a looked-up street address, as a JSON string for a
 * JavaScript caller, and drives the Android location services to refresh it. setContext must run
 * first: it stores the activity and builds the location manager and the listeners that every other
 * method uses. getLocation either reports the cached fix or starts init, which asks for
 * fine-location permission, may send the user to system settings, then marks the helper ready and
 * calls updateLocation. Every fix, whether cached by the system or delivered live, goes through
 * setLocation, which stores it, starts the address lookup and stops live updates. All state is
 * static, so one activity is served at a time.
 */
package com.raldanex.kit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.raldanex.sdk.utils.Constants;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    private static String TAG = "LocationHelper";
    /**
     * 唯一请求码，用于获取定位权限时用户跳转到设置页面稍后返回该页面时判断是哪个请求返回
     */
    private static int REQCODE_SETTING = Constants.getUniqueReqCode();

    /**
     * 上下文引用
     */
    private static Activity context = null;

    /**
     * 回调的key
     */
    private static String cbkey = "";
    /**
     * js 回调函数名
     */
    private static String callback = "";

    /**
     * 当前定位到的位置信息
     */
    private static Location sLocation = null;

    /**
     * 当前定位到的地址信息
     */
    private static Address sAddress = null;

    /**
     * Android系统位置管理器
     */
    private static LocationManager sLocationManager = null;

    /**
     * 是否已完成初始化
     */
    private static boolean isInit = false;

    /**
     * 位置信息监听器
     */
    private static LocationListener sLocationListener = null;
    /**
     * GPS信号监听器(仅过程监听，未作业务)
     */
    private static GpsStatus.Listener sGpsListener = null;
    /**
     * 地址获取请求上下文
     */
    private static IGetAddressContext sGetAddressContext = null;

    /**
     * 是否检查GPS可用
     */
    private static boolean isCheckGps = false;

    /**
     * 获取当前位置信息(json)
     *
     * @param _flags 大于0时在未初始化的情况下发起初始化
     * @return 位置信息json字符串
     */
    public static String getLocation(int _flags) {

        // Result codes: 0 means a fix is cached, with address fields added only once the lookup
        // has answered. -1 means not initialised and no init was asked for. -2 means init was just
        // started. -3 means initialised but no fix yet, so a refresh was started. Init and fixes
        // both arrive asynchronously, so a caller that gets a negative code has to call again
        // later.
        JSONObject json = new JSONObject();
        try {
            if (sLocation != null) {
                json.put("code", 0);
                json.put("longitude", sLocation.getLongitude());
                json.put("latitude", sLocation.getLatitude());
                json.put("time", sLocation.getTime());
                if (sAddress != null) {
                    json.put("countryCode", sAddress.getCountryCode());
                    json.put("country", sAddress.getCountryName());
                    json.put("provice", sAddress.getAdminArea());
                    json.put("city", sAddress.getLocality());
                    json.put("street", sAddress.getAddressLine(0));
                    json.put("name", sAddress.getAddressLine(1));
                }
            } else if (!isInit) {
                // A positive flag starts the permission request, yet this call still reports -2
                // because isInit only becomes true in a later callback.
                if (_flags > 0) {
                    json.put("code", -2);
                    init(_flags);
                } else {
                    json.put("code", -1);
                }
            } else {
                // updateLocation first tries the system's last-known locations, so the very next
                // call may already see code 0.
                json.put("code", -3);
                updateLocation();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * 请求定位权限并初始化
     *
     * @param _flags 为2时权限被拒绝不提示
     */
    private static void init(final int _flags) {

        // 动态请求权限
        PermissionRequest.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new IPermissionResp() {
            // Runs after permission is granted. It either finishes init at once or defers it to
            // the settings page.
            @Override
            public void onPermissionsGranted() {

                // With the GPS check on and GPS off, init is deferred: the user goes to location
                // settings, and onActivityResult completes it on return. Otherwise isInit is set
                // before updateLocation runs, because updateLocation does nothing while isInit is
                // false.
                if (isCheckGps && !sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    Log.w(TAG, "GPS_PROVIDER is disable");
                    String msg = context.getString(R.string.gps_permission_warning);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                    //跳转到系统定位设置页面
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The host activity has to forward its onActivityResult to this class, or this
                    // request code is never matched and isInit stays false.
                    context.startActivityForResult(intent, REQCODE_SETTING);
                } else {
                    onInitFinished();
                    updateLocation();
                }
            }

            @Override
            public void onPermissionsDenied(String[] noPermissions) {

                Log.w(TAG, "onPermissionsDenied");

                // With _flags 2 a denial is only logged; any other value also shows a toast. In
                // both cases isInit stays false, so a later getLocation with a positive flag asks
                // again.
                if (_flags != 2) {
                    String msg = context.getString(R.string.location_permission_warning);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 在字符串前加上固定前缀
     *
     * @param str 输入的字符串
     * @return 处理后的字符串
     */
    public static String prefixWithGreeting(String str) {
        // Concatenates a fixed sentence in front of str; by Java string concatenation a null str
        // is appended as the text null.
        return "how are you yesterday?" + str;
    }

    /**
     * 自定义：a*3+b+c+c+a*b*c*c*c
     *
     * @param a
     * @param b
     * @param c
     * @return
     */
    public static int polynomialSum(int a, int b, int c) {
        // Evaluated in int arithmetic, so large inputs wrap around. Example: a=1, b=2, c=3 gives 3
        // + 2 + 3 + 3 + 1*2*27 = 65.
        return a * 3 + b + c + c + a * b * c * c * c;
    }

    /**
     * Returns 3 for any status, null included; the argument is never read.
     */
    public static int getStatusThree(String status) {
        return 3;
    }

    /**
     * Returns false for any className; the argument is never read.
     */
    public static boolean isAlwaysFalse(String className) {
        return false;
    }

    /**
     * Only the settings request code is acted on, so the host can forward every result here. If
     * GPS is still off on return, the helper stays uninitialised.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQCODE_SETTING) {
            if (!sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.w(TAG, "GPS_PROVIDER is disable 2");
            } else {
                onInitFinished();
                updateLocation();
            }
        }
    }

    /**
     * Called only after permission was granted, either in the permission callback or after the
     * settings page; that is why the missing-permission lint check is suppressed. isInit is set
     * last, after the GPS status listener is attached.
     */
    @SuppressLint("MissingPermission")
    private static void onInitFinished() {

        // 添加GPS定位信号源监听
        sLocationManager.addGpsStatusListener(sGpsListener);

        isInit = true;
    }

    /**
     * Only live updates stop; the cached fix and address stay readable through getLocation while
     * the activity is in the background.
     */
    public static void onPause() {

        // 不再监听，节省系统资源
        removeLocationListener();
    }

    /**
     * updateLocation returns immediately until init has completed, so calling this early does
     * nothing.
     */
    public static void onResume() {
        // 重新定位
        updateLocation();
    }

    /**
     * 移除位置监听
     */
    private static void removeLocationListener() {
        // Called before every new registration and after every fix, so at most one round of live
        // updates is active at a time.
        Log.d(TAG, "removeLocationListener");
        sLocationManager.removeUpdates(sLocationListener);
    }

    /**
     * Must run before any other method, because the location manager, both listeners and the
     * address context are all built here from this activity.
     */
    public static void setContext(Activity c) {
        context = c;
        sLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        sLocationListener = new LocationListener() {
            /**位置信息改变*/
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged");
                //打印当前位置坐标
                if (location != null) {
                    // setLocation also unregisters this listener, so live updates stop after the
                    // first fix from any provider.
                    setLocation(location);
                }
            }

            /**位置提供方式停止*/
            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "onProviderDisabled: " + provider);
            }

            /**位置提供方式开启*/
            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "onProviderEnabled: " + provider);
            }

            /**位置提供方式改变*/
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "onStatusChanged: " + status);
                // Status changes are only logged; they never change the cached location.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        Log.i(TAG, provider + " OUT_OF_SERVICE");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        Log.i(TAG, provider + " TEMPORARILY_UNAVAILABLE");
                        break;
                    case LocationProvider.AVAILABLE:
                        Log.i(TAG, provider + " AVAILABLE");
                        break;
                    default:
                        break;
                }
            }
        };

        sGpsListener = new GpsStatus.Listener() {

            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {

                    // 第一次定位
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        Log.d(TAG, "GPS_EVENT_FIRST_FIX");
                        break;
                    // 开始定位
                    case GpsStatus.GPS_EVENT_STARTED:
                        Log.d(TAG, "GPS_EVENT_STARTED");
                        break;
                    // 结束定位
                    case GpsStatus.GPS_EVENT_STOPPED:
                        Log.d(TAG, "GPS_EVENT_STOPPED");
                        break;
                    // 卫星状态改变
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        Log.d(TAG, "GPS_EVENT_SATELLITE_STATUS");
                        //获取当前状态
                        GpsStatus gpsStatus = sLocationManager.getGpsStatus(null);
                        //获取卫星颗数的默认最大值
                        int maxSatellites = gpsStatus.getMaxSatellites();
                        //创建一个迭代器保存所有卫星
                        Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                        // Counts the satellites in the current GPS status, leaving the loop once
                        // the count passes getMaxSatellites, and only logs the number.
                        int count = 0;
                        while (iters.hasNext() && count <= maxSatellites) {
                            iters.next();
                            count++;
                        }
                        Log.d(TAG, "found " + count + " Satellites");

                        break;
                }
            }
        };

        sGetAddressContext = new IGetAddressContext() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onResult(List<Address> list) {
                Log.d(TAG, "get address response");
                if (list != null) {
                    // Only the first address is kept. An empty list leaves any earlier sAddress in
                    // place, and a null list is logged as a failure.
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Log.d(TAG, "getAddress" + i + ":" + list.get(i).toString());
                        }
                        sAddress = list.get(0);
                    }
                } else {
                    Log.w(TAG, "address locate failed");
                }
            }
        };
    }

    /**
     * 获取位置通知
     * 注意，只有在isInit=true状态下才会被调用到
     *
     * @param location
     */
    private static void setLocation(Location location) {
        if (location == null) {
            return;
        }
        Log.d(TAG, "new location：" + location.toString());
        Log.d(TAG, "time:" + location.getTime());
        Log.d(TAG, "lati:" + location.getLatitude());
        Log.d(TAG, "longi:" + location.getLongitude());

        // Stored before the lookup starts, so getLocation can report coordinates while the address
        // is still pending or belongs to an earlier fix.
        sLocation = location;

        //根据位置获取详细地址信息
        new GetAddressTask(sGetAddressContext).execute(location);

        // One fix ends live updates on all providers; updateLocation registers them again when it
        // finds the cache missing or stale.
        removeLocationListener();
    }

    /**
     * 更新/获取当前位置
     * 需要所有条件都已经ready，即isInit=true
     */
    @SuppressLint("MissingPermission")
    private static void updateLocation() {
        // Before init, permission may be missing, so no provider is queried.
        if (!isInit) {
            return;
        }
        Log.d(TAG, "update location");

        // 先移除监听
        removeLocationListener();

        // 检查所有可用的位置提供方式，优先GPS，其次网络定位
        final List<String> providerList = sLocationManager.getProviders(true);
        // These two moves put GPS first and network second, with other providers after. Example:
        // the list [passive, network, gps] becomes [network, passive, gps], then [gps, network,
        // passive].
        if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            providerList.remove(LocationManager.NETWORK_PROVIDER);
            providerList.add(0, LocationManager.NETWORK_PROVIDER);
        }
        if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            providerList.remove(LocationManager.GPS_PROVIDER);
            providerList.add(0, LocationManager.GPS_PROVIDER);
        }
        // The first provider with a cached fix wins; setLocation stores it and the loop ends.
        for (String providerType : providerList) {
            //getLastKnownLocation仅获取本地位置，不是实时位置，省电！
            Location location = sLocationManager.getLastKnownLocation(providerType);
            Log.d(TAG, "type:" + providerType);
            if (location != null) {
                setLocation(location);
                break;
            } else {
                Log.d(TAG, "no data");
            }
        }

        // 如果当前未存有定位，或者定位时间与当前时间差别超过最短获取时间，则申请动态定位
        if (sLocation == null || (new Date()).getTime() - sLocation.getTime() > 30 * 60 * 1000) {
            //在主线程上监听，保证消息处理队列存在
            context.runOnUiThread(new Runnable() {
                // This block is reached only when no fix is cached or the cached one is older than
                // 30 * 60 * 1000 = 1,800,000 ms. For example, a fix taken at 10:00 and checked at
                // 10:31 qualifies. The registration is posted to the UI thread so the listener
                // uses that thread's looper.
                @Override
                public void run() {

                    //定时刷新位置要用最小刷新间隔和匹配距离一起控制，否则一直耗电
                    for (String providerType : providerList) {
                        // Each provider is registered with a 3000 ms minimum interval and a 0 m
                        // minimum distance, so only time throttles the updates. The first fix from
                        // any provider ends all of them through setLocation.
                        Log.d(TAG, providerType + " requestLocationUpdates");
                        sLocationManager.requestLocationUpdates(providerType, 3000, 0,
                                sLocationListener);
                    }
                }
            });
        }
    }
}
