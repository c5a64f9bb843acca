/*
 * Runs a one-shot background upload of pending recordings from the upload folder, then closes and
 * hands back the outcome as the activity result code. onCreate starts a worker thread. Its
 * processing() removes leftover zips and builds the file list with getUploadRes(), which zips wav
 * files and checks free space and a 50 MB total. It then sends the files to a blob container or as
 * a multipart HTTP POST, and marks them uploaded in the database. onResult() moves the files out
 * of the upload folder on a 200 result and posts the code to mHandler, which stores it in mResult
 * and calls finish().
 */
package com.zalravan.hssb.student.standard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Log4jHelper;
import com.zalravan.hssb.student.standard.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Implementing OnDialogDismissListener lets a dismissed dialog end the activity through finish(),
 * which reports whatever mResult holds at that moment.
 */
public class UploadActivity extends Activity implements BaseDialog.OnDialogDismissListener {

    private final String LOG_TAG = "[UploadActivity]";

    /**
     * Result codes passed to setResult. They are negative, so they stay apart from the HTTP status
     * codes such as 200, 400 and 500 that processing() can also return.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_UNKNOWN = -1;
    public static final int ERR_EMPTY_LIST = -2;
    public static final int ERR_NOT_AVAILABLE_NETWORKS = -3;
    public static final int ERR_UPLOAD_SIZE_OVERFLOW = -4;
    public static final int ERR_USER_CANCEL = -5;
    public static final int ERR_NOT_ENOUGH_SPACE = -6;

    /**
     * Message.what value the worker uses to hand its result to mHandler; the response code travels
     * in arg1.
     */
    public static final int UPLOADTASK_MSG_ID = 128;

