/*
 * Lets a learner pick a unit of a studied book from an expandable list, with books as groups and
 * units as children, and start review study of it. A tap or a Bluetooth key press runs checkPlay,
 * which sends the unit to a download through the bound DownloadService, to a .yda-to-.ogg
 * conversion, or to a start prompt. Download events come back through mDownloadReceiver and
 * handler messages through mHandler, and both lead back to that prompt. Confirming the prompt
 * fills the shared StudyData singleton, unpacks popup content and opens
 * SmartStudyTitlePaperActivity. reviewBook, reviewUnit, selectGroupPos and selectChilePos hold the
 * current unit and must be set before conversion, download or result recording runs.
 */
package com.zalravan.hssb.student.standard.settingreview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.service.AgentEvent;
import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.service.DownloadServiceAgent;
import com.zalravan.hssb.student.standard.settingreview.adapter.ReviewAudioExpandableAdapter;
import com.zalravan.hssb.student.standard.settingreview.layout.CustomReviewStudyPlayer;
import com.zalravan.hssb.student.standard.ui.SmartStudyTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.YdaConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Acts as the list's child-click and group-expand listener and as the dismiss listener for every
 * MessageBox it opens, so all dialog outcomes arrive in onDialogDismiss keyed by the id set on the
 * box.
 */
public class ReviewAudioStudyActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, BaseDialog.OnDialogDismissListener, ExpandableListView.OnGroupExpandListener
{
    /**
     * Sent through mHandler once study data and popup files are ready; handleMessage then opens
     * the study screen.
     */
    private static final int STUDY_START = 0x64;
    
    private static final String TAG = "wusi12";
    
    /**
     * Dialog ids passed to MessageBox.setId and compared against the tag in onDialogDismiss; each
     * must stay distinct.
     */
    private int MSGBOX_ID_AUDIO_FINISH = 0;
    private int MSGBOX_ID_ACTIVITY_FINISH = 1;
    private int MSGBOX_ID_PLAY_FINISH = 2;
    private int MSGBOX_ID_BOOK_SELECT = 3;
    
    
    /**
     * Percent of the audio duration granted as review time, applied in insertReviewStudyResult
     * through getTimePercent.
     */
    private final int PERCENT_LONG = 1000;
    private final int PERCENT_DEFAULT = 120;
    
    /* View */
    private ExpandableListView reviewListView;
    private ReviewAudioExpandableAdapter reviewListAdapter;
    private CustomReviewStudyPlayer mReviewPlayer;
    
    private LinearLayout layoutListData;
    private LinearLayout layoutListNoData;
    
    private TextView txtSeriesName;
    private TextView txtSeriesUnitName;
    
    
    /**
     * Groups of the list; each entry's mUnitList is sorted by unit number in onCreate before the
     * adapter sees it.
     */
    private ArrayList<DatabaseData.ReviewStudyAudio> reviewBookList;
    
    /* database */
    private DatabaseUtil mDatabaseUtil = null;
    
    private DownloadServiceAgent mServiceAgent = null;
    
    /* Audio */
    private YdaConverter mYdaConvert = null;
    
    
    /**
     * The unit currently chosen for conversion, download, study or result recording; stays null
     * until a unit is picked.
     */
    private DatabaseData.ReviewStudyAudio reviewBook = null;
    private DatabaseData.ReviewStudyAudioUnit reviewUnit = null;
    
    /**
     * Positions of the chosen unit in reviewBookList, -1 while nothing is chosen; selectAudioPlay
     * reads them, so they must be set first.
     */
    private int selectChilePos = -1;
    private int selectGroupPos = -1;
    
    /**
     * Holds the dialog from the last showLoading call; the receiver treats a showing dialog as the
     * sign that this screen is waiting for a download.
     */
    private LoadingDialog mProgressDialog = null;
    
