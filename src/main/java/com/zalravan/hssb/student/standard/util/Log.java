/*
 * Static logging facade that sends each message to Android logcat and, through the FL file logger,
 * to log files. Each level method checks mIsLogable first. It then writes to logcat under the
 * fixed "[Zalravan]" tag, with the caller's tag folded into the text. Finally it hands level, tag
 * and text to fileLog, which maps the level onto the matching FL call. initFileLogger configures
 * the file side from the shared static fields, so it belongs before file output is expected.
 */
package com.zalravan.hssb.student.standard.util;

import android.content.Context;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.bosphere.filelogger.FLConst;
import com.zalravan.hssb.student.standard.ServiceCommon;

import java.io.File;

public class Log {
    private static String mLogTag = "[Zalravan]";
    private static boolean mIsLogable = true;
    private static boolean mIsFileLog = true;
    private static String mLogFilePath = "";

    /**
     * Cap on kept files under the FILE_COUNT retention policy chosen in initFileLogger.
     */
    private static int MAX_FILE_COUNT = 72;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, passed to FL as the total size cap.
     */
    private static long MAX_TOTAL_SIZE = 5 * 1024 * 1024;

    public static void d(String tag, String log){
        if( mIsLogable ) {
            android.util.Log.d(mLogTag, tag + " : " + log);
            fileLog(FLConst.Level.D, tag, log);
        }
    }

    public static void e(String tag, String log){
        if( mIsLogable ) {
            android.util.Log.e(mLogTag, tag + " : " + log);
            fileLog(FLConst.Level.E, tag, log);
        }
    }
    public static void i(String tag, String log){
        if( mIsLogable ) {
            android.util.Log.i(mLogTag, tag + " : " + log);
            fileLog(FLConst.Level.I, tag, log);
        }
    }

    /**
     * Unlike the other levels, the caller's tag goes to logcat as is, with no "[Zalravan]" prefix,
     * and the file level is info.
     */
    public static void k(String tag, String log){
        if( mIsLogable ) {
            android.util.Log.i(tag, log);
            fileLog(FLConst.Level.I, tag, log);
        }
    }
    /**
     * The same as k: the caller's tag as is, info level.
     */
    public static void infoWithTag(String tag, String log){
        k(tag, log);
    }

    public static void v(String tag, String log){
        if( mIsLogable ) {
            android.util.Log.v(mLogTag, tag + " : " + log);
            fileLog(FLConst.Level.V, tag, log);
        }
    }
    public static void w(String tag, String log){
        if( mIsLogable ) {
            android.util.Log.w(mLogTag, tag + " : " + log);
            fileLog(FLConst.Level.W, tag, log);
        }
    }

    public static void fileLog(int Level, String tag, String strlog){
        FLLog( Level, tag, strlog);
    }

    public static void initFileLogger(Context context){
        try {

            // An empty path falls back to the standard location; a path already set is kept.
            if( mLogFilePath.isEmpty() ) {
                mLogFilePath = ServiceCommon.STANDARD_LOG_PATH;
            }

            // && short-circuits: if the contents directory can't be made, the log directory is
            // never attempted and FL is not initialized.
            if (  CommonUtil.makeDirs(ServiceCommon.CONTENTS_PATH) &&
                    CommonUtil.makeDirs(mLogFilePath) ) {

                FL.init(new FLConfig.Builder(context)
                        .defaultTag(mLogTag)
                        .logger(null)
                        .minLevel(FLConst.Level.V)
                        .logToFile(true)
                        .dir(new File(mLogFilePath))
                        .retentionPolicy(FLConst.RetentionPolicy.FILE_COUNT)
                        .maxFileCount(MAX_FILE_COUNT)
                        .maxTotalSize(MAX_TOTAL_SIZE)
                        .build());

                // File output is switched by mIsFileLog separately, while logcat output depends
                // only on mIsLogable.
                FL.setEnabled(mIsFileLog);
            }

        } catch (Exception e) {
            // Setup failures are printed and swallowed, so callers never get an exception from
            // initialization.
            e.printStackTrace();
        }
    }

    private static void FLLog(int level, String tag, String strlog){
        switch( level){
            case FLConst.Level.D: FL.d( tag, strlog); break;
            case FLConst.Level.E: FL.e( tag, strlog ); break;
            case FLConst.Level.I: FL.i( tag, strlog); break;
            case FLConst.Level.V: FL.v( tag, strlog); break;
            case FLConst.Level.W: FL.w( tag, strlog); break;
            // Any level other than the five handled above is written at info level.
            default: FL.i( tag, strlog); break;
        }
    }

}
