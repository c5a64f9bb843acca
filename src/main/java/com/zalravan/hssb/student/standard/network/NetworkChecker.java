/*
 * Watches the device's connectivity and writes what it finds to the log. register() picks one
 * change listener by API level: a default-network callback on API 24 and above, or a
 * CONNECTIVITY_ACTION broadcast receiver below that. Both listeners lead to checkNetwork(), which
 * logs whether the device is connected and the network type. register() also starts
 * NetworkStatePoller, which calls checkState() at intervals to log Wi-Fi RSSI and probe the server
 * on a background thread. unregister() must take the same API branch as register() so that it
 * removes the listener register() stored.
 */
package com.zalravan.hssb.student.standard.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.ServiceCommon;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChecker {

    public static final String TAG = NetworkChecker.class.getSimpleName();

    /**
     * One shared instance. getInstance() keeps the context from its first call, and the ctx
     * argument of later calls is ignored.
     */
    private static NetworkChecker mInstance = null;
    private Context mCtx = null;

    /**
     * Only one of these two fields is set, depending on the API level when register() ran;
     * unregister() clears that same field.
     */
    private NetworkReceiver mReceiver = null;
    private ConnectivityManager.NetworkCallback mCallback = null;

    private NetworkChecker(Context ctx) {
        mCtx = ctx;
    }

    public static NetworkChecker getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new NetworkChecker(ctx);
        }

        return mInstance;
    }

    /**
     * Inner, non-static class so onReceive can call the enclosing instance's checkNetwork(). It is
     * created only on the pre-API-24 path.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetwork();
        }
    }

    /**
     * Does nothing when no context was given. Otherwise it installs one connectivity listener and
     * starts the poller.
     */
    public void register() {
        if (null == mCtx) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only onAvailable and onLost trigger a log entry. Capability and link-property
            // changes are received but ignored.
            mCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    checkNetwork();
                }

                @Override
                public void onLost(Network network) {
                    checkNetwork();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                }
            };

            // Because the callback follows the system default network, moving from one network to
            // another shows up as a lost/available pair.
            manager.registerDefaultNetworkCallback(mCallback);
        } else {
            final IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mReceiver = new NetworkReceiver();

            // On API 34 and above, registering a receiver needs an explicit exported flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mCtx.registerReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
            } else {
                mCtx.registerReceiver(mReceiver, mFilter);
            }
        }

        // The poller binds to this checker on its first getInstance call and starts ticking at
        // once.
        NetworkStatePoller.getInstance(this).start();
    }

    public void unregister() {
        if (null == mCtx) {
            return;
        }

        // The null checks make a second unregister() a no-op instead of an error from the system
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (null != mCallback) {
                ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.unregisterNetworkCallback(mCallback);
                mCallback = null;
            }
        } else {
            if (mReceiver != null) {
                mCtx.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }

        NetworkStatePoller.getInstance(this).stop();
    }

    /**
     * True only when there is an active network and it reports itself connected. Returns false
     * when there is no context.
     */
    private boolean isNetworkConnected() {
        if ( mCtx != null ) {
            ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only logs. For example, a device on mobile data logs "connected : true, networkType :
     * MOBILE", and one with no active network logs "connected : false, networkType : NONE".
     */
    private void checkNetwork() {
        if (null == mCtx) {
            return;
        }

        String type = "NONE";

        boolean connected = isNetworkConnected();
        if (connected) {
            ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network is read again here, so it may differ from the one
            // isNetworkConnected() saw; that is why the null and connected checks are repeated.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = "WIFI";
                } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    type = "MOBILE";
                } else if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    type = "TYPE_ETHERNET";
                } else {
                    type = "UNKNOWN";
                }
            }
        }

        Log.d(TAG, "connected : " + connected + ", networkType : " + type);
    }

    // 네트워크 상태 확인
    public void checkState() {
        // Called by the poller on an RxJava io thread. When the device is not connected, nothing
        // is logged or probed.
        boolean connected = isNetworkConnected();
        if(connected) {
            checkWifiRssi();
            checkInternetAccess();
        }
    }

    // 인터넷에 연결되어 있는지 상태 확인
    private boolean isNetworkAvailable() {
        // A weaker test than isNetworkConnected(): any active network counts, even one still
        // connecting.
        if ( mCtx != null ) {
            ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                return true;
            }
        }

        return false;
    }

    // 실제 인터넷 연결 확인
    private void checkInternetAccess() {
        if ( isNetworkAvailable() ) {
            // Network I/O is not allowed on Android's main thread, so each call starts a new
            // thread, one per poll tick.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The path is joined to SERVER_URL by plain concatenation, so the base
                        // must already end with a separator.
                        URL url = new URL(ServiceCommon.SERVER_URL + "generate_204");
                        HttpURLConnection con = (HttpURLConnection)url.openConnection();
                        con.setRequestProperty("User-Agent", "Android");
                        con.setRequestProperty("Connection", "close");
                        // The connect timeout is 1500 ms.
                        con.setConnectTimeout(1500);
                        con.connect();
                        //statusCode 204 로 오고 Content - Length : 0 이면 진짜 연결
                        boolean connectState = (con.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT &&  con.getContentLength() == 0);
                        // The result is only logged. It is not returned or stored.
                        Log.i(TAG, "checkInternetAccess : " + connectState);
                    } catch (Exception e) {
                        // Any failure, timeouts included, prints a stack trace, and no result line
                        // is logged.
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            Log.i(TAG, "checkInternetAccess - network unavailable");
        }
    }

    /**
     * Logs the RSSI in dBm whenever Wi-Fi is enabled, whether or not Wi-Fi is the active network.
     */
    private void checkWifiRssi() {
        if ( mCtx != null ) {
            WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
            if ( wifiManager.isWifiEnabled() ) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if ( wifiInfo != null ) {
                    Log.i(TAG, "rssi : " + wifiInfo.getRssi());
                }
            }
        }
    }
}