    /**
     * Set by the first DOWNLOAD_COMPLETE that finds a chosen unit.
     */
    private boolean mExtraDownload = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_audio_study_select);
        overridePendingTransition(0, 0);
        
        // Clears the studying flag so that this selection screen is not treated as an active study
        // session.
        Preferences.setStudying(mContext, false);
        
        setTitlebarText(getString(R.string.string_settings_review_study_audio));
        showTitlebarCloseMenu();
        setBackKeyDoublePress(false);
        setPreferencesCallback();
        
        findViewById(R.id.setting_play_close).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // txt 셋팅
        TextView textView = (TextView) findViewById(R.id.review_txt_info);
        textView.setText(R.string.string_settings_review_study_audio_info);
        textView = (TextView) findViewById(R.id.list_no_data_txt);
        textView.setText("스마트 학습 음원이");
        
        reviewListView = (ExpandableListView) findViewById(R.id.review_audio_cdn_listview);
        reviewListView.setOnChildClickListener(this);
        // Removing the indicator and divider leaves the adapter's own rows to draw group state.
        reviewListView.setGroupIndicator(null);
        reviewListView.setDivider(null);
        reviewListView.setOnGroupExpandListener(this);
        
        mReviewPlayer = (CustomReviewStudyPlayer) findViewById(R.id.review_audio_player);
        
        layoutListData = (LinearLayout) findViewById(R.id.list_data);
        layoutListNoData = (LinearLayout) findViewById(R.id.list_no_data);
        
        txtSeriesName = (TextView) findViewById(R.id.review_txt_series_name);
        txtSeriesName.setAlpha(0.4f);
        findViewById(R.id.review_txt_info).setAlpha(0.4f);
        
        // 시리즈 가져오고 보존교재명 가져와야함.
        mDatabaseUtil = DatabaseUtil.getInstance(this);
        reviewBookList = mDatabaseUtil.selectReviewStudyBookList(Preferences.getCustomerNo(this));
        // An empty list shows the no-data layout and skips the adapter, so later code that touches
        // reviewListAdapter must only run when at least one book exists.
        if (reviewBookList.size() > 0)
        {
            layoutListData.setVisibility(View.VISIBLE);
            layoutListNoData.setVisibility(View.INVISIBLE);
            
            for (int i = 0; i < reviewBookList.size(); i++)
            {
                // Sorts units ascending by mStudyUnitNo; for units 3, 1, 2 the list becomes 1, 2,
                // 3, and equal numbers keep a 0 result.
                Collections.sort(reviewBookList.get(i).mUnitList, new Comparator<DatabaseData.ReviewStudyAudioUnit>()
                {
                    @Override
                    public int compare(DatabaseData.ReviewStudyAudioUnit a, DatabaseData.ReviewStudyAudioUnit b)
                    {
                        int num_a = a.mStudyUnitNo;
                        int num_b = b.mStudyUnitNo;
                        
                        if (num_a > num_b)
                        {
                            return 1;
                        }
                        else if (num_a == num_b)
                        {
                            return 0;
                        }
                        else
                        {
                            return -1;
                        }
                    }
                });
            }
            
            reviewListAdapter = new ReviewAudioExpandableAdapter(this, reviewBookList);
            reviewListView.setAdapter(reviewListAdapter);
            
            // Opens the first book on entry; with the collapse logic in onGroupExpand this usually
            // leaves only that group open.
            reviewListView.expandGroup(0);
            
            // Only looked up when data exists, so it stays null on the no-data path.
            txtSeriesUnitName = (TextView) findViewById(R.id.review_txt_book_no_unit_code);
            
            // Bluetooth navigation starts from the first group header when Bluetooth is on or the
            // device check passes.
            if (CommonUtil.isBluetoothEnabled(this) || CommonUtil.isYS25Device())
            {
                selectBlueToothFirstItem();
            }
        }
        else
        {
            layoutListData.setVisibility(View.INVISIBLE);
            layoutListNoData.setVisibility(View.VISIBLE);
        }
        
        
        // 다운로드 리시버 등록
        if (mServiceAgent == null)
        {
            // mServiceAgent is still null here, so the bind always runs; the agent arrives later
            // in onServiceConnected.
            bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        
        // From Android 14 on, a receiver registered at runtime must declare whether it is
        // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"));
        }
        // Leaves a Crashlytics breadcrumb so crash reports show this screen was entered.
        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_ReviewAudioStudyActivity));
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mReviewPlayer != null)
        {
            mReviewPlayer.onDestroy();
        }
        
        // Matches the registration made in onCreate on both branches.
        unregisterReceiver(mDownloadReceiver);
        // Unbinds only after onServiceConnected has delivered an agent; a connection that never
        // reached it is not unbound here.
        if (mServiceAgent != null)
        {
            unbindService(serviceConnection);
            mServiceAgent = null;
        }
        
        // Passing 0 and 0 turns off the exit animation, as onCreate does for entry.
        overridePendingTransition(0, 0);
    }
    
    /**
     * Builds the local base path of the chosen unit, appends .yda and hands that single file with
     * mHandler to a YdaConverter; checkPlay looks for the converted file under the same base path.
     */
    private void convertYdaToOgg()
    {
        if (reviewBook == null)
        {
            return;
        }
        
        // CONTENT_LOCAL_FILE_PREFIX takes series, book and unit twice, so the same three values
        // fill both halves of the path.
        String url = String.format(ContentsUtil.CONTENT_LOCAL_FILE_PREFIX, reviewBook.mSeriesNo, reviewBook.mBookNo, reviewUnit.mStudyUnitNo,
                reviewBook.mSeriesNo, reviewBook.mBookNo, reviewUnit.mStudyUnitNo);
        
        ArrayList<String> filePathList = new ArrayList<>();
        filePathList.add(url + ".yda");
        
        mYdaConvert = new YdaConverter(mHandler, filePathList.toArray(new String[0]));
        mYdaConvert.start();
    }
    
    /**
     * Looks the unit up again from the stored positions and asks the learner to confirm; the study
     * only starts from onDialogDismiss with MSGBOX_ID_BOOK_SELECT.
     */
    private void selectAudioPlay()
    {
        reviewBook = reviewBookList.get(selectGroupPos);
        reviewUnit = reviewBook.mUnitList.get(selectChilePos);
        /* 팝업생성 */
        showBookSelectDialog(reviewBook.mSeriesName + " " + reviewUnit.mRealBookNo + "권" + " - " + reviewUnit.mStudyUnitCode);
    }
    
    /**
     * Fills the StudyData singleton for reviewBook and reviewUnit, which must both be set; clear()
     * first so no value from an earlier study is kept.
     */
    public void makeStudyData()
    {
        showLoading();
        StudyData.clear();
        
        // Marks the coming study as a review; the title-bar close in onClick resets it.
        ServiceCommon.IS_REVIEW = true;
        
        StudyData studyData = StudyData.getInstance();
        
        int customerNo = Preferences.getCustomerNo(mContext);
        
        DatabaseData.StudyOption studyOption = mDatabaseUtil.selectStudyOption(customerNo);
        studyData.mIsAutoArtt = studyOption.mIsAutoArtt;
        studyData.mIsCaption = studyOption.mIsCaption;
        studyData.mIsStudyGuide = studyOption.mIsStudyGuide;
        // Fast rewind and the practice count below are fixed for review and do not follow the
        // stored option.
        studyData.mIsFastRewind = true;
        studyData.mIsDictation = studyOption.mIsDictation;
        studyData.mRTagRepeatCnt = studyOption.mRepeatCnt;
        studyData.mIsAudioRecordUpload = studyOption.isRecordUpload;
        studyData.mIsParagraph = studyOption.isParagraph;
        studyData.mIsVIPSkip = studyOption.isVIPSkip;
        studyData.mIsWpTimeLimit = studyOption.isWPTimeLimit;
        
        studyData.mCustomerNo = customerNo;            // 회원번호
        studyData.mProductNo = reviewBook.mProductNo;
        studyData.mStudyUnitCode = reviewUnit.mStudyUnitCode;
        studyData.mStudyUnitNo = reviewUnit.mStudyUnitNo;
        
        studyData.mReStudyCnt = reviewBook.mRestudyCnt;
        
        studyData.mProductName = String.format("%s %d권 - %s", reviewBook.mSeriesName, reviewBook.mRealBookNo, reviewUnit.mStudyUnitCode);
        studyData.mRealBookNo = reviewBook.mRealBookNo;
        
        studyData.mSeriesNo = reviewBook.mSeriesNo;
        studyData.mSeriesName = reviewBook.mSeriesName;
        studyData.mBookNo = reviewBook.mBookNo;
        
        studyData.mPracticeCnt = 5;
        
        studyData.mIsAudioExist = true;
        // 포본여부
        studyData.mIsZipExist = reviewUnit.mIsCdnZip;
        // Pop-quiz skipping is looked up per product and unit code rather than taken from the
        // study options.
        studyData.mPopquizSkip = mDatabaseUtil.selectPopquizSkip(studyData.mProductNo, studyData.mStudyUnitCode);
        
        // 유닛 코드에 R이 포함된 경우 스크립트 자동 활성화
        if (studyData.mStudyUnitCode.contains("R"))
        {
            studyData.mIsCaption = true;
        }
        
        // One video path per V tag index, starting at 1; a count of 3 adds indexes 1, 2 and 3, and
        // 0 adds none.
        int vtag = ContentsUtil.getVTag(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        for (int i = 1; i <= vtag; i++)
        {
            studyData.mVideoFile.add(ContentsUtil.getVideoFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i));
        }
        
        // p smil, 앱페이지/세션 셋팅
        studyData.mPageInfo = mDatabaseUtil.selectPageInfo(reviewBook.mSeriesNo, reviewBook.mRealBookNo, reviewUnit.mStudyUnitNo);
        
        CommonUtil.makeDirs(ServiceCommon.AUDIO_RECORD_PATH);
        CommonUtil.makeDirs(ServiceCommon.EXAM_RECORD_PATH);
        CommonUtil.makeDirs(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
        
        // Runs last so every field above is set before the path task reads the singleton.
        setStudySoundFilePath();
    }
    
    /**
     * mDownloadHandler was created with no looper argument on the main thread, so the task runs
     * there after the current callback returns, leaving the loading dialog shown by makeStudyData
     * on screen.
     */
    private void setStudySoundFilePath()
    {
        mDownloadHandler.post(new Runnable()
        {
            public void run()
            {
                setStudySoundFilePathTask();
            }
        });
    }
    
    /**
     * Sets tag, audio and popup paths, unpacks popup content when the unit has a zip, and then
     * always sends STUDY_START, even when unpacking throws.
     */
    public void setStudySoundFilePathTask()
    {
        StudyData studyData = StudyData.getInstance();
        studyData.mAudioTagFile = ContentsUtil.getTagFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        studyData.mAudioSoundFile = ContentsUtil.getAudioFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        studyData.mPopupStudyPath = ContentsUtil.getPopupContentsPath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        
        
        boolean ret = false;
        
        try
        {
            // The zip is deleted only after a successful unzip, so a failed unzip leaves it in
            // place for another try.
            if (studyData.mIsZipExist)
            {
                String zipFilePath = ContentsUtil.getPopupContentsFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo) + ".zip";
                
                if (!zipFilePath.isEmpty())
                {
                    ret = CommonUtil.unzip(zipFilePath, studyData.mPopupStudyPath);
                }
                
                if (ret)
                {
                    File zipFile = new File(zipFilePath);
                    if (zipFile.exists())
                    {
                        zipFile.delete();
                    }
                }
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        // handleMessage opens the study screen and closes the loading dialog in response.
        mHandler.sendEmptyMessage(STUDY_START);
    }
    
    
    // 0 : 이상없음  -1 : 다운로드 해야함 -2 : 네트워크 연결 체크 -4 : ogg 변환 필요
    private int checkPlay(int parent, int child)
    {
        // Uses local copies, so checking a unit never changes the current selection fields; the
        // download percent is tested before anything else, the network only when it is below 100,
        // and the converted file only once the download is complete.
        DatabaseData.ReviewStudyAudio reviewBook = reviewBookList.get(parent);
        DatabaseData.ReviewStudyAudioUnit reviewUnit = reviewBook.mUnitList.get(child);
        
        String sourcePath = String.format(ContentsUtil.CONTENT_LOCAL_FILE_PREFIX, reviewBook.mSeriesNo, reviewBook.mBookNo, reviewUnit.mStudyUnitNo,
                reviewBook.mSeriesNo, reviewBook.mBookNo, reviewUnit.mStudyUnitNo) + ".yda";
        ContentsUtil.isFileExist(sourcePath);
        String targetPath = ContentsUtil.extYdaToOgg(sourcePath);
        
        // Only an exact 100 counts as downloaded; 99 takes the download or network-error path.
        boolean isDownloadPercent100 = (ContentsUtil.getUnitSmartStudyContentDownlaodPercent(mContext, reviewBook.mProductNo, reviewBook.mSeriesNo,
                reviewBook.mBookNo, reviewUnit.mRealBookNo, reviewUnit.mStudyUnitNo, reviewUnit.mStudyUnitCode) == 100);
        
        if (!isDownloadPercent100)
        {
            if (!CommonUtil.isAvailableNetwork(mContext, true))
            {
                return -2;
            }
            
            return -1;
        }
        
        // With the download complete, a missing converted file means the .yda still has to be
        // converted.
        if (!ContentsUtil.isFileExist(targetPath))
        {
            return -4;
        }
        
        return 0;
    }
    
    /**
     * Each code result stores the positions before acting, except -2, which leaves the current
     * selection alone.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int parentPos, int childPos, long id)
    {
        int check = checkPlay(parentPos, childPos);

        if (check == -4)
        {
            selectGroupPos = parentPos;
            selectChilePos = childPos;
            reviewBook = reviewBookList.get(selectGroupPos);
            reviewUnit = reviewBook.mUnitList.get(selectChilePos);
            
            convertYdaToOgg();
        }
        else if (check == 0)
        {
            selectGroupPos = parentPos;
            selectChilePos = childPos;
            selectAudioPlay();
        }
        else if(check == -1)
        {
            selectGroupPos = parentPos;
            selectChilePos = childPos;
            reviewBook = reviewBookList.get(selectGroupPos);
            reviewUnit = reviewBook.mUnitList.get(selectChilePos);
            downloadContents();
            showLoading();
        }
        else if(check == -2)
        {
            showDownloadNetworkErrorPopup();
        }
        // Returning false leaves the click unconsumed, so the list's default handling still runs.
        return false;
    }
    
    
    // 오디오인서트
    private void insertReviewStudyResult()
    {
        // Records the first use of a unit: review time is duration times the series percent over
        // 100, in integer math; a duration of 300 at 120 gives 360, and 7 gives 840/100 = 8.
        reviewUnit.mAudioPlayTime = mReviewPlayer.getDuration();
        reviewUnit.mReviewTime = mReviewPlayer.getDuration() * getTimePercent(reviewBook.mSeriesNo) / 100;
        reviewUnit.mUseCnt++;
        reviewUnit.mUseTime = (int) mReviewPlayer.getPlayTime();
        // With a zero duration nothing is written and play time stays 0, so the next call takes
        // the insert path again.
        if (reviewUnit.mAudioPlayTime > 0)
        {
            mDatabaseUtil.insertReviewStudyResult(Preferences.getCustomerNo(ReviewAudioStudyActivity.this), reviewBook.mProductNo,
                    reviewUnit.mStudyUnitCode, reviewBook.mRestudyCnt, reviewUnit.mAudioPlayTime, reviewUnit.mReviewTime, reviewUnit.mUseTime,
                    reviewUnit.mUseCnt);
            mReviewPlayer.clearTime();
        }
    }
    
    // 오디오 업데이트
    private boolean updateReviewStudyResult()
    {
        // Adds the latest play time to the running use time and reports whether it still fits
        // within the review time; with review time 360 and 200 used, playing 100 returns true and
        // playing 200 returns false.
        reviewUnit.mUseCnt++;
        reviewUnit.mUseTime += (int) mReviewPlayer.getPlayTime();
        mDatabaseUtil.updateReviewStudyResult(Preferences.getCustomerNo(ReviewAudioStudyActivity.this), reviewBook.mProductNo, reviewUnit.mStudyUnitCode,
                reviewBook.mRestudyCnt, reviewUnit.mUseTime, reviewUnit.mUseCnt);
        // Clearing the player time keeps the next update from counting the same playback twice.
        mReviewPlayer.clearTime();
        if (reviewUnit.mReviewTime >= reviewUnit.mUseTime)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Queues every missing content file and page of reviewUnit in the download table, then asks
     * the service to update; the matching DOWNLOAD_STATE event later triggers conversion.
     */
    private void downloadContents()
    {
        Map<String, String> contentsList = ContentsUtil.getDownloadSmartStudyContentList(reviewBook, reviewUnit);
        if (!contentsList.isEmpty())
        {
            for (Map.Entry<String, String> entry : contentsList.entrySet())
            {
                // Packs the ids into one number: series 12, book 3, unit 5 gives 12305; the digits
                // only stay apart while the unit is below 100 and the book below 10.
                mDatabaseUtil.insertDownloadContent((reviewBook.mSeriesNo * 1000) + (reviewBook.mBookNo * 100) + reviewUnit.mStudyUnitNo, entry.getKey(),
                        entry.getValue(), true);
            }
        }
        
        DatabaseData.DownloadStudyUnit downloadStudyUnit = new DatabaseData.DownloadStudyUnit();
        
        downloadStudyUnit.mSeriesNo = reviewBook.mSeriesNo;
        downloadStudyUnit.mStudyUnitNo = reviewUnit.mStudyUnitNo;
        
        // Page downloads are keyed by series and real book number with no unit part, so series 12,
        // real book 3 gives 12300.
        Map<String, String> pageList = ContentsUtil.getDownloadPageList(mContext, downloadStudyUnit, reviewBook.mRealBookNo);
        
        if (!pageList.isEmpty())
        {
            for (Map.Entry<String, String> entry : pageList.entrySet())
            {
                mDatabaseUtil.insertDownloadContent((reviewBook.mSeriesNo * 1000) + (reviewBook.mRealBookNo * 100), entry.getKey(), entry.getValue(),
                        true);
            }
        }
        // Called on every pass, even when both lists were empty.
        DownloadServiceAgent.RequestUpdate(mContext);
    }
    
    // 오디오 재생 다이얼로그
    private void showAudioPlayFinishDialog(int msgBoxId)
    {
        // Shown when accumulated use time has passed the review time; the id decides what
        // confirming does in onDialogDismiss.
        mMsgBox = new MessageBox(this, 0, R.string.string_settings_review_audio_finish);
        
        mMsgBox.setConfirmText(R.string.string_common_complete);
        mMsgBox.setCancelText(R.string.string_common_cancel);
        
        mMsgBox.setId(msgBoxId);
        mMsgBox.setOnDialogDismissListener(ReviewAudioStudyActivity.this);
        
        mMsgBox.show();
    }
    
    /**
     * Cancel on any of these boxes does nothing; MSGBOX_ID_PLAY_FINISH has no branch, so its box
     * only closes.
     */
    @Override
    public void onDialogDismiss(int buttonId, int tag)
    {
        if (MSGBOX_ID_AUDIO_FINISH == tag)
        {
            if (buttonId == BaseDialog.DIALOG_CONFIRM)
            {
                // selectGroupPos and selectChilePos still point at the unit that was playing, so
                // confirming reopens that unit's start prompt.
                selectAudioPlay();
            }
        }
        else if (MSGBOX_ID_ACTIVITY_FINISH == tag)
        {
            if (buttonId == BaseDialog.DIALOG_CONFIRM)
            {
                finish();
            }
        }
        else if (MSGBOX_ID_BOOK_SELECT == tag)
        {
            if (buttonId == BaseDialog.DIALOG_CONFIRM)
            {
                makeStudyData();
            }
        }
    }
    
    /**
     * Unless singleProcessChecker reports a long press, every other group is collapsed, keeping
     * one book open at a time.
     */
    @Override
    public void onGroupExpand(int groupPosition)
    {
        boolean isLongClick = singleProcessChecker();
        // 짧게 누른경우
        if (!isLongClick)
        {
            int groupCount = reviewListAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++)
            {
                if (i != groupPosition)
                {
                    reviewListView.collapseGroup(i);
                }
            }
        }
    }
    
    /**
     * Each call replaces the stored reference, so hideLoading only reaches the most recent dialog.
     */
    private void showLoading()
    {
        mProgressDialog = LoadingDialog.show(this, R.string.string_common_book_downloading, R.string.string_review_download);
    }
    
    private void hideLoading()
    {
        // The reference is kept when the dialog is not showing, so a later check on it still sees
        // a non-null object.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.titlebar_btn_close:
            {
                // Only the title-bar close clears the review flag; the setting_play_close button
                // in onCreate finishes without it.
                ServiceCommon.IS_REVIEW = false;
                finish();
                break;
            }
        }
    }
    
    /* 미디어 키는 이 화면에서 처리하지 않음 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Media play, pause, rewind and fast-forward return false so other handlers can act on
        // them; next and previous return true so nothing else does; all other keys go to the base
        // class.
        keyCode = getCorrectKeyCode(keyCode);
        
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return false;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        keyCode = getCorrectKeyCode(keyCode);
        
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return false;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
    
    /**
     * Highlights group 0 through the adapter; does nothing when the list is empty, since no
     * adapter was created then.
     */
    private void selectBlueToothFirstItem()
    {
        if (reviewBookList.size() <= 0)
        {
            return;
        }
        
        reviewListAdapter.selectBlueToothGroup(0);
    }
    
    /**
     * Scans forward from the child after childPos for the first selectable one, or -1 past the
     * end; with five units, start 1, unit 2 not selectable and unit 3 selectable, it returns 3,
     * and a start of -1 begins at unit 0.
     */
    private int checkChildNextSelect(int groupPos, int childPos)
    {
        int next = childPos + 1;
        if (reviewBookList.get(groupPos).mUnitList.size() > next)
        {
            if (reviewListAdapter.isChildSelectable(groupPos, next))
            {
                return next;
            }
            else
            {
                return checkChildNextSelect(groupPos, next);
            }
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Scans backward from childPos - 1 for a selectable child, or -1 below 0; a start equal to the
     * unit count begins at the last unit.
     */
    private int checkChildPreSelect(int groupPos, int childPos)
    {
        int pre = childPos - 1;
        
        if (pre < 0)
        {
            return -1;
        }
        
        if (reviewListAdapter.isChildSelectable(groupPos, pre))
        {
            return pre;
        }
        else
        {
            return checkChildPreSelect(groupPos, pre);
        }
    }
    
    /**
     * Moves the Bluetooth highlight forward: inside an open group to the next selectable child,
     * otherwise to the next group header, wrapping from the last group to group 0.
     */
    private void selectBlueToothNextItem()
    {
        if (reviewBookList.size() <= 0)
        {
            return;
        }
        
        int groupPos = reviewListAdapter.getBluetoothGroupIndex();
        int childPos = reviewListAdapter.getBluetoothChildIndex();
        
        // 그룹 포지션이 열려있다면
        if (reviewListAdapter.isExpandGroup(groupPos))
        {
            int nextPos = checkChildNextSelect(groupPos, childPos);
            
            // No further selectable child, so the highlight leaves the group; with three groups,
            // group 2 moves to group 0.
            if (nextPos == -1)
            {
                groupPos++;
                
                if (reviewBookList.size() <= groupPos)
                {
                    groupPos = 0;
                }
                
                reviewListAdapter.selectBlueToothGroup(groupPos);
            }
            else
            {
                reviewListAdapter.selectBlueToothChild(groupPos, nextPos);
            }
        }
        else
        {
            groupPos++;
            
            if (reviewBookList.size() <= groupPos)
            {
                groupPos = 0;
            }
            reviewListAdapter.selectBlueToothGroup(groupPos);
        }
        // Scrolls the list so the row at position groupPos sits at the top.
        reviewListView.setSelectionFromTop(groupPos, 0);
    }
    
    /**
     * Moves the Bluetooth highlight backward: from a header to the previous group, from the first
     * child to its own header, otherwise to the previous selectable child, wrapping from group 0
     * to the last group.
     */
    private void selectBlueToothPrevItem()
    {
        if (reviewBookList.size() <= 0)
        {
            return;
        }
        int groupPos = reviewListAdapter.getBluetoothGroupIndex();
        int childPos = reviewListAdapter.getBluetoothChildIndex();
        
        // 그룹 포지션이 열려있다면
        if (reviewListAdapter.isExpandGroup(groupPos))
        {
            // 그룹 포지션에 아무것도 선택되어 있지 않다면 그룹 전으로 이동함.
            if (childPos == -1)
            {
                groupPos--;
                
                if (groupPos < 0)
                {
                    // With three groups, group 0 wraps to group 2.
                    groupPos = reviewBookList.size() - 1;
                }
                
                reviewListAdapter.selectBlueToothGroup(groupPos);
            }
            // 그룹 포지션이 선택되어 있다면
            else
            {
                // 전이 0일경우 그룹을 선택함
                if (childPos == 0)
                {
                    reviewListAdapter.selectBlueToothGroup(groupPos);
                }
                else
                {
                    int prePos = checkChildPreSelect(groupPos, childPos);
                    if (prePos == -1)
                    {
                        // 그룹 포지션 선택
                        reviewListAdapter.selectBlueToothGroup(groupPos);
                    }
                    else
                    {
                        // 자식 포지션 선택
                        reviewListAdapter.selectBlueToothChild(groupPos, prePos);
                    }
                }
            }
        }
        // 그룹 포지션이 닫혀있다면
        else
        {
            groupPos--;
            
            if (groupPos < 0)
            {
                groupPos = reviewBookList.size() - 1;
            }
            
            if (reviewListAdapter.isExpandGroup(groupPos))
            {
                // Entering an open group from below lands on its last selectable child, or on its
                // header when none is selectable.
                int prePos = checkChildPreSelect(groupPos, reviewBookList.get(groupPos).mUnitList.size());
                
                if (prePos == -1)
                {
                    // 그룹 포지션 선택
                    reviewListAdapter.selectBlueToothGroup(groupPos);
                }
                else
                {
                    // 자식 포지션 선택
                    reviewListAdapter.selectBlueToothChild(groupPos, prePos);
                }
            }
            else
            {
                // 그룹 포지션 선택
                reviewListAdapter.selectBlueToothGroup(groupPos);
            }
        }
        reviewListView.setSelectionFromTop(groupPos, 0);
    }
    
    /**
     * Acts on the Bluetooth highlight: opens a closed group, closes an open one whose header is
     * highlighted, and for a highlighted child toggles playback or switches units.
     */
    private void pressBlueToothItem()
    {
        if (reviewBookList.size() <= 0)
        {
            return;
        }
        int groupPos = reviewListAdapter.getBluetoothGroupIndex();
        int childPos = reviewListAdapter.getBluetoothChildIndex();
        
        if (!reviewListAdapter.isExpandGroup(groupPos))
        {
            reviewListView.expandGroup(groupPos);
        }
        else
        {
            // 자식이 선택된 포지션이 아니다 ( 그룹을 선택한 것이다. )
            if (childPos == -1)
            {
                reviewListView.collapseGroup(groupPos);
            }
            // 그룹이 선택된 포지션이다
            else
            {
                if (reviewListAdapter.isChildSelectable(groupPos, childPos))
                {
                    // The highlighted unit is already the current one, so the press goes to the
                    // player's play button.
                    if ((selectGroupPos == groupPos) && (selectChilePos == childPos))
                    {
                        mReviewPlayer.preesPlayBtn();
                        return;
                    }
                    
                    // Pauses before the result of the outgoing unit is recorded, so that its play
                    // time stops growing.
                    if (mReviewPlayer.isPlaying())
                    {
                        mReviewPlayer.playerPause();
                    }
                    
                    // Saves the outgoing unit's result; if its use time has passed the review
                    // time, the finish dialog is shown and the new unit is not opened.
                    if (reviewBook != null)
                    {
                        if (reviewUnit.mAudioPlayTime == 0)
                        {
                            insertReviewStudyResult();
                        }
                        else
                        {
                            boolean ret = updateReviewStudyResult();
                            if (!ret)
                            {
                                showAudioPlayFinishDialog(MSGBOX_ID_AUDIO_FINISH);
                                return;
                            }
                        }
                    }
                    
                    // Same routing as onChildClick, with an added branch for -3.
                    int check = checkPlay(groupPos, childPos);
                    
                    if (check == 0)
                    {
                        selectGroupPos = groupPos;
                        selectChilePos = childPos;
                        selectAudioPlay();
                    }
                    else if (check == -1)
                    {
                        selectGroupPos = groupPos;
                        selectChilePos = childPos;
                        reviewBook = reviewBookList.get(selectGroupPos);
                        reviewUnit = reviewBook.mUnitList.get(selectChilePos);
                        
                        downloadContents();
                        showLoading();
                    }
                    else if (check == -2)
                    {
                        showDownloadNetworkErrorPopup();
                    }
                    else if (check == -3)
                    {
                        showReStudySelectErrorPopup();
                    }
                    else if (check == -4)
                    {
                        selectGroupPos = groupPos;
                        selectChilePos = childPos;
                        reviewBook = reviewBookList.get(selectGroupPos);
                        reviewUnit = reviewBook.mUnitList.get(selectChilePos);
                        
                        convertYdaToOgg();
                    }
                }
                else
                {
                    if ((selectGroupPos == groupPos) && (selectChilePos == childPos))
                    {
                        mReviewPlayer.preesPlayBtn();
                    }
                }
            }
        }
    }
    
    /**
     * A confirm-only box with no id or dismiss listener, so closing it starts nothing.
     */
    public void showDownloadNetworkErrorPopup()
    {
        mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_can_not_connect));
        
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        
        mMsgBox.show();
    }
    
    public void showReStudySelectErrorPopup()
    {
        mMsgBox = new MessageBox(this, 0, getString(R.string.string_settings_review_study_audio_error));
        
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        
        mMsgBox.show();
    }
    
    /**
     * Confirming this box, with id MSGBOX_ID_BOOK_SELECT, is what calls makeStudyData.
     */
    private void showBookSelectDialog(String bookName)
    {
        String guideMsg = getString(R.string.string_msg_review_smart_study);
        
        StringBuffer contentBuffer = new StringBuffer().append(bookName).append("\n").append(guideMsg);
        mMsgBox = new MessageBox(this, 0, contentBuffer.toString());
        
        mMsgBox.setConfirmText(R.string.string_common_start);
        mMsgBox.setCancelText(R.string.string_common_cancel);
        
        mMsgBox.setId(MSGBOX_ID_BOOK_SELECT);
        mMsgBox.setOnDialogDismissListener(ReviewAudioStudyActivity.this);
        
        mMsgBox.show();
    }
    
    
    /**
     * Returns PERCENT_LONG for three listed series numbers and PERCENT_DEFAULT for every other
     * series.
     */
    private int getTimePercent(int seriesNo)
    {
        int percent = PERCENT_DEFAULT;
        
        if(seriesNo == 4686 || seriesNo == 4703 || seriesNo == 4724)
        {
            percent = PERCENT_LONG;
        }

        return percent;
    }
    
    /**
     * 다운로드 서비스
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The service's LocalBinder gives direct access to the agent in this process; the
        // reference is cleared again on disconnect and in onDestroy.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mServiceAgent = binder.getServiceHandler();
            Log.i(TAG, "onServiceConnected");
        }
        
        public void onServiceDisconnected(ComponentName name)
        {
            mServiceAgent = null;
        }
    };
    
    /**
     * 음원 변환 완료 후의 핸들러
     */
    private Handler mHandler = new Handler()
    {
        // Runs on the main thread; returns early without a context so no dialog or activity is
        // started then.
        public void handleMessage(Message msg)
        {
            if (mContext == null)
            {
                return;
            }
            
            switch (msg.what)
            {
                case 0:
                {
                    // Records the result of the current unit and shows the finish dialog once use
                    // time exceeds review time; nothing happens when no unit has been chosen.
                    if (msg.arg1 == 1001)
                    {
                        if (reviewBook == null)
                        {
                            return;
                        }
                        
                        if (reviewUnit.mAudioPlayTime == 0)
                        {
                            insertReviewStudyResult();
                        }
                        else
                        {
                            boolean ret = updateReviewStudyResult();
                            if (!ret)
                            {
                                showAudioPlayFinishDialog(MSGBOX_ID_PLAY_FINISH);
                            }
                        }
                    }
                    break;
                }
                // Hides the loading dialog shown by makeStudyData once the study screen has been
                // started.
                case STUDY_START:
                {
                    startActivity(new Intent(mContext, SmartStudyTitlePaperActivity.class));
                    hideLoading();
                    break;
                }
                case 2:
                {
                    // Any other arg1 on message 2 is ignored.
                    if (msg.arg1 == 100)
                    {
                        selectAudioPlay();
                    }
                    break;
                }
                default:
                {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };
    
    /**
     * Main-thread handler used only to post setStudySoundFilePathTask.
     */
    Handler mDownloadHandler = new Handler();
    /**
     * Receives agent events from DownloadService; every branch runs on the main thread, so it may
     * touch views and dialogs.
     */
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT".equals(action))
            {
                // A missing event_type reads as 0.
                switch (intent.getIntExtra("event_type", 0x00))
                {
                    // 다운로드 시작
                    case AgentEvent.DOWNLOAD_START:
                    {
                        Log.k(TAG, "DOWNLOAD_START");
                        break;
                    }
                    // 다운로드 중지
                    case AgentEvent.DOWNLOAD_STOP:
                    {
                        Log.k(TAG, "DOWNLOAD_STOP");
                        break;
                    }
                    // 다운로드된 학습 시작
                    case AgentEvent.START_LEARNING:
                    {
                        Log.k(TAG, "START_LEARNING");
                        break;
                    }
                    // 다운로드 상태 업데이트 (우선 순위 목록 업데이트)
                    case AgentEvent.DOWNLOAD_STATE:
                    {
                        final int priority_count = intent.getIntExtra("priority_count", 0);         // 우선 순위 다운로드 카운트
                        final int priority_position = intent.getIntExtra("priority_position", 0);
                        
                        Log.e(TAG, "DOWNLOAD_STATE " + String.format("Pri(%d/%d)", intent.getIntExtra("priority_position", 0), intent.getIntExtra("priority_count", 0)));
                        
                        // Both counts at zero means the priority queue is empty; conversion starts
                        // only if this screen is showing its loading dialog, the mark that it is
                        // waiting on a download.
                        if (priority_position == 0 && priority_count == 0)
                        {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                hideLoading();
                                convertYdaToOgg();
                            }
                        }
                        
                        break;
                    }
                    // 다운로드 완료
                    case AgentEvent.DOWNLOAD_COMPLETE:
                    {
                        Log.k(TAG, "DOWNLOAD_COMPLETE");
                        
                        // The first completion event after a unit is selected triggers one more
                        // downloadContents pass for the same unit. The flag is never reset, so
                        // later completions in this activity only log.
                        if(!mExtraDownload && reviewBook != null)
                        {
                            mExtraDownload = true;
                            downloadContents();
                        }
                        
                        break;
                    }
                    // 다운로드 실패
                    case AgentEvent.DOWNLOAD_FAIL:
                    {
                        Log.k(TAG, "DOWNLOAD_FAIL");
                        
                        // The loading dialog is closed before the error is recorded, so the
                        // learner is not left waiting.
                        hideLoading();
                        
                        int failReason = intent.getIntExtra("fail_reason", 0);
                        // Reasons not listed here leave ErrorData unchanged, but the popup below
                        // is shown for every failure.
                        switch (failReason)
                        {
                            case AgentEvent.REASON_NOT_ENOUGH_SPACE:
                            {
                                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT ENOUGH SPACE");
                                break;
                            }
                            case AgentEvent.REASON_UNMOUNTED_STORAGE:
                            {
                                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "UNMOUNTED_STORAGE");
                                break;
                            }
                            case AgentEvent.REASON_NOT_AVAILABLE_NETWORKS:
                            {
                                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT_AVAILABLE_NETWORKS");
                                break;
                            }
                            case AgentEvent.REASON_NET_ERROR:
                            {
                                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_NOT_FOUND, "");
                                break;
                            }
                        }
                        
                        showDownloadNetworkErrorPopup();
                        
                        break;
                    }
                    // 컨텐츠 버전 업데이트
                    case AgentEvent.CONTENTS_UPDATE:
                    {
                        Log.k(TAG, "CONTENTS_UPDATE");
                        // A content version update restarts the download agent from this screen.
                        DownloadServiceAgent.RequestStart(ReviewAudioStudyActivity.this);
                        
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };
    
    
}