    private Context mContext;
    // Receives the upload result and closes the activity with it.
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (UPLOADTASK_MSG_ID == msg.what) {
                // The no-argument Handler binds to the Looper of the thread that built the
                // activity, so this runs on the UI thread and finish() is not called from the
                // worker.
                mResult = msg.arg1;
                finish();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Reported if finish() runs before the worker posts a result, for example when a dialog
     * dismiss closes the activity first.
     */
    private int mResult = ERR_EMPTY_LIST;
    /**
     * Passed with mContext to CommonUtil.writeLog in the worker's catch blocks.
     */
    protected Logger mLogger = Log4jHelper.getLogger(this.getClass().getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the navigation bar hidden (immersive sticky).
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The listener re-applies the flags whenever the system brings the bars back, for example
        // after a swipe, so they are hidden again.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
        // The layout is empty because the activity only hosts the background upload and shows
        // nothing of its own.
        setContentView(R.layout.layout_empty);

        // Zero animation resources make opening show no transition; finish() does the same on
        // close.
        overridePendingTransition(0, 0);

        // Must be set before runUpload(), because processing() returns ERR_EMPTY_LIST at once when
        // mContext is null.
        mContext = this;
        Log.d(LOG_TAG, "onCreate()");

        // The worker starts at once; the activity stays open until its result comes back through
        // mHandler.
        runUpload();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Keep the navigation bar hidden (immersive sticky).
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void finish() {
        // setResult has to come before super.finish() so the caller receives mResult.
        setResult(mResult);
        super.finish();
        // Called after super.finish() so the closing transition is also suppressed.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDialogDismiss(int dialogResult, int id) {
        // Both dialogResult and id are ignored: any dismiss closes the activity and reports the
        // current mResult.
        finish();
    }

    /**
     * Starts an anonymous thread named runUpload whose run() calls processing() and then
     * onResult(). All upload state lives in that thread's own fields; it reaches the activity only
     * through mContext, mLogger and mHandler.
     */
    public void runUpload() {
        new Thread("runUpload") {
            // The multipart body uses these pieces. Each part opens with PREFIX + BOUNDARY + CRLF,
            // and the body closes with PREFIX + BOUNDARY + SUFFIX + CRLF, matching the boundary
            // named in the Content-Type header.
            private final String CRLF = "\r\n";
            private final String PREFIX = "--";
            private final String SUFFIX = "--";
            private final String BOUNDARY = "--------multipart-boundary--------";
            // mName and mPassword are assigned only in setAccount. When they are null, the login
            // and password form fields are left out of the HTTP body.
            private String mName = null;
            private String mPassword = null;
            // getUploadRes() fills this list inside processing(), and onResult() clears and nulls
            // it once the result is known.
            private ArrayList<File> mFileList = null;

            // These timeouts apply only to the HTTP branch's connection.
            private final int CONN_TIMEOUT = 10000;      // ms
            private final int READ_TIMEOUT = 10000;      // ms

            // Read chunk size used by zipEntry when copying file data into the zip.
            private final int BUFFER_SIZE = 2048;

            // Upper limit of the total upload size (50 MB).
            private final long UPLOAD_LIMIT_SIZE = 50 * 1024 * 1024;

            // 잔여용량 부족 / 대기중인 파일 전체크기가 UPLOAD_LIMIT_SIZE 초과할 경우
            private boolean mNotEnoughSpace = false;
            // getUploadRes() sets these two flags, and processing() checks them right after that
            // call. Either one causes an early return with its own error code once the zips are
            // removed.
            private boolean mExceedUploadSize = false;

            @Override
            public void run() {
                int responseCode;

                // processing() does all file and network work synchronously on this thread;
                // onResult() then relocates files and posts the code.
                responseCode = processing();
                onResult(responseCode);
            }

            // Returns ERR_EMPTY_LIST, ERR_NOT_ENOUGH_SPACE, ERR_UPLOAD_SIZE_OVERFLOW,
            // ERR_NOT_AVAILABLE_NETWORKS or ERR_UNKNOWN, or an HTTP status. The blob branch gives
            // only 200 or ERR_UNKNOWN.
            protected int processing() {

                // Because it starts as ERR_EMPTY_LIST, a missing context and an empty file list
                // both report that same code.
                int responseCode = ERR_EMPTY_LIST;

                if(mContext == null) {
                    return responseCode;
                }

                // 남아있는 압축파일을 삭제한 후 업로드할 파일 목록을 만든다.
                deleteZipFiles();
                // getUploadRes() creates zips from wav files. The deleteZipFiles() call before it
                // keeps a stale zip from an earlier run from being counted or sent.
                mFileList = getUploadRes();
                // Zips that getUploadRes() already made before giving up are deleted so they do
                // not linger in the upload folder.
                if(mNotEnoughSpace) {
                    deleteZipFiles();
                    responseCode = ERR_NOT_ENOUGH_SPACE;
                    return ERR_NOT_ENOUGH_SPACE;
                }

                if(mExceedUploadSize) {
                    deleteZipFiles();
                    responseCode = ERR_UPLOAD_SIZE_OVERFLOW;
                    return ERR_UPLOAD_SIZE_OVERFLOW;
                }

                if(mFileList.size() <= 0) {
                    return responseCode;
                }

                // When IS_EXPERIENCES is set, nothing is sent and the result is
                // ERR_NOT_AVAILABLE_NETWORKS, just as when no network is available.
                if(CommonUtil.isAvailableNetwork(UploadActivity.this) && !ServiceCommon.IS_EXPERIENCES) {
                    // IS_BLOB picks the transport: a blob container reached through the storage
                    // connection string, or otherwise a multipart POST to UPLOAD_SERVER_URL.
                    if(ServiceCommon.IS_BLOB) {       // Azure blob

                        try
                        {
                            // Retrieve storage account from connection-string.
                            CloudStorageAccount storageAccount =
                                CloudStorageAccount.parse(ServiceCommon.storageConnectionString);

                            // Create the blob client.
                            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();

                            // Retrieve reference to a previously created container.
                            CloudBlobContainer container = blobClient.getContainerReference("filecontainer");

                            // Create the container if it does not exist.
                            container.createIfNotExists();

                            // Create a permissions object.
                            BlobContainerPermissions containerPermissions = new BlobContainerPermissions();

                            // Disable anonymous public access in the permissions object.
                            containerPermissions.setPublicAccess(BlobContainerPublicAccessType.OFF);

                            // Set the permissions on the container.
                            container.uploadPermissions(containerPermissions);

                            FileInputStream in;
                            // For a .wav the file to send is the .zip beside it; any other file is
                            // sent as is. A file with no extension, a missing transfer file or one
                            // that cannot be opened is skipped.
                            for (File file : mFileList) {
                                // 녹음파일 확장자가 wav인 경유 전송파일이 압축파일이므로 zip파일이 존재하는가를 체크한다.
                                String ext = CommonUtil.getFileExt(file.getAbsolutePath());
                                if (null == ext || ext.length() <= 0) {
                                    continue;
                                }
                                File transfile = null;
                                if (ext.equalsIgnoreCase("wav")) {      // 서버전송파일이 압축파일
                                    String filePath = file.getAbsolutePath();
                                    // This is the same replace that getUploadRes() used to name
                                    // the zip, so it finds that file; for x.wav it gives x.zip.
                                    String sentzipPath = filePath.replace(".wav", ".zip");
                                    transfile = new File(sentzipPath);
                                } else {
                                    transfile = file;
                                }
                                if (null == transfile || !transfile.exists()) {
                                    continue;
                                }

                                try {
                                    // 열 수 없는 파일은 건너뛴다.
                                    in = new FileInputStream(transfile);
                                } catch (Exception e) {
                                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                                    e.printStackTrace();
                                    in = null;
                                }
                                if (null == in) {
                                    continue;
                                }
                                String blobName = file.getName();
                                // Names containing none of SA, RA or PU go under the sentense
                                // prefix and the rest under audio, in a folder named by the first
                                // 8 characters. For example, ABCDEFGHSA1.wav becomes
                                // HSSB/srecord/audio/ABCDEFGH/ABCDEFGHSA1.wav. A name shorter than
                                // 8 characters makes substring throw, which the outer catch turns
                                // into ERR_UNKNOWN.
                                if(!blobName.contains("SA") && !blobName.contains("RA") && !blobName.contains("PU")) {
                                    blobName = String.format("%s%s/%s", "HSSB/srecord/sentense/", blobName.substring(0, 8), blobName);
                                } else {
                                    blobName = String.format("%s%s/%s", "HSSB/srecord/audio/", blobName.substring(0, 8), blobName);
                                }

                                // Create or overwrite the blob with contents from a local file.
                                CloudBlockBlob blob = container.getBlockBlobReference(blobName);
                                blob.uploadFromFile(file.getPath());

                                Log.e("devuser01", blob.getUri().toString());
                            }
                            Log.e("devuser01", "HTTP_OK");
                            // This is reached only if the loop finished without an exception; any
                            // exception skips the database updates below.
                            responseCode = HttpURLConnection.HTTP_OK;

                            // 파일업로드 완료후 각항목 relocate.
                            DatabaseUtil dbUtil = DatabaseUtil.getInstance(mContext);
                            // With no database helper, the zips stay and no file is marked
                            // uploaded. The code is still HTTP_OK, though, so onResult() still
                            // moves the files.
                            if(dbUtil != null) {
                                // 파일업로드 성공인 경유(서버수신데이터와는 관계 없음) 업로드경로에 zip로 되었던 파일을 모두 삭제한다.
                                deleteZipFiles();
                                for (File file : mFileList) {
                                    // 녹음파일전송상태를 업뎃한다.
                                    dbUtil.updateRecordFileUpload(file.getName());
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("devuser01", "error: " + e.getMessage());

                            // Error message.
                            ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_UPLOAD, e);
                            // Any failure in this branch, even after some blobs were written,
                            // gives ERR_UNKNOWN, and onResult() then moves no files.
                            responseCode = ERR_UNKNOWN;
                        }

                    } else {      // http

                        HttpURLConnection conn;
                        try {
                            // Server URLs are loaded from the context while STUDY_SERVER_URL is
                            // still empty, before UPLOAD_SERVER_URL is read.
                            if(ServiceCommon.STUDY_SERVER_URL.length() == 0) {
                                ServiceCommon.setServerUrl(mContext);
                            }
                            URL url = new URL(ServiceCommon.UPLOAD_SERVER_URL);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(CONN_TIMEOUT);
                            conn.setReadTimeout(READ_TIMEOUT);
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Connection", "Keep-Alive");
                            // The boundary declared here must match the one writeFormField,
                            // writeFileField and the closing line put into the body.
                            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                            // The connection opens before the body is streamed; getResponseCode()
                            // later waits for the server's reply.
                            conn.connect();

                            FileInputStream in;
                            // The whole multipart body goes through this stream: the optional
                            // login and password fields, one file part per transfer file, then the
                            // closing boundary.
                            DataOutputStream output = new DataOutputStream(conn.getOutputStream());

                            if (mName != null) {
                                writeFormField(output, "login", mName);
                            }
                            if (mPassword != null) {
                                writeFormField(output, "password", mPassword);
                            }

                            for (File file : mFileList) {
                                // 녹음파일 확장자가 wav인 경유 전송파일이 압축파일이므로 zip파일이 존재하는가를 체크한다.
                                String ext = CommonUtil.getFileExt(file.getAbsolutePath());
                                if (null == ext || ext.length() <= 0) {
                                    continue;
                                }
                                File transfile = null;
                                if (ext.equalsIgnoreCase("wav")) {      // 서버전송파일이 압축파일
                                    String filePath = file.getAbsolutePath();
                                    String sentzipPath = filePath.replace(".wav", ".zip");
                                    transfile = new File(sentzipPath);
                                } else {
                                    transfile = file;
                                }
                                if (!transfile.exists()) {
                                    continue;
                                }

                                try {
                                    // 열 수 없는 파일은 건너뛴다.
                                    in = new FileInputStream(transfile);
                                } catch (Exception e) {
                                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                                    e.printStackTrace();
                                    in = null;
                                }
                                if (null == in) {
                                    continue;
                                }

                                // The field name and the filename are both the transfer file's own
                                // name, so a wav recording is sent under its .zip name.
                                writeFileField(output, transfile.getName(), transfile.getName(), "application/octet-stream", in);
                                // writeFileField logs its own errors instead of throwing, so this
                                // close is reached for every file that was opened.
                                in.close();
                            }

                            // This closing delimiter (two dashes, BOUNDARY, two dashes, CRLF) ends
                            // the multipart body, so it must come after the last part.
                            output.writeBytes(PREFIX + BOUNDARY + SUFFIX + CRLF);
                            output.flush();
                            output.close();

                            // Only a 200 reply marks files uploaded and clears the zips. Any other
                            // status is returned unchanged, and the files stay in the upload
                            // folder for a later run.
                            responseCode = conn.getResponseCode();

                            // 파일업로드 완료후 각항목 relocate.
                            if(HttpURLConnection.HTTP_OK == responseCode) {
                                DatabaseUtil dbUtil = DatabaseUtil.getInstance(mContext);
                                if(dbUtil != null) {
                                    // 파일업로드 성공인 경유(서버수신데이터와는 관계 없음) 업로드경로에 zip로 되었던 파일을 모두 삭제한다.
                                    deleteZipFiles();
                                    for (File file : mFileList) {
                                        // 녹음파일전송상태를 업뎃한다.
                                        dbUtil.updateRecordFileUpload(file.getName());
                                    }
                                }
                            }

                        } catch (MalformedURLException e) {
                            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                            Log.e(LOG_TAG, "error: " + e.getMessage());

                            // Error message.
                            ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_UPLOAD, e);
                            // A malformed URL is reported as 400 and any I/O failure, including a
                            // connect or read timeout, as 500, so callers see them in the same
                            // form as server statuses.
                            responseCode = 400;
                        } catch (IOException e) {
                            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                            Log.e(LOG_TAG, "error: " + e.getMessage());

                            // Error message.
                            ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_UPLOAD, e);
                            responseCode = 500;
                        } catch (Exception e) {
                            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                            Log.e(LOG_TAG, "error: " + e.getMessage());

                            // Error message.
                            ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_UPLOAD, e);
                            responseCode = ERR_UNKNOWN;
                        }

                    }   // end of if(ServiceCommon.IS_BLOB)
                } else  {
                    // Reached when there is no network or IS_EXPERIENCES is set.
                    responseCode = ERR_NOT_AVAILABLE_NETWORKS;
                }

                return responseCode;
            }

            // On a 200 result it moves each listed file out of the upload folder. It then empties
            // the list and posts responseCode to mHandler, which finishes the activity.
            protected void onResult(int responseCode) {
                Log.i(LOG_TAG, "end Upload responseCode:" + responseCode);

                if(mFileList != null && mFileList.size() > 0) {
                    // 파일업로드 완료후 각항목 relocate.
                    if(HttpURLConnection.HTTP_OK == responseCode) {
                        // 업로드경로에서 녹음경로로 이동
                        String desPath = null;
                        for(File file : mFileList) {
                            // Names containing SA or RA go under AUDIO_RECORD_PATH and all others
                            // under EXAM_RECORD_PATH, each in a folder named by the first 8
                            // characters of the file name.
                            if(file.getName().contains("SA") || file.getName().contains("RA")) {
                                desPath = String.format("%s%s/%s", ServiceCommon.AUDIO_RECORD_PATH, file.getName().substring(0, 8), file.getName());
                            } else {
                                desPath = String.format("%s%s/%s", ServiceCommon.EXAM_RECORD_PATH, file.getName().substring(0, 8), file.getName());
                            }
                            try {
                                // The source path is EXAM_RECORD_UPLOAD_PATH joined straight to
                                // the name, with no separator added. A failed move is logged and
                                // the loop goes on to the next file.
                                fileMove(new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH + file.getName()), new File(desPath));
                            } catch (Exception e) {
                                CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                                e.printStackTrace();
                            }
                        }
                    }

                    // The list is emptied on every result code. On failures the files stay in the
                    // upload folder for the next run.
                    mFileList.clear();
                    mFileList = null;
                }

                // Posting is the last step, so the activity closes only after all moves are done.
                mHandler.sendMessage(mHandler.obtainMessage(UPLOADTASK_MSG_ID, responseCode, 0));
            }

            //  파일 이동
            protected void fileMove(File srcFile, File dstFile) throws IOException{
                // 디렉터리 만들기

                if(!dstFile.isFile()){
                    // When dstFile is not an existing file, its parent folder is created. mkdir
                    // makes only that one level, so the folder above it must already exist.
                    File path = new File(dstFile.getParent());
                    if(!path.exists()) {path.mkdir();}
                }
                // 이미 dstFile 있으면 삭제
                if(srcFile.exists() && dstFile.exists()){
                    // An existing destination is deleted so renameTo can take its place. The path
                    // comparison keeps the source from being deleted when both name the same file.
                    if(!srcFile.getAbsolutePath().equals(dstFile.getAbsolutePath())){
                        dstFile.delete();
                    }
                }

                // 이동
                if(!srcFile.renameTo(dstFile)){
                    // 이동 실패: 복사 후 원본 삭제
                    try{
                        // renameTo can fail, for example across file systems, so the code copies
                        // and then deletes the source instead. If the copy throws, it is only
                        // logged and the source is kept.
                        copy(srcFile, dstFile);
                        if(srcFile.exists()){srcFile.delete();}
                    }
                    catch(Exception e){
                        CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                        e.printStackTrace();
                    }
                }
            }
            //  파일 복사
            protected void copy(File srcFile, File dstFile)  throws IOException{
                // The source is opened first, so a missing source throws FileNotFoundException to
                // fileMove before the destination is touched.
                FileInputStream inputStream=new FileInputStream(srcFile);

                if(!dstFile.isFile()){
                    File path = new File(dstFile.getParent());
                    if(!path.exists()) {path.mkdir();}
                    try {
                        // A createNewFile failure is only logged; the FileOutputStream below then
                        // creates the file or fails by itself.
                        dstFile.createNewFile();
                    } catch (Exception e) {
                        CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                        e.printStackTrace();
                    }
                }
                FileOutputStream outputStream=new FileOutputStream(dstFile);

                FileChannel fcin = inputStream.getChannel();
                FileChannel fcout = outputStream.getChannel();

                long size = fcin.size();
                // Copies the whole source, size bytes from offset 0, from one channel to the
                // other.
                fcin.transferTo(0, size, fcout);

                fcout.close();
                fcin.close();
                outputStream.close();
                inputStream.close();
            }

            // Stores the credentials that the HTTP branch writes as login and password form
            // fields.
            public void setAccount(String name, String password) {
                mName = name;
                mPassword = password;
            }

            // Writes one text part: the boundary line, a Content-Disposition header, a blank line,
            // then the value and CRLF. Write errors are logged, not thrown, so the caller goes on
            // writing the rest of the body.
            private void writeFormField(DataOutputStream output,
                                        String fieldName, String fieldValue) {
                try {
                    output.writeBytes(PREFIX + BOUNDARY + CRLF);
                    output.writeBytes("Content-Disposition: form-data; name=\""
                            + fieldName + "\"" + CRLF);
                    // The leading CRLF adds the blank line that separates the part's headers from
                    // its value.
                    output.writeBytes(CRLF + fieldValue + CRLF);
                } catch (Exception e) {
                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                    Log.e(LOG_TAG, "Uploader.writeFormField: " + e.getMessage());
                }
            }

            // Writes one file part: the boundary, a disposition with filename, the content type
            // and a blank line, then the stream's bytes and a trailing CRLF. Errors are logged and
            // swallowed, so later parts are still written.
            private void writeFileField(DataOutputStream output,
                                        String fieldName, String fieldValue, String type,
                                        FileInputStream is) {
                try {
                    output.writeBytes(PREFIX + BOUNDARY + CRLF);
                    output.writeBytes("Content-Disposition: form-data; name=\""
                            + fieldName + "\"; filename=\""
                            + fieldValue + "\"" + CRLF);
                    output.writeBytes("Content-Type: " + type + CRLF + CRLF);

                    // Each read takes min(available, 1024) bytes. For example, 2500 bytes come as
                    // 1024, 1024 and 452; then available() is 0, a zero-length read returns 0, and
                    // the loop ends. An empty file gives a zero-length buffer, so only the headers
                    // and CRLF are written.
                    int bufferLength = Math.min(is.available(), 1024);
                    byte[] buffer = new byte[bufferLength];
                    int inputLength = is.read(buffer, 0, bufferLength);
                    while (inputLength > 0) {
                        output.write(buffer, 0, inputLength);
                        bufferLength = Math.min(is.available(), 1024);
                        inputLength = is.read(buffer, 0, bufferLength);
                    }
                    output.writeBytes(CRLF);
                } catch (Exception e) {
                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                    Log.e(LOG_TAG, "Uploader.writeFormField: got: " + e.getMessage());
                }
            }

            // Zips sourceFile into a new file at zipSharpPath with best compression. Returns true
            // once finish() succeeds, or false if the source is missing or any step throws.
            public boolean makeZip(String abfSharpPath, String zipSharpPath) {
                File sourceFile = new File(abfSharpPath);
                // A path that is neither a file nor a directory does not exist, so no zip is
                // created.
                if (!sourceFile.isFile() && !sourceFile.isDirectory()) {
                    return false;
                }

                OutputStream fos = null;
                BufferedOutputStream bos = null;
                ZipOutputStream zos = null;

                try {
                    fos = new FileOutputStream(zipSharpPath);
                    bos = new BufferedOutputStream(fos);
                    zos = new ZipOutputStream(bos);
                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    zipEntry(sourceFile, abfSharpPath, zos);
                    // finish() writes the zip's central directory; without it the archive would
                    // not be readable.
                    zos.finish();
                    return true;
                } catch (Exception e) {
                    CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        // Closing zos also closes bos and fos underneath it, so the later close
                        // calls act on streams already closed.
                        if (null != zos) {
                            zos.close();
                        }
                        if (null != bos) {
                            bos.close();
                        }
                        if (null != fos) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                        e.printStackTrace();
                    }
                }
            }

