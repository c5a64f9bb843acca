/*
 * A bound service that hosts a DownloadServiceAgent on its own HandlerThread and hands the agent
 * to clients through LocalBinder. The agent is created with the worker's looper and this service,
 * and its receiver is registered in onCreate. onDestroy leaves foreground state, releases locks,
 * stops the thread and tears the agent down. setNotification() moves the service into and out of
 * the foreground with a low-importance "Downloading..." notification. LockAcquire()/LockRelease()
 * hold a Wi-Fi lock and a partial wake lock.
 */
package com.zalravan.hssb.student.standard.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zalravan.hssb.student.standard.R;

public class DownloadService extends Service {

    private static final String LOG_TAG = "[DownloadService]";

    private static final int SERVICE_NOTIFICATION_ID = 1;

    /**
     * Keeps startForeground from being called again while the service is already in the
     * foreground; setNotification(false) clears it.
     */
    private boolean mIsForeground = false;

    private HandlerThread worker;
    private DownloadServiceAgent agentHandler;

    private WifiManager.WifiLock mWifiLock = null;
    private PowerManager.WakeLock mWakeLock = null;

    public class LocalBinder extends Binder {
        /**
         * Returns null once onDestroy has run, so a client must not keep using the handler after
         * the service is gone.
         */
        public DownloadServiceAgent getServiceHandler() {
            return agentHandler;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated looper thread means the agent's messages are handled off the main thread.
        worker = new HandlerThread("DownloadServiceThread");
        worker.start();
        Looper looper = worker.getLooper();
        agentHandler = new DownloadServiceAgent(looper, this);
        // Registered once per service creation and paired with unregistReceiver in onDestroy.
        agentHandler.registReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Foreground state and locks are dropped first, so nothing outlives the service even if a
        // later step throws.
        setNotification(false);

        LockRelease();
        // quit() drops any messages still queued on the worker looper and ends the thread.
        worker.quit();
        worker = null;

        agentHandler.unregistReceiver();
        agentHandler.stopCheckingTraffic();
        agentHandler = null;
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. The intent can
        // then be null, which is harmless here because it is never read.
        return START_STICKY;
    }

    /**
     * show=false always clears the flag and removes the notification. show=true posts it only if
     * the service is not already in the foreground. If no NotificationManager is available, the
     * call returns without changing anything.
     */
    public void setNotification(boolean show) {
        // Build notification
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) {
            return;
        }
        if (!show) {
            mIsForeground = false;
            stopForeground(true);
            return;
        }

        if (mIsForeground) {
            return;
        } else {
            mIsForeground = true;
        }

        PendingIntent pIntent;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            pIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "SmartBefly";
            String channelName = "sb";
            // IMPORTANCE_LOW shows the notification without sound. The channel ID differs from
            // PushServiceManager's, so these are two separate channels.
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            mgr.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channel.getId())
                    .setContentIntent(pIntent)
                    .setNumber(0)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon_notification_download)
                    .setContentTitle(getApplicationContext().getString(R.string.app_name))
                    .setContentText("Downloading...")
                    .setTicker(getString(R.string.app_name))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .build();

            // On API 34 and above, startForeground needs a foreground service type, and that type
            // has to match the one declared for the service.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
        } else {
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.icon_notification_download)
                    .setContentTitle(getApplicationContext().getString(R.string.app_name))
                    .setContentText("Downloading...")
                    .setTicker(getString(R.string.app_name)).build();
            startForeground(SERVICE_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Each lock is created and acquired only while its field is null, so repeated calls do nothing
     * until LockRelease(). The Wi-Fi lock is reference-counted but acquired once, so a single
     * release balances it.
     */
    public void LockAcquire() {
        if (mWifiLock == null) {
            WifiManager wMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wMgr.createWifiLock("wifilock");
            mWifiLock.setReferenceCounted(true);
            if( !mWifiLock.isHeld() )
                mWifiLock.acquire();
        }
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            if( !mWakeLock.isHeld() )
                mWakeLock.acquire();
        }
    }

    /**
     * Each lock is released only if held. Its field is then cleared so the next LockAcquire()
     * creates a fresh one.
     */
    public void LockRelease() {
        if (mWakeLock != null) {
            if(mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }
        if (mWifiLock != null) {
            if(mWifiLock.isHeld())
                mWifiLock.release();
            mWifiLock = null;
        }
    }

}
