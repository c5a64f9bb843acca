/*
 * A started service whose background thread ticks once a second. Every tenth tick it writes a
 * study-log row built from the shared StudyData singleton into the database in a transaction. When
 * StudyData has no positive customer number, the service asks to stop itself. Duration depends on
 * the current status: for "S" it is the seconds since the latest start command, and for "R" it is
 * a running total that grows by 10 per row.
 */
package com.zalravan.hssb.student.standard.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.CommonUtil;

public class SlogService extends Service {

    /**
     * 10 × 1000 = 10,000 ms between log rows.
     */
    public final static int TERM_MSEC = (10 * 1000);
    private String TAG = "SlogService";
    private Thread callTread = null;
    /**
     * The latest start ID. stopSelf(startId) stops the service only when no newer start request
     * has arrived.
     */
    private int startId = 0;

    /**
     * Grows by 1000 per tick and reaches TERM_MSEC after ten ticks.
     */
    private int callCheckTime = 0;

    /**
     * In seconds. It grows by 10 per row while the status contains "R", and no code in this class
     * resets it.
     */
    private int reviewDuration = 0;

    private long StartTime = 0;

    private DatabaseUtil mDatabaseUtil = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        // Each start command restarts the "S" duration clock, even when the thread is already
        // running.
        StartTime = System.currentTimeMillis();

        mDatabaseUtil = DatabaseUtil.getInstance(this);

        // Reuses a running thread; a new one is started only if none exists or the old one has
        // ended.
        if(callTread == null || !callTread.isAlive()) {
            callTread = null;
            startBookCheckThread();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if(callTread != null) {
            callTread.interrupt();
            // Clearing the field is what ends the loop: its condition fails at the next check once
            // the current one-second sleep returns.
            callTread = null;
        }
    }

    private void startBookCheckThread() {
        callTread = new Thread("studyLogThread") {
            @Override
            public void run() {
                while (callTread != null && !callTread.isInterrupted()) {
                    SystemClock.sleep(1000);
                    callCheckTime += 1000;

                    StudyData studyData = StudyData.getInstance();

                    if ( studyData.mCustomerNo <= 0 ) {
                        // Only requests the stop, so the rest of this pass still runs. The thread
                        // ends when onDestroy clears the field.
                        stopSelf(startId);
                    }

                    // Example: ten passes add 1000 each, so the counter hits 10,000, one row is
                    // written, and the count starts again from 0.
                    if ( TERM_MSEC == callCheckTime ) {
                        callCheckTime = 0;

                        int duration = 0;
                        // "S" is tested first, so a status containing both letters counts as "S".
                        // A status with neither letter logs a duration of 0.
                        if(studyData.mCurrentStatus.contains("S")) {
                            duration = (int) ((System.currentTimeMillis() - StartTime) / 1000);
                        }
                        else if(studyData.mCurrentStatus.contains("R")) {
                            reviewDuration += 10;
                            duration = reviewDuration;
                        }

                        // Minutes become seconds and milliseconds become seconds. For example,
                        // mAudioTotalMin 3 gives 180, and mAudioStudyTime 45500 gives 45.
                        int audioTotalMin = studyData.mAudioTotalMin * 60;
                        int audioStudyTime = studyData.mAudioStudyTime / 1000;

                        mDatabaseUtil.beginTransaction();
                        mDatabaseUtil.insertStudyLog(
                                studyData.mCustomerNo,
                                studyData.mProductNo,
                                studyData.mStudyUnitCode,
                                studyData.mStudyUnitNo,
                                studyData.mReStudyCnt,
                                studyData.mCurrentStatus,
                                CommonUtil.getCurrentDateTime(),
                                duration, audioTotalMin, audioStudyTime,
                                "00", 0, 0, 0, 0, 0, 0, 0);
                        mDatabaseUtil.endTransaction(true);
                    }
                    else if ( callCheckTime > TERM_MSEC ) {
                        // Puts the counter back to zero if it ever passes the term without
                        // matching it exactly.
                        callCheckTime = 0;
                    }
                }
            }
        };
        callTread.start();
    }
}