            /**
             * 파일 또는 디렉토리를 ZIP으로 만듬<br>
             * 재귀 함수로 구현(Directory 하위 파일을 가져오기 위함)
             *
             * @param sourceFile  - 압축 시킬 파일 또는 디렉토리
             * @param sourcePath  - 압축 시킬 파일 경로(엔트리 이름의 기준)
             * @param zos     - 압축하는 스트림
             * @throws Exception - 예외
             */
            private void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws Exception {
                // sourceFile 디렉토리 일경우 재귀함수 호출
                if (sourceFile.isDirectory()) {
                    // A directory named .metadata, in any letter case, is skipped along with
                    // everything inside it.
                    if (sourceFile.getName().equalsIgnoreCase(".metadata")) {
                        return;
                    }
                    File[] fileArray = sourceFile.listFiles();
                    for (int i = 0; i < fileArray.length; i++) {
                        zipEntry(fileArray[i], sourcePath, zos);
                    }
                } else {
                    BufferedInputStream bis = null;
                    try {
                        // The entry name is sourcePath without the file's parent path and
                        // separator. For a single file /a/b/x.wav, the parent /a/b has length 4,
                        // so substring(5) gives x.wav.
                        String sFilePath = sourcePath.substring((sourceFile.getParent().length() + 1));

                        bis = new BufferedInputStream(new FileInputStream(sourceFile));
                        ZipEntry zentry = new ZipEntry(sFilePath);
                        // The entry keeps the file's own modification time instead of the time the
                        // zip was made.
                        zentry.setTime(sourceFile.lastModified());
                        // 만들어지는 zip파일에 들어가는 형태 즉 zip폴더에서 보여지는 형태
                        zos.putNextEntry(zentry);

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int cnt = 0;
                        // Copies in BUFFER_SIZE chunks until read returns -1 at end of file.
                        while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            // zos에 write 하면 zip파일에 생성됨
                            zos.write(buffer, 0, cnt);
                        }
                        // closeEntry must come before the next putNextEntry, or before finish() in
                        // makeZip.
                        zos.closeEntry();
                    } finally {
                        if(null != bis) {
                            bis.close();
                        }
                    }
                }
            }

            /**
             * 업로드경로에 있는 파일에 대한 정보를 얻어온다(업로드파일 있을 시).
             * @return 업로드할 파일 목록
             */
            public ArrayList<File> getUploadRes() {
                long storageSize;
                long totalUploadSize = 0;
                ArrayList<File> fileList = new ArrayList<File>();

                // If the storage state check fails, an empty list comes back without setting
                // either flag, so processing() reports ERR_EMPTY_LIST.
                if(StorageUtil.getStorageState(1)) {
                    // This free space is compared with each single file's size, not with the
                    // running total.
                    storageSize = StorageUtil.getStorageFreeSpace(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
                }
                else {
                    return fileList;
                }
                File dir = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
                if(dir.exists()) {
                    File[] files = dir.listFiles();
                    if(files != null) {
                        for(File file : files) {
                            if(storageSize < file.length()) {
                                // 대기상태에 있는 파일크기가 업로드경로의 잔여용량보다 클 경우(서버전송크기가 녹음파일보다 작기 때문에
                                // 이렇게 라도 일단 체크한다) 꽉찬것이라 판단한다.
                                mNotEnoughSpace = true;
                                // Files collected before the oversized one are dropped, so nothing
                                // is uploaded.
                                fileList.clear();
                                return fileList;
                            }

                            // zip파일은 스킵한다.
                            if(validExtention(file)) {
                                String ext = CommonUtil.getFileExt(file.getAbsolutePath());
                                if (null == ext || ext.length() <= 0) {
                                    continue;
                                }
                                if (ext.equalsIgnoreCase("wav")) {
                                    // replaceAll treats .wav as a regex in which the dot matches
                                    // any character; for x.wav it gives x.mp3.
                                    String mp3Path = file.getAbsolutePath().replaceAll(".wav", ".mp3");
                                    File mp3File = new File(mp3Path);
                                    // A wav with an mp3 beside it is not uploaded; it is moved
                                    // straight from the upload folder to its record path.
                                    if (mp3File.exists()) {
                                        // 업로드경로에서 녹음경로로 이동
                                        String desPath = null;
                                        String fileName = file.getName();
                                        if(fileName.contains("SA") || fileName.contains("RA")) {
                                            desPath = String.format("%s%s/%s", ServiceCommon.AUDIO_RECORD_PATH, fileName.substring(0, 8), fileName);
                                        } else {
                                            desPath = String.format("%s%s/%s", ServiceCommon.EXAM_RECORD_PATH, fileName.substring(0, 8), fileName);
                                        }
                                        try {
                                            // 예시: 업로드경로 -> wav 다운로드 경로 -> wav
                                            fileMove(new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH + file.getName()), new File(desPath));
                                        } catch (Exception e) {
                                            CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                                            e.printStackTrace();
                                        }
                                    } else {    // 서버전송을 위하여 wav를 zip로 압축을 한다.
                                        String zipPath = file.getAbsolutePath().replace(".wav", ".zip");
                                        // The return value of makeZip is not used; success is
                                        // judged by the zip existing below with a non-zero length.
                                        makeZip(file.getAbsolutePath(), zipPath);
                                        // 압축파일여부를 체크한다.
                                        File zipFile = new File(zipPath);
                                        if (zipFile.exists()) {
                                            // 상기 압축된파일의 크기를 체크한다.
                                            long len = zipFile.length();
                                            // Only the zip's size counts toward the limit, but the
                                            // wav itself goes into the list; both senders later
                                            // map it back to the zip.
                                            if (0 < len) {
                                                // 자료용량 총리용계산(서버송신량을 확정하는 기초),
                                                totalUploadSize += len;
                                                // 서버송신자료량 총량한계 - 50Mバイト미만이면
                                                if (UPLOAD_LIMIT_SIZE < totalUploadSize) {
                                                    mExceedUploadSize = true;
                                                    fileList.clear();
                                                    return fileList;
                                                }
                                                fileList.add(file);
                                            }
                                        }
                                    }
                                } else {
                                    // Other files that pass validExtention, such as mp3, count
                                    // with their own size and are sent as they are.
                                    long len = file.length();
                                    if(0 < len) {
                                        totalUploadSize += len;

                                        // 자료용량 총리용계산 - 50Mバイト미만이면
                                        if(UPLOAD_LIMIT_SIZE < totalUploadSize) {
                                            mExceedUploadSize = true;
                                            fileList.clear();
                                            return fileList;
                                        }

                                        fileList.add(file);
                                    }   // end of if(0 < len)
                                }   // end of if (ext.equalsIgnoreCase("wav"))
                            }   // end of if(validExtention(file))
                        }   // end of for(File file : files)
                    } // end of if(files != null)
                } // end of if(dir.exists())
                return fileList;
            }


            /**
             * 업로드 대상 녹음파일(wav, mp3)인지 검사한다.
             * @param file 검사파일
             * @return 크기가 있는 wav/mp3 파일이면 true 아니면  false
             */
            public boolean validExtention(File file) {
                String filename = file.getName();
                // Directories and other non-regular entries are rejected first.
                if(!file.isFile()) {
                    return false;
                }
                if(0 >= file.length()) {
                    return false;
                }
                // The check uses contains on the lowercased name, so .WAV or .Mp3 pass in any
                // letter case, as does any name with .wav or .mp3 anywhere in it.
                if(!(filename.toLowerCase().contains(".wav") || filename.toLowerCase().contains(".mp3"))) {
                    return false;
                }
                return true;
            }

            /**
             * 업로드경로에 .zip파일이 존재유무에 따라 삭제한다.
             */
            public void deleteZipFiles() {
                // Runs before the list is built, on both early error returns, and after a
                // successful upload once a database helper is found.
                File dir = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if(files != null) {
                        for (File file : files) {
                            // Any entry whose name contains .zip anywhere is deleted, not only
                            // names that end in it.
                            if (file.getName().contains(".zip")) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }.start();
    }
}
