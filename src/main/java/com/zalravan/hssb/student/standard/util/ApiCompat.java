/*
 * Thin wrappers that each pass one platform call straight through with the arguments given and
 * return its result, if any. Each wrapped call exists only from some Android release on
 * (registering a receiver with flags and notification channels came in API 26), and nothing here
 * checks Build.VERSION, so a caller on an older release must not reach it.
 */
package com.zalravan.hssb.student.standard.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioCdnActivity;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioStudyActivity;
import com.zalravan.hssb.student.standard.ui.BookDownloadActivity;
import com.zalravan.hssb.student.standard.ui.IntroActivity;
import com.zalravan.hssb.student.standard.ui.LoginActivity;
import com.zalravan.hssb.student.standard.ui.NewHomeActivity;
import com.zalravan.hssb.student.standard.ui.NewSettingActivity;
import com.zalravan.hssb.student.standard.ui.ReviewBookSelectActivity;
import com.zalravan.hssb.student.standard.ui.SettingsActivity;
import com.zalravan.hssb.student.standard.ui.StudyBookSelectActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;

public final class ApiCompat {
    /**
     * NotificationChannel exists from API 26 on; the channel still has to be registered with the
     * NotificationManager before notifications can use it.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Context.registerReceiver with flags (API 26 on) returns the current sticky broadcast
     * matching the filter, or null when there is none; flags such as RECEIVER_EXPORTED or
     * RECEIVER_NOT_EXPORTED set whether other apps can send to the receiver.
     */
    public static Intent registerReceiver(DownloadService downloadService, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return downloadService.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ReviewAudioCdnActivity reviewAudioCdnActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return reviewAudioCdnActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ReviewAudioStudyActivity reviewAudioStudyActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return reviewAudioStudyActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(BookDownloadActivity bookDownloadActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return bookDownloadActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(LoginActivity loginActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return loginActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(NewHomeActivity newHomeActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return newHomeActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(NewSettingActivity newSettingActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return newSettingActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ReviewBookSelectActivity reviewBookSelectActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return reviewBookSelectActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(SettingsActivity settingsActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return settingsActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(StudyBookSelectActivity studyBookSelectActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return studyBookSelectActivity.registerReceiver(receiver, filter, flags);
    }

    /**
     * The same call on the shared base type; Java picks the most specific overload at compile
     * time, so an argument whose class has its own overload above goes there, and any other
     * BaseActivity comes here.
     */
    public static Intent registerReceiver(BaseActivity baseActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return baseActivity.registerReceiver(receiver, filter, flags);
    }

    /**
     * The field exists from API 28; it sets how the window may lay out into a display cutout, and
     * takes effect when the params are applied to the window.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    /**
     * The three-argument startForeground exists from API 29; the type must be one the service
     * declares in its manifest, and the id must not be 0.
     */
    public static void startForeground(DownloadService downloadService, int id, Notification notification, int foregroundServiceType) {
        downloadService.startForeground(id, notification, foregroundServiceType);
    }

    /**
     * Activity.requestPermissions exists from API 23; the answer arrives in the activity's
     * onRequestPermissionsResult with this requestCode.
     */
    public static void requestPermissions(IntroActivity introActivity, String[] permissions, int requestCode) {
        introActivity.requestPermissions(permissions, requestCode);
    }
}
