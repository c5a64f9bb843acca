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

/**
 * Static wrappers around platform calls from newer API levels. Keeping each call in its own method
 * means callers touch those APIs only in code they have guarded by SDK version.
 */
public final class CommonUtil$$ExternalSyntheticApiModelOutline0 {
    /**
     * Notification channels exist only on API 26 and later.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The overload of registerReceiver that takes a flags argument is API 26 and later. Apps
     * targeting API 34 must pass an exported or not-exported flag for receivers of non-system
     * broadcasts.
     */
    public static Intent m(DownloadService downloadService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return downloadService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(ReviewAudioCdnActivity reviewAudioCdnActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return reviewAudioCdnActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(ReviewAudioStudyActivity reviewAudioStudyActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return reviewAudioStudyActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(BookDownloadActivity bookDownloadActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return bookDownloadActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(LoginActivity loginActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return loginActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(NewHomeActivity newHomeActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return newHomeActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(NewSettingActivity newSettingActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return newSettingActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(ReviewBookSelectActivity reviewBookSelectActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return reviewBookSelectActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(SettingsActivity settingsActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return settingsActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(StudyBookSelectActivity studyBookSelectActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return studyBookSelectActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(BaseActivity baseActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return baseActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Display cutout mode is API 28 and later.
     */
    public static void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    /**
     * startForeground with a service type is API 29 and later.
     */
    public static void m(DownloadService downloadService, int i, Notification notification, int i2) {
        downloadService.startForeground(i, notification, i2);
    }

    /**
     * Runtime permission requests are API 23 and later.
     */
    public static void m(IntroActivity introActivity, String[] strArr, int i) {
        introActivity.requestPermissions(strArr, i);
    }
}
