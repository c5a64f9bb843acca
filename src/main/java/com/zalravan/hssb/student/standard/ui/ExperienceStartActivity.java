/*
 * Puts the app into trial mode, brings the local trial database up to date from a server path,
 * then lists the trial packages in a horizontal list. onCreate sets the shared ServiceCommon
 * flags, shows a loading dialog and starts a background download thread. That thread reports
 * through mHandler with 9999 (database ready) or 9998 (update failed), and only 9999 leads to
 * initStudy, which reopens the DatabaseUtil singleton and reads the package list. Tapping a
 * package card stores its program index in ServiceCommon and opens NewHomeActivity; the toolbar
 * back button and system back both reset the flags and return to LoginActivity.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.ui.adapter.ExpStudyListAdapter;
import com.zalravan.hssb.student.standard.ui.adapter.ExpStudyStartAdapter;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.data.ExpStudyListItem;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ExperienceStartActivity extends BaseActivity implements ExpStudyStartAdapter.ItemClickListener{
    private final static String TAG = "[ExpStartActivity]";
    /**
     * Filled by initStudy from the database's trial URL once the list is loaded.
     */
    private String _URL = "";
    private TextView mTitle = null;
    /**
     * Re-entry guard for onItemClick; it is set and cleared within the same call.
     */
    private boolean isStart = false;
    private RecyclerView recyclerView;
    private ArrayList<ExpStudyListItem> list = null;
    private ExpStudyListAdapter adapter = null;
    private DatabaseUtil mDatabaseUtil = null;
    private LoadingDialog mProgressDialog = null;
    private String mExpDBVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_exprerience);
        // These shared values are read elsewhere while trial mode is on; closeExperience resets
        // IS_EXP and the program index but leaves CUSTOMER_NAME as set here.
        ServiceCommon.IS_EXP = true;
        ServiceCommon.CUSTOMER_NAME = "체험회원";
        initLayout();
        // The enabled callback takes system back presses, so back always goes through
        // closeExperience rather than simply finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeExperience();
            }
        });
        // The dialog is dismissed only when mHandler receives 9999 or 9998 from the update thread.
        showLoading();
        updateExpDB();
    }

    private void initLayout() {
        mTitle = findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.exp_start_title_text);
        findViewById(R.id.toolbar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                closeExperience();
            }
        });
    }

    private void showLoading() {
        mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_updating);
    }

    /**
     * Clearing the reference after dismissing makes repeated calls from both handler cases
     * harmless.
     */
    private void hideLoading() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void closeExperience() {
        // Closing the singleton drops the trial database connection before the login screen opens
        // its own.
        DatabaseUtil.closeInstance();
        ServiceCommon.IS_EXP = false;
        ServiceCommon.EXP_PROGRAM_INDEX = -1;
        startActivity(new Intent(ExperienceStartActivity.this, LoginActivity.class));
        finish();
    }


    @Override
    public void onItemClick(View view, int position) {
        if (view.getId() == R.id.exp_package_card) {
            // Returns early whenever the base class's singleProcessChecker reports true.
            if (singleProcessChecker()) return;
            if(isStart) {
                Log.e("TAG", "start");
                return;
            }
            isStart = true;
            // position indexes the same list instance handed to the adapter in initStudy, so the
            // two stay aligned.
            ServiceCommon.EXP_PROGRAM_INDEX = list.get(position).getProgram_index();
            startActivity(new Intent(mContext, NewHomeActivity.class));
            isStart = false;
        } else {
            Log.e("exp another","false!");
        }
    }

    /**
     * Created on the main thread with the no-argument constructor, this Handler runs on that
     * thread's looper, so initStudy can touch views even though the messages come from the update
     * thread.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            // A null mContext from the base class means the screen is gone, so late messages are
            // dropped.
            if(mContext == null) return;

            Log.e(TAG, "handleMessage what : " + msg.what);
            switch(msg.what) {

                case 9999: // DB updated
                    hideLoading();
                    initStudy();
                    break;
                case 9998: // DB update failed
                    hideLoading();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Added only when two or fewer packages exist; it pads the first item's left and the last
     * item's right so the cards sit near the middle of the screen.
     */
    public class OffsetItemDecoration extends RecyclerView.ItemDecoration {
        private Context ctx;
        private ArrayList<ExpStudyListItem> list;
        private int mLeftX = 0;
        private boolean mHasCutout = false;

        public OffsetItemDecoration(Context context, ArrayList<ExpStudyListItem> list) {
            this.ctx = context;
            this.list = list;
        }



        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Reads the fixed width of the first package card found in the list; it relies on that
            // card using LinearLayout.LayoutParams with an explicit width.
            int packageCardWidth = ((LinearLayout.LayoutParams) (parent.findViewById(R.id.exp_package_card).getLayoutParams())).width;
            // Example: screen width 2000 and card width 540 give 1000 - 540 - 30 = 430 pixels of
            // padding. getScreenWidth runs here first, which is what sets mHasCutout for the check
            // below.
            int screenOffset = (int) (getScreenWidth() / 2.0f) -packageCardWidth - packageCardWidth/18;

            if(CommonUtil.hasSoftKeys(mContext)) {
                if(!mHasCutout) {
                    // Half the soft-key width is added only when no display cutout was found,
                    // because cutout insets were already subtracted from the width.
                    screenOffset += (CommonUtil.getSoftKeyWidth(mContext) / 2);
                }
            }

            mLeftX = screenOffset;

            // Items between the first and last get no offset; with a single item, position 0
            // matches the first branch, so only the left padding is applied.
            int itemPosition = parent.getChildLayoutPosition(view);
            Log.i("", "offset pos => " + itemPosition);
            if(itemPosition == 0 ) { //처음
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin=0;
                setupOutRect(outRect, screenOffset, true);
            }
            else if(itemPosition == state.getItemCount() - 1) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin=0;
                setupOutRect(outRect, screenOffset, false);
            }

        }

        /**
         * leftTF true writes the left edge, false the right edge; the other edges keep the values
         * set by the superclass.
         */
        private void setupOutRect(Rect outRect, int offset, boolean leftTF) {
            if(!leftTF) {
                outRect.right = offset;
            } else {
                outRect.left = offset;
            }
        }

        /**
         * Returns the window width minus left and right cutout safe insets, using window metrics
         * on API 30 and later and root insets on API 28 and 29.
         */
        private int getScreenWidth() {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                DisplayCutout cutout = windowMetrics.getWindowInsets().getDisplayCutout();
                int cutoutWidth = 0;
                if(cutout != null) {
                    cutoutWidth += cutout.getSafeInsetLeft() + cutout.getSafeInsetRight();
                    mHasCutout = true;
                }
                int width = windowMetrics.getBounds().width();
                return width - cutoutWidth;
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();

                // Root insets can be null before the decor view is attached; the full display
                // width is used then.
                if (windowInsets != null) {
                    DisplayCutout cutout = windowInsets.getDisplayCutout();

                    int resWidth = getResources().getDisplayMetrics().widthPixels;
                    int cutoutWidth = 0;
                    if(cutout != null) {
                        cutoutWidth += cutout.getSafeInsetLeft() + cutout.getSafeInsetRight();
                        mHasCutout = true;
                    }
                    return resWidth-cutoutWidth;
                } else {
                    return getResources().getDisplayMetrics().widthPixels;
                }
            } else {
                return getResources().getDisplayMetrics().widthPixels;

            }
        }



    }

    public void initStudy() { // 체험관 학습
        // Closing first forces getInstance to open a fresh connection on the file the update
        // thread may just have replaced.
        DatabaseUtil.closeInstance();
        mDatabaseUtil = DatabaseUtil.getInstance(this);
        recyclerView = findViewById(R.id.exp_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        list = mDatabaseUtil.selectExpPackageInfo();

        adapter = new ExpStudyListAdapter(this, list);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
        LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)recyclerView.getLayoutParams();
        // More than two packages are centred horizontally only; with fewer, the list is fully
        // centred and also gets the offset decoration.
        if(list.size()>2){
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }else{
            params.gravity = Gravity.CENTER;
            recyclerView.addItemDecoration(new OffsetItemDecoration(ExperienceStartActivity.this, list));
            Log.e("TAG", "CENTER");
        }
        // The params object is the list's own, so setting it again makes the gravity change take
        // effect.
        findViewById(R.id.exp_list_recyclerview).setLayoutParams(params);
        _URL = mDatabaseUtil.selectTrialURL();
    }

    /**
     * 체험관 Local DB Update 진행
     * 성공 / 실패 시 Handler msg로 알려줌
     */
    private void updateExpDB() {
        // Network and file work run off the main thread; each outcome reports back only through
        // mHandler.
        Thread updateThread = new Thread("DBUpdate") {
            @Override
            public void run() {
                FileOutputStream outStream = null;
                InputStream inStream = null;
                HttpURLConnection conn = null;
                try {
                    // URL 설정.
                    URL mUrl = new URL(ServiceCommon.EXP_DB_SERVER_PATH);
                    //접속
                    conn = (HttpURLConnection) mUrl.openConnection();

                    conn.setDoOutput(false);
                    conn.connect();

                    // Returns -1 when the server sends no length, which never equals a local size,
                    // so a download then always follows.
                    int serverFileSize = conn.getContentLength();
                    int localFileSize = 0;
                    String localFilePath = ServiceCommon.EXP_DB_DIR_PATH;
                    File expDB_Dir = new File(localFilePath);
                    if(!expDB_Dir.exists()){
                        expDB_Dir.mkdirs();
                    }
                    File expDB = new File(expDB_Dir, "study_exp.db");
                    if(expDB.exists()) {
                        // A missing file leaves localFileSize at 0, so any non-empty server file
                        // is downloaded.
                        localFileSize = (int) expDB.length();
                    }

                    // Only the sizes are compared: a changed server file of the same length is
                    // treated as current.
                    if (serverFileSize == localFileSize) {
                        Log.e(TAG, "DB Update Pass");
                        mHandler.sendEmptyMessage(9999);
                    } else {
                        int responseCode = conn.getResponseCode();

                        Log.e(TAG, "DBUpdateThread responseCode => " + responseCode);
                        if (HttpURLConnection.HTTP_OK == responseCode) {
                            // Opening the stream truncates the existing local file before the
                            // download writes into it.
                            outStream = new FileOutputStream(expDB);
                            inStream = conn.getInputStream();

                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;
                            while ((bufferLength = inStream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, bufferLength);

                            }
                            mHandler.sendEmptyMessage(9999);
                            Log.e(TAG, "DB Update SUCCESS!!");
                        } else {
                            mHandler.sendEmptyMessage(9998);
                            Log.e(TAG, "DB Update FAIL");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a bad URL, I/O error or unreachable server, is
                    // reported as 9998, so the loading dialog closes without the list being
                    // loaded.
                    mHandler.sendEmptyMessage(9998);
                    Log.e(TAG, "DB Update Exception !");
                    e.printStackTrace();
                } finally {
                    // Streams are closed one after the other, so an exception from the first close
                    // skips the second; the connection is disconnected either way.
                    try {
                        if (outStream != null)
                            outStream.close();
                        if (inStream != null)
                            inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null)
                        conn.disconnect();
                }
            }
        };
        updateThread.start();
    }
}
