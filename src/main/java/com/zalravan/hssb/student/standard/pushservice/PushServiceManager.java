/*
 * Delivers push message text to the user, but only when the push-message preference is on. If the
 * app is in the foreground, the message goes out as an ordered broadcast limited to this package.
 * Otherwise it is posted as a system notification that opens an empty intent. Sound or vibration
 * is added according to the ringer mode. The registration entry points only log.
 */
package com.zalravan.hssb.student.standard.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

public class PushServiceManager {

    private static String TAG = "[PushServiceManager]";

    public static final String mC2DMSenderId = "YOUR_SENDER_ID";

    public static void registerPushService(Context context) {

    }

    public static void onRegistered(Context context, String regId) {
        Log.e(TAG, "regId : " + regId);
    }

    public static void addNotify(Context context, String message) {
        // 확인용
        if(Preferences.getUsePushMessage(context)){
            Log.e(TAG, "addNotify : " + message);
        } else {
            Log.e(TAG, "usePushMessage false");
            return;
        }

        if (CommonUtil.isHSSBForeground(context)) {
            Intent intent = new Intent("com.zalravan.hssb.student.standard.PUSH_MESSAGE");
                    intent.putExtra("message", message);
            // setPackage limits delivery to receivers inside this app. An ordered broadcast
            // reaches them one at a time in priority order, and any of them can abort it.
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
        }
        else {
            NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The ID comes from the current time cast to int, which keeps the low 32 bits.
            // Messages posted in different milliseconds get different IDs, so they do not replace
            // one another.
            int myID = (int) System.currentTimeMillis();

            PendingIntent pIntent;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // Android 12 requires PendingIntents to declare mutability. FLAG_IMMUTABLE exists
                // from API 23, so older versions pass 0.
                pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0);
            }

            Notification pNotification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = "__SmartBefly__";
                String channelName = "sb";
                // Creating a channel that already exists is allowed. It does not reset an
                // importance that has already been set, so running this on every message is
                // harmless.
                NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                myNotificationManager.createNotificationChannel(channel);
                pNotification = new NotificationCompat.Builder(context, channel.getId())
                        .setContentIntent(pIntent)
                        .setNumber(0)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setTicker(message).build();
            } else {
                // Before API 26 there are no channels, so the platform builder is used without
                // one.
                pNotification = new Notification.Builder(context)
                        .setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setTicker(message).build();
            }

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Silent mode adds nothing, vibrate mode ORs in DEFAULT_VIBRATE, and normal mode ORs
            // in DEFAULT_SOUND. Any other value leaves the defaults as the builder set them.
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    pNotification.defaults |= Notification.DEFAULT_VIBRATE;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    pNotification.defaults |= Notification.DEFAULT_SOUND;
                    break;
            }
            myNotificationManager.notify(myID, pNotification);
        }
    }

}
