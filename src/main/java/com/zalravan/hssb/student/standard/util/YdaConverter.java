/*
 * Converts one or more YDA files to OGG on a background thread, leaving the .ogg next to each
 * source. A constructor fixes the path arrays. start() runs a worker that first works out a temp
 * path and an .ogg path for every source. It then, file by file, copies the source to the temp
 * path, lets LibYDA decrypt the source in place, renames the result to the .ogg path and moves the
 * copy back. end() sets a flag the worker checks between steps, and sendConvResult posts the
 * outcome to the optional Handler.
 */
package com.zalravan.hssb.student.standard.util;

import android.os.Handler;

import com.smartbefly.library.LibYDA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class YdaConverter {
    private Handler mHandler = null;
    private Thread mConvYdaToOggThread = null;
    private String[] mYdaFilePathArray = null;
    private String[] mYdaTempFilePathArray = null;
    private String[] mOggFilePathArray = null;
    /**
     * Per-file outcome, false until the decrypted file is renamed to its .ogg path.
     */
    private boolean[] mIsConvSuccess = null;
    /**
     * Set by end(); the worker checks it before each step, then reports the current results and
     * returns.
     */
    private boolean mIsThreadEnd = false;
    /**
     * Error codes: 5000 for a missing source, 5001 for a copy or close failure, 5002 for a failed
     * decryption. A later error overwrites an earlier one, and 0 means none occurred.
     */
    private int mErrorCode = 0;

    public YdaConverter(String ydaFilePath) {
        init(ydaFilePath);
    }
    public YdaConverter(String[] ydaFilePathArray) {
        init(ydaFilePathArray);
    }

    public YdaConverter(Handler handler, String ydaFilePath) {
        mHandler = handler;
        init(ydaFilePath);
    }
    public YdaConverter(Handler handler, String[] ydaFilePathArray) {
        mHandler = handler;
        init(ydaFilePathArray);
    }

    private void init(String ydaFilePath) {
        init(new String[] {ydaFilePath});
    }
    /**
     * All arrays share the input length, so index i refers to the same file in each.
     */
    private void init(String[] ydaFilePathArray) {
        mYdaFilePathArray = ydaFilePathArray;
        mYdaTempFilePathArray = new String[ydaFilePathArray.length];
        mOggFilePathArray = new String[ydaFilePathArray.length];
        mIsConvSuccess = new boolean[ydaFilePathArray.length];
    }

    public void start() {
        mConvYdaToOggThread = new Thread("ydaConverterThread") {
            @Override
            public void run() {
                // The first pass only builds paths and touches no files.
                for (int i = 0; i < mYdaFilePathArray.length; i++) {
                    try {
                        // Waits 10 ms, then checks the stop flag; an interruption is printed and
                        // the loop carries on.
                        sleep(10);

                        if (mIsThreadEnd) {
                            sendConvResult();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mIsConvSuccess[i] = false;

                    //create directory path
                    StringBuilder directorySb = new StringBuilder();
                    // For "/sdcard/a/song.yda" the split gives ["", "sdcard", "a", "song.yda"], so
                    // the directory is rebuilt as "/sdcard/a/" and the temp path becomes
                    // "/sdcard/a/temp_song.yda".
                    String[] tempDivideStr = mYdaFilePathArray[i].trim().split("/");
                    String ydaFileName = tempDivideStr[tempDivideStr.length - 1];
                    for(int j = 0; j < tempDivideStr.length - 1; j++) {
                        directorySb.append(tempDivideStr[j]).append("/");

                        try {
                            sleep(10);

                            if (mIsThreadEnd) {
                                sendConvResult();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //create temp ydafile path
                    mYdaTempFilePathArray[i] = directorySb.toString() + "temp_" + ydaFileName;

                    //create ogg file name
                    String[] oggFileNames = ydaFileName.split("[.]");
                    // Only the part before the first dot is kept, so "song.v2.yda" becomes
                    // "song.ogg". A name made only of dots splits to an empty array and leaves the
                    // .ogg path null.
                    if(oggFileNames.length > 0) {
                        //create ogg file path
                        mOggFilePathArray[i] = directorySb.toString() + oggFileNames[0] + ".ogg";
                    }
                }
                // The second pass does the file work, in input order.
                for(int i = 0; i < mYdaFilePathArray.length; i++) {
                    try {
                        sleep(10);

                        if (mIsThreadEnd) {
                            sendConvResult();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    File ydaFile = new File(mYdaFilePathArray[i]);
                    if(ydaFile.exists()) {
                        //copy ydafile to temp ydafile to keep ydafile
                        fileCopy(mYdaFilePathArray[i], mYdaTempFilePathArray[i]);
                    } else {
                        // A missing source stops the whole pass; later files stay false and the
                        // result is still sent below.
                        mErrorCode = 5000;
                        break;
                    }

                    //convert ydafile to oggfile
                    boolean isConvSuccess = false;
                    LibYDA libYDA = new LibYDA();
                    // DecryptYDA gets the source path itself and returns 0 on success. The
                    // decrypted output replaces the source, which is why the copy was made first.
                    if(libYDA.DecryptYDA(mYdaFilePathArray[i]) == 0) {
                        //delete old oggfile, rename decrypted ydafile to oggfile and restore ydafile from temp
                        File yda = new  File(mYdaFilePathArray[i]);
                        File temp = new  File(mYdaTempFilePathArray[i]);
                        File ogg = new  File(mOggFilePathArray[i]);

                        // Removes an older .ogg so the rename does not run into an existing file.
                        if(ogg.exists()) {
                            ogg.delete();
                        }

                        // If the rename fails, the file counts as failed and the temp copy is left
                        // where it is.
                        if(yda.renameTo(ogg)) {
                            isConvSuccess = true;

                            if(temp.exists()) {
                                temp.renameTo(yda);
                            }
                        }
                    } else {
                        // On failure, both the source and its temp copy are deleted, so neither
                        // remains.
                        mErrorCode = 5002;

                        File yda = new File(mYdaFilePathArray[i]);
                        if(yda.exists()) {
                            yda.delete();
                        }
                        File temp = new File(mYdaTempFilePathArray[i]);
                        if(temp.exists()) {
                            temp.delete();
                        }
                    }
                    mIsConvSuccess[i] = isConvSuccess;
                }

                sendConvResult();
            }
        };
        mConvYdaToOggThread.start();
    }

    public void end() {
        mIsThreadEnd = true;
    }

    /**
     * Returns true only if every entry is true; an empty array gives true.
     */
    private boolean isConvCompleteSuccess() {
        boolean isCompleteSuccess = true;
        for(boolean isSuccess : mIsConvSuccess) {
            if(!isSuccess) {
                isCompleteSuccess = false;
            }
        }
        return isCompleteSuccess;
    }

    /**
     * Copies the whole file with a single transferTo call. A failure only sets 5001, so the caller
     * goes on to decrypt anyway.
     */
    private void fileCopy(String inFileName, String outFileName) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel in = null;
        FileChannel out = null;

        try {
            //새파일 만들기
            File newFile = new File(outFileName);
            if(newFile.exists()) {
                newFile.delete();
            }
            newFile.createNewFile();
            //스트림, 채널 생성
            fi = new FileInputStream(inFileName);
            fo = new FileOutputStream(outFileName);
            in = fi.getChannel();
            out = fo.getChannel();
            //채널을 통한 읽기와 쓰기
            in.transferTo(0, in.size(), out);
        } catch(IOException e){
            e.printStackTrace();
            mErrorCode = 5001;
        } catch(Exception e){
            mErrorCode = 5001;
        } finally {
            // Closes the channels before their streams; a failed close also records 5001.
            try{
                if(in != null) {
                    in.close();
                }

                if(out != null) {
                    out.close();
                }

                if(fo != null) {
                    fo.close();
                }

                if(fi != null) {
                    fi.close();
                }
            } catch(IOException e){
                e.printStackTrace();
                mErrorCode = 5001;
            }
        }
    }

    private void sendConvResult() {
        if(mHandler != null) {
            int resultMsgWhat = 0;
            if(isConvCompleteSuccess()) {
                resultMsgWhat = 100;
            } else {
                resultMsgWhat = 101;
            }
            // Posts what = 2, arg1 = 100 if all files converted and 101 otherwise, and arg2 = the
            // last error code. Nothing is sent without a Handler.
            mHandler.sendMessage(mHandler.obtainMessage(2, resultMsgWhat, mErrorCode));
        }
    }
}
