/*
 * Runs NetworkChecker.checkState() at a fixed period on the RxJava io scheduler. Only one instance
 * exists, and only one subscription runs at a time. The static enabled flag pauses the checks
 * without stopping the timer.
 */
package com.zalravan.hssb.student.standard.network;

import com.zalravan.hssb.student.standard.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class NetworkStatePoller {

    public static final String TAG = NetworkStatePoller.class.getSimpleName();

    private static NetworkStatePoller mInstance = null;
    /**
     * The period is 60 seconds. Because interval() starts with a delay of 0, the first check runs
     * as soon as start() is called.
     */
    private static int POLLER_PERIOD = 60; // unit seconds

    // 주기적으로 네트워크 상태를 확인하는 구독
    private Disposable mSubscribe;
    private NetworkChecker mNetworkChecker;
    /**
     * Static, so it can be set without an instance. It is read on every tick from the io thread.
     */
    private static boolean mIsEnabled = true;

    private NetworkStatePoller(NetworkChecker listener) {
        mNetworkChecker = listener;
    }

    /**
     * The listener given on later calls is ignored; the first checker stays bound.
     */
    public static NetworkStatePoller getInstance(NetworkChecker listener) {
        if ( mInstance == null ) {
            mInstance = new NetworkStatePoller(listener);
        }

        return mInstance;
    }

    public static void setEnabled(boolean isEnable) {
        mIsEnabled = isEnable;
    }

    public void start() {
        Log.i(TAG, "poller start");
        // Stopping first means a repeated start() replaces the running timer instead of adding a
        // second one.
        stop();
        mSubscribe = Observable.interval(0, POLLER_PERIOD, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer <Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // While disabled, ticks still fire but do nothing.
                        if ( mNetworkChecker != null && mIsEnabled ) {
                            mNetworkChecker.checkState();
                        }
                    }
                });
    }

    public void stop() {
        if ( mSubscribe != null ) {
            Log.i(TAG, "poller stop");
            if ( !mSubscribe.isDisposed() ) {
                mSubscribe.dispose();
            }

            // Setting the field to null lets stop() be called again safely; the "poller stop" log
            // appears only when a subscription existed.
            mSubscribe = null;
        }
    }
}
