/*
 * Sets up process-wide services when the application starts: Crashlytics collection, the external
 * files directory, file logging and the NetworkChecker registration, which onTerminate removes. A
 * static appContext, filled in onCreate, gives code without a Context the application context. The
 * lifecycle callback object turns NetworkStatePoller on when an activity resumes and off when it
 * pauses. getUncaughtExceptionHandler records a caller's context, which the inner handler uses to
 * write a crash log before passing the crash on to androidDefaultUEH.
 */
package com.zalravan.hssb.student.standard.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.network.NetworkChecker;
import com.zalravan.hssb.student.standard.network.NetworkStatePoller;

import org.apache.log4j.Logger;

/**
 * Application subclass that enables crash reporting, file logging and network monitoring.
 */
public class AnalyticsSampleApp extends Application {

    private static final String PROPERTY_ID = "UA-00000000-0";
    public static int GENERAL_TRACKER = 0;
    private static Context appContext;
    private UncaughtExceptionHandler unCatchExceptionHandler;

    private Context mContext;
    private Logger mLogger;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    Application.ActivityLifecycleCallbacks mLifeCycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            NetworkStatePoller.setEnabled(true);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            NetworkStatePoller.setEnabled(false);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Stored before the rest of the setup, so code run after this point can call
        // getAppContext.
        appContext = getApplicationContext();
        // App외부 디렉토리를 준비한다.
        CommonUtil.getExternalFilesDir(getApplicationContext());
        // Log파일 저장을 위한 log4j 설정
        Log.initFileLogger(this);

        NetworkChecker.getInstance(this).register();
    }

    /**
     * Returns null until onCreate has stored the application context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes the NetworkChecker registration made in onCreate, together with the lifecycle
        // callback.
        NetworkChecker.getInstance(this).unregister();
        unregisterActivityLifecycleCallbacks(mLifeCycleCallback);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Identifies a tracker type.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Each call replaces the stored context, and the handler reads it only when a crash happens,
     * so the last caller's context is the one used.
     */
    public UncaughtExceptionHandler getUncaughtExceptionHandler(Context mContext) {
        this.mContext = mContext;
        return unCatchExceptionHandler;
    }

    public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // The logger is named after the simple class name of the recorded context. The stack
            // trace text is written before the crash is passed on, so it is logged before the
            // default handling runs.
            mLogger = Log4jHelper.getLogger(mContext.getClass().getSimpleName());
            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());

            androidDefaultUEH.uncaughtException(thread, e);
        }
    }
}
