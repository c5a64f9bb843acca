/*
 * Lets a student pick today's study unit, makes sure its content files and those of the previous
 * unit awaiting review are on the device, then fills the shared StudyData singleton and opens the
 * screen that matches the unit's saved progress status. Each resume first sends an app-version
 * request; its reply, or the offline path, leads to initData and initLayout, which load today's
 * units from the local database and build the list. Choosing a row either starts study at once or
 * queues the missing files with the download service and waits for its broadcasts, calling
 * startContentsDownload again once the priority queue is empty. Study preparation converts yda
 * audio on a YdaConverter whose result returns through mHandler as message 2, then sets file paths
 * and ends in studyStart. A refresh runs the upload screen and then database sync, whose outcome
 * messages also arrive on mHandler and rebuild the list on success.
 */
package com.zalravan.hssb.student.standard.ui;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.service.AgentEvent;
import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.service.DownloadServiceAgent;
import com.zalravan.hssb.student.standard.service.SlogService;
import com.zalravan.hssb.student.standard.ui.adapter.StudyBookSelectListAdapter;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.data.StudyBookSelectListItem;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.util.YdaConverter;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List rows report taps to onItemClick through the item listener interface, and every MessageBox
 * created here names this class as its dismiss listener, so onDialogDismiss tells dialogs apart
 * only by the id each one was given.
 */
public class StudyBookSelectActivity extends BaseActivity implements StudyBookSelectListItem.OnBookItemClickListener, BaseDialog.OnDialogDismissListener
{
    private static final String TAG = "[StudyBookSelectActivity]";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult: the upload screen
     * started by a refresh, and the usage guide started from onCreate.
     */
    private static final int REQUESTCODE_UPLOAD	= 128;
    private static final int REQUESTCODE_GUIDE	= 129;

    /**
     * Passed as the request id to requestAppVersion; mResponseHandler calls versionCheck only when
     * a reply's arg1 equals this value.
     */
    private static final int REQUEST_ID_VERSION     = 104;

    /**
     * Ids passed to MessageBox.setId so onDialogDismiss can route each result; every constant here
     * has its own branch there, and the branch for the sync-complete dialog does nothing.
     */
    private static final int MSGBOX_ID_STOPPED_STUDY_NOTI   = 1;
    private static final int MSGBOX_ID_UPDOWN_REFRESH       = 2;
    private static final int MSGBOX_ID_UPDOWN_COMPLETE      = 3;
    private static final int MSGBOX_ID_BOOK_SELECT          = 4;
    private static final int MSGBOX_ID_UPDATE               = 7;
    private static final int MSGBOX_ID_OFFLINE              = 8;
    private static final int MSGBOX_ID_LTE_DOWNLOAD     = 9;

    private ListView mBookListView                          = null;
    private TextView mStudyStartTime                        = null;
    private LinearLayout mStudyBookLayout                   = null;
    private LinearLayout mNoStudyBookLayout                 = null;
    private TextView mNoStudyBookTextView                   = null;
    private StudyBookSelectListAdapter mListAdapter         = null;
    /**
     * Rows shown by the list; handed to the adapter in initLayout, cleared and rebuilt in
     * makeTodayStudyLIst, and flagged in place (selection, press, download state) before
     * notifyDataSetChanged is called.
     */
    private ArrayList<StudyBookSelectListItem.ItemInfo> mInfoList       = new ArrayList<StudyBookSelectListItem.ItemInfo>();

    private DatabaseUtil mDatabaseUtil                      = null;
    /**
     * Today's units read from the database; each row reaches its unit through
     * ItemInfo.mStudyUnitIndex, so replacing this list must be followed by rebuilding mInfoList,
     * as initData followed by initLayout does.
     */
    private ArrayList<DatabaseData.TodayStudyUnit> mStudyUnit  = null;
    /**
     * True when some unit has a status other than "SFN" or empty; mStudyStoppedIndex then holds
     * the position of such a unit in mStudyUnit.
     */
    private boolean mIsStudyStopped                         = false;
    private int mStudyStoppedIndex                          = 0;

    /**
     * Loading dialog; non-null only while it is open, so showProgressDialog and handler case 240
     * do not open a second one.
     */
    private LoadingDialog mProgressDialog                   = null;
    private YdaConverter mYdaConvert                        = null;
    /**
     * Handle from the bound download service; set in onServiceConnected and cleared on disconnect,
     * onStop and onDestroy, so it is null whenever the service is not bound and its one use checks
     * for that.
     */
    private DownloadServiceAgent mServiceAgent              = null;

    /**
     * List position whose files are being fetched, or -1 when none; the receiver updates progress
     * and detects completion only while it is not -1.
     */
    private int mDownloadingUnitPos                         = -1;
    /**
     * File counts for the current fetch, summed over the chosen unit and the review unit:
     * mUnitTotalCnt is all files, mUnitDownloadedCnt those already present when the fetch started.
     */
    private int mUnitDownloadedCnt                          = 0;
    private int mUnitTotalCnt                               = 0;
    /**
     * Set when the service reports CONTENTS_UPDATE and cleared on priority completion or failure;
     * while set, refresh clicks and every key event are ignored, and failure broadcasts are acted
     * on.
     */
    private boolean mIsUnitDownload                         = false;

    /**
     * Row of mInfoList that is highlighted or was chosen; read again when the book-select dialog
     * is confirmed and when the receiver resumes a finished download.
     */
    private int mSelectedIndex                              = 0;

    /**
     * True once the usage guide has returned or was never launched; until then makeTodayStudyLIst
     * does not play the b_09 guide sound.
     */
    private boolean mIsGuideClose                           = false;
    /**
     * Limits building of the extra download list to the first DOWNLOAD_COMPLETE this activity
     * instance receives.
     */
    private boolean mExtraDownload                          = false;
    /**
     * Keeps repeated CHECK_LTE broadcasts from stacking dialogs; reset when the LTE dialog is
     * dismissed.
     */
    private boolean mIsLTECheck                             = false;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder is cast straight to DownloadService.LocalBinder, so the service must be
            // running in this process.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) rawBinder;
            mServiceAgent = binder.getServiceHandler();
            Log.i(TAG, "onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            mServiceAgent = null;
        }
    };

    /**
     * Registers the download-event receiver, shows the offline notice when offline sessions are
     * pending, and starts the usage guide once; building the list is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.study_book_select);
        setBackKeyDoublePress(false);

        // Android 14+ 대응
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) 
        {
            // From Android 14 (API 34) a receiver registered at runtime for non-system broadcasts
            // must declare whether it is exported; RECEIVER_NOT_EXPORTED limits delivery to this
            // app. Registration runs before super.onCreate, and onDestroy unregisters it.
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), Context.RECEIVER_NOT_EXPORTED); 
        } 
        else 
        {
            // Earlier platforms have no overload taking the exported flag.
            registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT")); 
        }

        super.onCreate(savedInstanceState);

        keepScreen(false);
        overridePendingTransition(0, 0); // 액티비티 변경시 화면 전환 애니메이션 설정

        mDatabaseUtil = DatabaseUtil.getInstance(this);

        setPreferencesCallback();

        // Offline with pending offline sessions: dismissing the notice logs out and closes the
        // screen, and checkAppUpdate does not build the list in this case.
        if(!CommonUtil.isAvailableNetwork(mContext, true) && Preferences.getOfflineStudyCnt(mContext) > 0)
        {
            showOfflineNotiDialog();
        }

        // 새로운 사용법 가이드 실행
        if(Preferences.getShowGuide(mContext) && !ServiceCommon.IS_GUIDE_SHOWN)
        {
            // A static flag, so the guide opens at most once per process even when this activity
            // is created again; its return sets mIsGuideClose through onActivityResult.
            ServiceCommon.IS_GUIDE_SHOWN = true;
			startActivityForResult(new Intent(mContext, NewGuideActivity.class), REQUESTCODE_GUIDE);
        }
        else
            mIsGuideClose = true;

        // Adds a Crashlytics log line so crash reports show that this screen was reached.
        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_StudyBookSelectActivity));
    }

    /**
     * Runs on every return to this screen, so the version check and the list rebuild that follows
     * it repeat each time.
     */
    @Override
	protected void onResume()
	{
		super.onResume();

        // 업데이트 버전 체크
		checkAppUpdate();
	}

    /**
     * Fills mStudyUnit for the signed-in customer. Experience accounts have their stored study
     * results deleted before the query. The database is asked first with the boolean argument
     * true, and again with false only when that returns no rows.
     */
    private void initData()
    {
        int customerNo = Preferences.getCustomerNo(mContext);
        if( mDatabaseUtil.isExperienceCustomer(customerNo) || ServiceCommon.IS_EXPERIENCES )
        {
            // 경험학습의 학습결과는 항상 삭제
            mDatabaseUtil.deleteStudyResult(customerNo);
        }

        // 오늘 학습할 교재 있는지 확인
        mStudyUnit = mDatabaseUtil.selectTodayStudyUnit(Preferences.getCustomerNo(this), true);
        // Zero rows with the flag set lead to a second query without it; if that is empty too,
        // makeTodayStudyLIst shows the no-book layout.
        if(mStudyUnit.size() == 0)
        {
            // 교재가 없으면 플래그를 해제하고 다시 조회
            mStudyUnit = mDatabaseUtil.selectTodayStudyUnit(Preferences.getCustomerNo(this), false);
        }
    }

    /**
     * Binds views, attaches a new adapter over mInfoList, shows the configured start time and one
     * of two no-book messages, then builds the list; it runs from startStudyBookSelect and again
     * after each successful sync, so it can run several times per instance.
     */
    private void initLayout()
    {
        setTitlebarText(getString(R.string.string_common_select_study));
        mStudyBookLayout        = (LinearLayout) findViewById(R.id.study_book_layout);
        mNoStudyBookLayout      = (LinearLayout) findViewById(R.id.no_study_book_layout);
        mNoStudyBookTextView    = (TextView) findViewById(R.id.no_study_book_textview);
        mBookListView           = (ListView) findViewById(R.id.book_listview);
        mStudyStartTime         = (TextView) findViewById(R.id.study_start_time);
        mListAdapter            = new StudyBookSelectListAdapter(this, this, mInfoList);
        mBookListView.setAdapter(mListAdapter);

        findViewById(R.id.refresh_imageview).setOnClickListener(this);
        findViewById(R.id.refresh_layout2).setOnClickListener(this);
        showTitlebarSettingMenu();

        String dayTime = mDatabaseUtil.selectStudyDayConfig(Preferences.getCustomerNo(this));
        // An empty or "0" setting means no start time and blanks the label; otherwise the HHMM
        // value is shown in AM/PM form after the label text.
        if(dayTime.equals("") || dayTime.equals("0"))
        {
            mStudyStartTime.setText("");
        }
        else
        {
            mStudyStartTime.setText("시작 시간  " + CommonUtil.HHMMToAMPMHHMM(dayTime));
        }

        // Picks between the two no-book texts by the stored outcome of the last sync.
        if(Preferences.getSyncSuccess(this))
            mNoStudyBookTextView.setText(R.string.string_no_study_book_message);
        else
            mNoStudyBookTextView.setText(R.string.string_no_study_book_message1);

        makeTodayStudyLIst();
    }

	@Override
	public void onClick( View v )
	{
		// Both refresh views post 240, which opens the upload screen; the click is ignored while a
		// unit download runs. Every click is then passed on to the base class.
		if( v.getId() == R.id.refresh_imageview
			|| v.getId() == R.id.refresh_layout2 )
		{
            if(!mIsUnitDownload)
				mHandler.sendEmptyMessage(240);
		}

		super.onClick(v);
	}

	/**
	 * Row taps from the adapter; the view's list position selects the ItemInfo. Dimmed rows
	 * (another row is downloading) and the downloading row itself are ignored.
	 */
	@Override
	public void onItemClick(View v)
	{
		// 더블 클릭 방지
		if( singleProcessChecker()) return;
		
		int index = mBookListView.getPositionForView(v);
        StudyBookSelectListItem.ItemInfo itemInfo = mInfoList.get(index);
        if (itemInfo.mIsBlackDimmed || itemInfo.mIsDownloading) return;

        // 교재가 하나일경우 컨텐츠 다운로드 체크
        if( mInfoList.size() == 1 )
        {
            // With one row the unit starts without confirmation; index is 0 here, so the literal 0
            // passed below is the same row.
            mSelectedIndex = index;
            startContentsDownload( 0 );
        }
        else
        {
            // 복수 교재일 경우 학습여부 다이얼로그 표시
            mSelectedIndex  = index;
            // With several rows the user confirms first; confirming MSGBOX_ID_BOOK_SELECT calls
            // startContentsDownload(mSelectedIndex).
            showBookSelectDialog(itemInfo.mBookName);
        }
	}

    /**
     * Builds a start/cancel dialog with the book name on the first line; nothing happens until
     * onDialogDismiss receives its result.
     */
    private void showBookSelectDialog(String bookName)
    {
        StringBuffer sb = new StringBuffer();
        sb.append( bookName ).append( "\n학습을 시작하시겠습니까?" );

        mMsgBox = new MessageBox(this, 0, sb.toString());
        mMsgBox.setConfirmText(R.string.string_common_start);
        mMsgBox.setCancelText(R.string.string_common_cancel);
        mMsgBox.setId(MSGBOX_ID_BOOK_SELECT);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    /**
     * Starts study when every file of the chosen unit and of the previous unit awaiting review is
     * present; otherwise it queues the missing files as priority downloads and asks the service to
     * update its queue. ContentsUtil returns the percentage and fills a two-slot array read here
     * as [0] total files and [1] files present. When the priority queue later reports empty, the
     * receiver calls this method again for mSelectedIndex so a second pass can reach
     * makeStudyData.
     */
    private void startContentsDownload(int index)
    {
        // 다운로드 필요성 체크
        StudyBookSelectListItem.ItemInfo infoList = mInfoList.get(index);
        DatabaseData.TodayStudyUnit studyUnit = mStudyUnit.get(infoList.mStudyUnitIndex);

        int unitDownloadCnt[] = new int[2];
        int unitDownloadPercent = ContentsUtil.getUnitContentDownlaodPercent(mContext, studyUnit.mProductNo,
                studyUnit.mSeriesNo, studyUnit.mBookNo, studyUnit.mRealBookNo, studyUnit.mStudyUnitNo,
                studyUnit.mStudyUnitCode, unitDownloadCnt );

        // 다운로드필요한 교재 (이전 미 복습교재)
        DatabaseData.StudyUnit recentUnit = mDatabaseUtil.selectRecentNoReviewUnit(Preferences.getCustomerNo(mContext));
        int recentUnitDownloadPercent = 100;
        int recentUnitDownloadCnt[] = new int[2];
        // Product number 0 means there is no review unit; its percent stays 100 and its counts
        // stay 0, so it never holds back the start.
        if(recentUnit.mProductNo != 0)
        {
            recentUnitDownloadPercent = ContentsUtil.getUnitContentDownlaodPercent(mContext, recentUnit.mProductNo,
                    recentUnit.mSeriesNo, recentUnit.mBookNo, recentUnit.mRealBookNo, recentUnit.mStudyUnitNo,
                    recentUnit.mStudyUnitCode, recentUnitDownloadCnt );
        }

        // Both must be exactly 100; for example 100 and 95 takes the download branch.
        if( unitDownloadPercent == 100 && recentUnitDownloadPercent == 100 )
        {
            // 학습 시작
            makeStudyData( index );
        }
        else
        {
            // 다운로드 필요
            if(!CommonUtil.isAvailableNetwork(mContext, true))
            {
                // The error goes into ErrorData first because showDownloadNetworkErrorPopup builds
                // its text from it.
                ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT_AVAILABLE_NETWORKS");
                showDownloadNetworkErrorPopup();
                return;
            }

            // 교재 다운로드
            mUnitTotalCnt       = unitDownloadCnt[0] + recentUnitDownloadCnt[0];
            // Example: chosen unit 12 files with 4 present plus review unit 8 files with 8 present
            // gives a total of 20 and 12 downloaded, so the row starts at 60 percent.
            mUnitDownloadedCnt  = unitDownloadCnt[1] + recentUnitDownloadCnt[1];
            // Marks the chosen row as downloading and dims all others, so taps on any row are
            // ignored until setDownloadCancel.
            setDownloadItemInfo(index);
            mDatabaseUtil.updateDownloadContentNoPriority();

            // Describes the chosen unit for ContentsUtil.getDownloadContentList; the question,
            // dictation and ani-talk counts and the word list are read from the database so the
            // file map can be derived from them.
            DatabaseData.DownloadStudyUnit unit = new DatabaseData.DownloadStudyUnit();
            unit.mProductNo = studyUnit.mProductNo;
            unit.mSeriesNo = studyUnit.mSeriesNo;
            unit.mBookNo = studyUnit.mBookNo;
            unit.mStudyUnitNo = studyUnit.mStudyUnitNo;
            unit.mStudyUnitCode = studyUnit.mStudyUnitCode;
            unit.mDictationCnt = mDatabaseUtil.selectDictationCount(studyUnit.mProductNo, studyUnit.mStudyUnitCode);
            unit.mIsCdnBFile = studyUnit.mIsCdnBFile;
            unit.mWordQuestionList = mDatabaseUtil.selectWordQuestionWordList(studyUnit.mProductNo, studyUnit.mStudyUnitCode);
            unit.mSentenceQuestionCnt = mDatabaseUtil.selectSentenceQuestionCount(studyUnit.mProductNo, studyUnit.mStudyUnitCode);
            unit.mVanishingQuestionCnt = mDatabaseUtil.selectVanishingQuestionCount(studyUnit.mProductNo, studyUnit.mStudyUnitCode);
            unit.mAniTalkCnt = mDatabaseUtil.selectAniTalkCount(studyUnit.mProductNo, studyUnit.mStudyUnitCode);
            unit.mIsMovie = studyUnit.mIsMovie;
            // Rows are inserted with priority set; the receiver treats priority_count and
            // priority_position both reaching 0 as the sign that the chosen content is fetched.
            unit.mIsPriority = true;
            unit.mIsCdnVideoFile = studyUnit.mIsCdnVideoFile;
            unit.mIsCdnAudio = studyUnit.mIsCdnAudio;
            unit.mIsCdnZip = studyUnit.mIsCdnZip;
            insertDownloadContentList(unit);

            // Same description for the review unit, except that audio and zip presence come from
            // database lookups rather than fields of recentUnit.
            if(recentUnit.mProductNo != 0)
            {
                unit = new DatabaseData.DownloadStudyUnit();
                unit.mProductNo = recentUnit.mProductNo;
                unit.mSeriesNo = recentUnit.mSeriesNo;
                unit.mBookNo = recentUnit.mBookNo;
                unit.mStudyUnitNo = recentUnit.mStudyUnitNo;
                unit.mStudyUnitCode = recentUnit.mStudyUnitCode;
                unit.mDictationCnt = mDatabaseUtil.selectDictationCount(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                unit.mIsCdnBFile = recentUnit.mIsCdnBFile;
                unit.mWordQuestionList = mDatabaseUtil.selectWordQuestionWordList(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                unit.mSentenceQuestionCnt  = mDatabaseUtil.selectSentenceQuestionCount(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                unit.mVanishingQuestionCnt  = mDatabaseUtil.selectVanishingQuestionCount(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                unit.mAniTalkCnt = mDatabaseUtil.selectAniTalkCount(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                unit.mIsMovie = recentUnit.mIsMovie;
                unit.mIsPriority            = true;
                unit.mIsCdnVideoFile = recentUnit.mIsCdnVideoFile;
                unit.mIsCdnAudio = mDatabaseUtil.isExistAudio(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                unit.mIsCdnZip = mDatabaseUtil.isExistZip(recentUnit.mProductNo, recentUnit.mStudyUnitCode);
                insertDownloadContentList(unit);
            }

            // Set before the update request so the DOWNLOAD_STATE broadcasts that follow find a
            // row to update.
            mDownloadingUnitPos = index;
            DownloadServiceAgent.RequestUpdate(mContext);
        }
    }

    /**
     * Writes one download row per entry of the unit's file map, passing key and value through
     * unchanged with the unit's priority flag. The content number is seriesNo*1000 + bookNo*100 +
     * studyUnitNo; for example series 3, book 2, unit 5 gives 3205.
     */
    private void insertDownloadContentList(DatabaseData.DownloadStudyUnit unit)
    {
        Map<String, String> list = ContentsUtil.getDownloadContentList(unit);
        for (Map.Entry<String, String> item : list.entrySet())
        {
            mDatabaseUtil.insertDownloadContent((unit.mSeriesNo * 1000) + (unit.mBookNo * 100) + (unit.mStudyUnitNo),
                    item.getKey(), item.getValue(), unit.mIsPriority);
        }
    }

    private void setDownloadItemInfo(int downloadingPos)
    {
        for(int i=0; i<mInfoList.size(); i++)
        {
            // 다운로드 중인아이템에 학습진도 정보 표출
            StudyBookSelectListItem.ItemInfo info = mInfoList.get(i);
            if(i == downloadingPos)
            {
                info.mIsDownloading = true;
                // Double division then truncation: 12 of 20 gives 60, 7 of 9 gives 77.
                info.mDownloadPercent = (int) ((double) mUnitDownloadedCnt / mUnitTotalCnt * 100);
            }
            else
            {
                info.mIsBlackDimmed = true;
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Clamps to 100 and writes into the row at mDownloadingUnitPos, so it must run only while that
     * is not -1, which the receiver checks before calling.
     */
    private void updateDownloadProgress(int percent)
    {
        if (percent > 100) percent = 100;
        StudyBookSelectListItem.ItemInfo info = mInfoList.get(mDownloadingUnitPos);
        info.mDownloadPercent = percent;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes setDownloadItemInfo on every row and forgets the downloading position; called after a
     * reported download failure.
     */
    private void setDownloadCancel()
    {
        // 다운로드 상태 해제
        mDownloadingUnitPos = -1;

        for(int i=0; i<mInfoList.size(); i++)
        {
            StudyBookSelectListItem.ItemInfo info = mInfoList.get(i);
            info.mIsDownloading = false;
            info.mIsBlackDimmed = false;
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds mInfoList from mStudyUnit and decides what to show. If some unit has a stopped
     * status, only that unit is listed, and study starts at once when its files are complete.
     * Otherwise every unit not covered by the stored results is a candidate, and only the first
     * candidate per product and re-study count is kept. Each row stores its source index for later
     * lookups.
     */
    private void makeTodayStudyLIst()
    {
        // 중단학습 번호 획득
        mIsStudyStopped = false;
        // Status "SFN" or empty counts as not stopped; the loop does not break, so with several
        // stopped units the last index wins.
        for( int i=0; i<mStudyUnit.size(); i++ )
        {
            DatabaseData.TodayStudyUnit item = mStudyUnit.get(i);
            if(!item.mStudyStatus.equals("SFN") && !item.mStudyStatus.equals(""))
            {
                mIsStudyStopped = true;
                mStudyStoppedIndex = i;
            }
        }

        // 리스트 구성
        mInfoList.clear();
        // 제품번호별 최대학습단원
        ArrayList<DatabaseData.StudyResultUnitMax> resultList = mDatabaseUtil.selectStudyResultMaxStudyUnitNo(Preferences.getCustomerNo(mContext));

        for( int i=0; i< mStudyUnit.size(); i++ )
        {
            DatabaseData.TodayStudyUnit item = mStudyUnit.get(i);
            StudyBookSelectListItem.ItemInfo info = new StudyBookSelectListItem.ItemInfo();
            // Example: series name S, real book 2, unit code 3A gives "S - 2권 - 3A".
            info.mBookName          = String.format( "%s - %d권 - %s", item.mSeriesName, item.mRealBookNo, item.mStudyUnitCode );
            // Set for any non-empty status, including "SFN", unlike mIsStudyStopped above.
            info.mIsStudyStopped     = !item.mStudyStatus.equals("");

            // The plan date with dashes removed is compared as text with getCurrentYYYYMMDD; a
            // later date marks the row as not for today. Text order matches date order only while
            // both strings have the same fixed width.
            if(item.mStudyPlanYmd.replaceAll("-", "").compareTo(CommonUtil.getCurrentYYYYMMDD()) > 0)
                info.mIsTodayStudy = false;
            else
                info.mIsTodayStudy = true;

            // Experience mode leaves the thumbnail unset; otherwise series 3 and real book 2 give
            // images/books/main/3_2.jpg under SERVER_URL.
            if (!ServiceCommon.IS_EXPERIENCES)
                info.mThumbnail = ServiceCommon.SERVER_URL + "images/books/main/" + String.format("%d_%d.jpg", item.mSeriesNo, item.mRealBookNo);

            // 이미 학습한 단원인지 확인
            boolean inStudyUnit = !mIsStudyStopped && false;
            // inStudyUnit starts false for every unit and becomes true when the stored maximum
            // studied unit for the same product is at least this unit's number; a maximum of 5
            // marks units 1 to 5 as studied.
            for (int k = 0; k < resultList.size(); k++)
            {
                DatabaseData.StudyResultUnitMax maxUnit = resultList.get(k);
                if (item.mProductNo == maxUnit.mProductNo && item.mStudyUnitNo <= maxUnit.mStudyUnitNo)
                {
                    inStudyUnit = true;
                    break;
                }
            }

            // 중단학습 또는 미학습탭에 표출
            if ((mIsStudyStopped && i == mStudyStoppedIndex) || (!mIsStudyStopped && !inStudyUnit))
            {
                // 같은 교재가 이미 리스트에 있으면 표출 X
                if(!isExistProductNo(item.mProductNo, item.mReStudyCnt))
                {
                    // Rows are kept only for the stopped unit when there is one, otherwise only
                    // for unstudied units, and isExistProductNo keeps the earliest unit per
                    // product and re-study count. The stopped unit is the sole candidate and meets
                    // an empty list, so a stopped study yields exactly one row. Passing null for
                    // the count array asks for the percentage only.
                    int percent = ContentsUtil.getUnitContentDownlaodPercent(mContext, item.mProductNo, item.mSeriesNo, item.mBookNo,
                            item.mRealBookNo, item.mStudyUnitNo, item.mStudyUnitCode, null);
                    info.mIsDownloadComplete = percent == 100;
                    info.mStudyUnitIndex = i;
                    mInfoList.add(info);
                }
            }
        }

        // Runs once the list is final, since it walks mInfoList.
        setStudyUnitCount();
        // A stopped study always has exactly one row here, by the selection above, so the size
        // check that follows holds.
        if (mIsStudyStopped)
        {
            // 중단학습 표시
            if( mInfoList.size() == 1 )
            {
                mStudyBookLayout.setVisibility(View.VISIBLE);
                mNoStudyBookLayout.setVisibility(View.GONE);

                StudyBookSelectListItem.ItemInfo info = mInfoList.get(0);
                // Complete files: study starts without a tap; otherwise the row is shown and waits
                // for the user.
                if( info.mIsDownloadComplete )
                {
                    startContentsDownload( 0 );
                }
                else mListAdapter.setItemInfoList(mInfoList);
            }
        }
        else
        {
            // 미학습탭 확인
            if(mInfoList.size() == 0)
            {
                // No unstudied unit: the list is hidden and the no-book message chosen in
                // initLayout is shown.
                mStudyBookLayout.setVisibility(View.GONE);
                mNoStudyBookLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mStudyBookLayout.setVisibility(View.VISIBLE);
                mNoStudyBookLayout.setVisibility(View.GONE);
                // With Bluetooth on or on the YS25 device, the first row is highlighted; the
                // media-key handlers then move and start that highlight.
                if(CommonUtil.isBluetoothEnabled(this) || CommonUtil.isYS25Device())
                    selectItem(0);

                mListAdapter.setItemInfoList(mInfoList);

                if(!mIsGuideClose && Preferences.getShowGuide(mContext))
                    return;

                // Reached only when the guide opened from onCreate has returned, was never opened,
                // or guides are turned off.
                guidePlay(R.raw.b_09);
            }
        }
    }

    /**
     * Moves the highlight: clears the old index if still in range, then sets the new one. An empty
     * list does nothing; an out-of-range index throws inside the try and is only logged, after
     * mSelectedIndex has already changed.
     */
    private void selectItem(int index)
    {
        if( mInfoList.size() <= 0 ) return;
        try
        {
            // 현재 선택된 아이템 선택 해제
            if( mSelectedIndex < mInfoList.size() )
                mInfoList.get(mSelectedIndex).mIsSelect = false;
            mSelectedIndex = index;
            mInfoList.get(index).mIsSelect = true;
        }
        catch(Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Steps the highlight with wrap-around: with 3 rows, up from 0 gives 2 and down from 2 gives
     * 0. A single row cannot move; an empty list reaches selectItem, which returns at once.
     */
    private void changeSelectItem(boolean isUp)
    {
        int size = mInfoList.size();
        if(size == 1) return;

        if(isUp)
        {
            if( mSelectedIndex == 0 ) selectItem(size-1);
            else selectItem(mSelectedIndex-1);
        }
        else
        {
            if( mSelectedIndex == size -1 ) selectItem(0);
            else selectItem(mSelectedIndex+1);
        }

        // Scroll and redraw come after the index changes so the new row is visible and drawn
        // highlighted.
        mBookListView.smoothScrollToPosition(mSelectedIndex);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the pressed look on the highlighted row between key down and key up; both callers
     * check that the list is not empty, which the get call needs.
     */
    private void setPress(boolean bflag)
    {
        mInfoList.get(mSelectedIndex).mIsPress = bflag;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Media keys drive the list: play and pause press the highlighted row, next and previous only
     * play a click here and move the highlight on key up. All keys are consumed while a unit
     * download runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(mIsUnitDownload) return true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mBookListView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                if( mInfoList.size() > 0 )
                    setPress(true);
                return false;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                mBookListView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing play or pause starts the highlighted row as a tap would: directly with one row,
     * through the confirm dialog otherwise. MEDIA_NEXT calls changeSelectItem(true), moving toward
     * index 0, and MEDIA_PREVIOUS moves toward the end, both wrapping.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(mIsUnitDownload) return true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if( mInfoList.size() > 0 )
                {
                    setPress(false);
                    // 학습 시작
                    if( mInfoList.size() == 1 ) startContentsDownload( mSelectedIndex );
                    else showBookSelectDialog(mInfoList.get(mSelectedIndex).mBookName);
                }
                return false;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                changeSelectItem(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                changeSelectItem(false);
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     *  일치하는 교재 있는지 확인
     */
    public boolean isExistProductNo( int productNo, int reStudyCnt )
    {
        // Linear scan of rows already built, matching the source unit's product number and
        // re-study count.
        for( int i=0; i<mInfoList.size(); i++)
        {
            StudyBookSelectListItem.ItemInfo infoItem = mInfoList.get(i);
            DatabaseData.TodayStudyUnit unit = mStudyUnit.get(infoItem.mStudyUnitIndex);
            if( unit.mProductNo == productNo && unit.mReStudyCnt == reStudyCnt )
                return true;
        }
        return false;
    }

    /**
     *    교재별 오늘까지의 학습단원 카운트 구하기
     */
    public void setStudyUnitCount()
    {
        // For each row, counts units in mStudyUnit with the same product and re-study count whose
        // plan date compares as text at or before getCurrentYYYYMMDD2. Units planned yesterday,
        // today and tomorrow give 2, provided the date strings share one format.
        for( int i=0; i< mInfoList.size(); i++)
        {
            // 제품번호별 카운트 구하기
            StudyBookSelectListItem.ItemInfo infoItem = mInfoList.get(i);
            DatabaseData.TodayStudyUnit todayList = mStudyUnit.get(infoItem.mStudyUnitIndex);

            int count = 0;
            for( int j=0; j<mStudyUnit.size(); j++ )
            {
                DatabaseData.TodayStudyUnit list = mStudyUnit.get(j);
                if( todayList.mProductNo == list.mProductNo && todayList.mReStudyCnt == list.mReStudyCnt)
                {
                    if(list.mStudyPlanYmd.compareTo(CommonUtil.getCurrentYYYYMMDD2()) <= 0)
                        count++;
                }
            }
            infoItem.mStudyUnitCount = count;
        }
    }

    /**
     * 학습데이터 구성 작업
     */
    public void makeStudyData(int index)
    {
        // 학습시작 펄래그
        Preferences.setStudying(mContext, true);

        // 학습파일 준비 다이얼로그 호출
        showProgressDialog();

        // 학습 단원 선택
        StudyBookSelectListItem.ItemInfo infoItem = mInfoList.get(index);
        // 복습할 이전 단원 정보 획득
        DatabaseData.StudyUnit recentUnit = mDatabaseUtil.selectRecentNoReviewUnit(Preferences.getCustomerNo(mContext));

        // Sets the studying flag and opens the loading dialog, then fills StudyData for the row at
        // index: options, unit identity, question lists and recording names, plus review data only
        // when no stopped study is resumed. StudyData is cleared before any field is set.
        // recentUnit is fetched even for a resumed study but read only in the review section,
        // which such a study skips. The work ends in convertYdaToOgg, whose result decides whether
        // study starts.
        StudyData.clear();

        //-------------------------------------------
        // 1. 공통사항 구성
        //-------------------------------------------
        // 1.1 사용자설정 
        StudyData studyData = StudyData.getInstance();

        int customerNo = Preferences.getCustomerNo(mContext);
        DatabaseData.StudyOption studyOptionInfo = mDatabaseUtil.selectStudyOption(customerNo);
        studyData.mIsAutoArtt       = studyOptionInfo.mIsAutoArtt;
        studyData.mIsCaption        = studyOptionInfo.mIsCaption;
        studyData.mIsStudyGuide     = studyOptionInfo.mIsStudyGuide;
        studyData.mIsFastRewind     = studyOptionInfo.mIsFastRewind;
        studyData.mIsDictation      = studyOptionInfo.mIsDictation;
        studyData.mRTagRepeatCnt    = studyOptionInfo.mRepeatCnt;
        studyData.mIsAudioRecordUpload = studyOptionInfo.isRecordUpload;
        studyData.mIsParagraph      = studyOptionInfo.isParagraph;
        studyData.mIsVIPSkip        = studyOptionInfo.isVIPSkip;
        studyData.mIsWpTimeLimit      = studyOptionInfo.isWPTimeLimit;

        studyData.mCustomerNo = customerNo;

        // 1.2 금일교재 정보
        DatabaseData.TodayStudyUnit studyUnit = mStudyUnit.get(infoItem.mStudyUnitIndex);
        studyData.mStudyPlanYmd = studyUnit.mStudyPlanYmd;
        // 녹음파일 날짜가 없으면 학습계획일 사용
        studyData.mRecordFileYmd 	= studyUnit.mRecordFileYmd.length() == 0 ? studyUnit.mStudyPlanYmd : studyUnit.mRecordFileYmd;
        studyData.mCurrentStatus    = studyUnit.mStudyStatus;
        studyData.mProductNo        = studyUnit.mProductNo;
        studyData.mStudyUnitCode    = studyUnit.mStudyUnitCode;
        studyData.mStudyUnitNo      = studyUnit.mStudyUnitNo;
        studyData.mReStudyCnt       = studyUnit.mReStudyCnt;
        studyData.mProductName      = String.format("%s %d권 - %s", studyUnit.mSeriesName, studyUnit.mRealBookNo, studyUnit.mStudyUnitCode);
        studyData.mRealBookNo       = studyUnit.mRealBookNo;
        studyData.mSeriesNo         = studyUnit.mSeriesNo;
        studyData.mSeriesName       = studyUnit.mSeriesName;
        studyData.mSeriesContraction= studyUnit.mSeriesContraction;
        studyData.mBookNo           = studyUnit.mBookNo;
        // Practice count fixed at 5, as is the review count further down.
        studyData.mPracticeCnt      = 5;
        studyData.mIsAudioExist     = studyUnit.mIsCdnAudio;
        studyData.mIsZipExist       = studyUnit.mIsCdnZip;

        // 단원 R이 포함되면 자막 강제적으로 활성화
        if( studyData.mStudyUnitCode.contains("R") )
            studyData.mIsCaption = true;

        // A unit code containing "V" turns the paragraph option on, which makes studyStart include
        // the vanishing stages when there are vanishing questions.
        if( studyData.mStudyUnitCode.contains("V") )
            studyData.mIsParagraph = true;

        // 비디오 파일 개수 검색
        int videoTagCnt = ContentsUtil.getVTag(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        // Video tags are numbered from 1, so paths cover 1 through videoTagCnt; a count of 0 adds
        // none.
        for( int i=1; i<=videoTagCnt; i++ )
        {
            studyData.mVideoFile.add(ContentsUtil.getVideoFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i));
        }

        // 이전학습시간
        try
        {
            // mBookCheckDt holds a number as text; empty gives 0, and a non-numeric value is
            // logged and leaves mAudioStudyTime unassigned here.
            studyData.mAudioStudyTime = (studyUnit.mBookCheckDt.equals(""))? 0 : Integer.valueOf(studyUnit.mBookCheckDt);
        } catch (java.lang.NumberFormatException e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
        }

        // 1.3 단어 정보
        studyData.mWordQuestion = mDatabaseUtil.selectWordQuestion(customerNo,
                studyUnit.mProductNo, studyUnit.mStudyUnitCode, studyUnit.mReStudyCnt, false);

        // 1.4 문장 정보
        studyData.mSentenceQuestion = mDatabaseUtil.selectSentenceQuestion(customerNo,
                studyUnit.mProductNo, studyUnit.mStudyUnitCode, studyUnit.mReStudyCnt, false);

        // 1.5 단락 정보
        studyData.mVanishingQuestion = mDatabaseUtil.selectVanishingQuestion(customerNo,
                studyUnit.mProductNo, studyUnit.mStudyUnitCode, studyUnit.mReStudyCnt);

        // 1.6 동영상 정보
        studyData.mIsMovieExist = studyUnit.mIsMovie;

        // 1.7 녹음경로 준비
        CommonUtil.makeDirs(ServiceCommon.AUDIO_RECORD_PATH);
        // The directories must exist before any recording is saved under the names built below.
        CommonUtil.makeDirs(ServiceCommon.EXAM_RECORD_PATH);
        CommonUtil.makeDirs(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);

        // 학습용 폴더 생성
        StudyDataUtil.initAudioRecordPath();

        // 1.8 녹음파일 정보 구성 ( studyData 생성해야함 )
        // 문장 녹음파일명 구하기
        for( int i=0; i<studyData.mSentenceQuestion.size(); i++ )
        {
            // Example: record date without dashes, customer 7, product 12, unit 3A, re-study 0 and
            // question order 2 give <date>_7_12_3A_0_SS_2.mp3. The upload path is joined into the
            // format pattern itself, so it must not contain a percent sign.
            StudyData.SentenceQuestion sentence = studyData.mSentenceQuestion.get(i);
            sentence.mRecordFile = String.format(ServiceCommon.EXAM_RECORD_UPLOAD_PATH +
                            "%s_%d_%d_%s_%d_SS_%d.mp3", studyData.mRecordFileYmd.replaceAll("-", ""),
                    studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, studyData.mReStudyCnt, sentence.mQuestionOrder);
        }

        // 빈칸채우기 녹음파일명 구하기
        for( int i=0; i<studyData.mVanishingQuestion.size(); i++ )
        {
            // Same naming for vanishing items, with VC and each item's question order.
            StudyData.VanishingQuestion vanishing = studyData.mVanishingQuestion.get(i);
            vanishing.mRecordFile = String.format(ServiceCommon.EXAM_RECORD_UPLOAD_PATH +
                            "%s_%d_%d_%s_%d_VC_%d.mp3", studyData.mRecordFileYmd.replaceAll("-", ""),
                    studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, studyData.mReStudyCnt, vanishing.mQuestionOrder);
        }

        //-------------------------------------------
        // 2. 리뷰 구성
        //-------------------------------------------
        if( !mIsStudyStopped )
        {
            // 이전 본문일 있을경우.
            if( recentUnit.mProductNo != 0 )
            {
                // 2.1 플래그 정의
                studyData.mIsReviewExist    = true;

                // 2.2 기본정보
                studyData.mReviewStudyPlanYmd   = recentUnit.mStudyPlanYmd;
                // Review data is built only for a fresh start with a review unit (product number
                // not 0); a resumed stopped study gets no review.
                studyData.mReviewProductNo      = recentUnit.mProductNo;
                studyData.mReviewStudyUnitCode  = recentUnit.mStudyUnitCode;
                studyData.mReviewReStudyCnt     = recentUnit.mReStudyCnt;
                studyData.mReviewStudyUnitNo    = recentUnit.mStudyUnitNo;
                studyData.mReviewProductName    = String.format("%s %d권 - %s", recentUnit.mSeriesName, recentUnit.mRealBookNo, recentUnit.mStudyUnitCode);

                studyData.mReviewSeriesNo       = recentUnit.mSeriesNo;
                studyData.mReviewSeriesName     = recentUnit.mSeriesName;
                studyData.mReviewBookNo         = recentUnit.mBookNo;

                // With the review-book option off, body audio is turned off; the body-video flag
                // is left untouched in that branch.
                if( studyOptionInfo.mIsReviewBook )
                {
                    studyData.mReviewIsBodyExist        = recentUnit.mIsCdnBFile;
                    studyData.mReviewISBodyVideoExist   = recentUnit.mIsCdnVideoFile;
                }
                else
                {
                    studyData.mReviewIsBodyExist        = false;
                }

                studyData.mReviewPracticeCnt    = 5;

                // 2.3 단어 정보
                studyData.mReviewWordQuestion = mDatabaseUtil.selectWordQuestion(customerNo,
                        recentUnit.mProductNo, recentUnit.mStudyUnitCode, recentUnit.mReStudyCnt, true);

                // 2.4 문장 정보
                studyData.mReviewSentenceQuestion = mDatabaseUtil.selectSentenceQuestion(customerNo,
                        recentUnit.mProductNo, recentUnit.mStudyUnitCode, recentUnit.mReStudyCnt, true);

                // 2.9 녹음파일 경로 생성
                for( int i=0; i<studyData.mReviewSentenceQuestion.size(); i++ )
                {
                    // Review recordings are named from the review unit's plan date, marked RS.
                    StudyData.SentenceQuestion sentence = studyData.mReviewSentenceQuestion.get(i);
                    sentence.mRecordFile = String.format(ServiceCommon.EXAM_RECORD_UPLOAD_PATH +
                            "%s_%d_%d_%s_%d_RS_%d.mp3", studyData.mReviewStudyPlanYmd.replaceAll("-", ""),
                            studyData.mCustomerNo, studyData.mReviewProductNo, studyData.mReviewStudyUnitCode, studyData.mReviewReStudyCnt, sentence.mQuestionOrder);
                }

                // 2.10 복습교재가 비었을경우
                if( !studyData.mReviewIsBodyExist && !studyData.mReviewISBodyVideoExist
                        && studyData.mReviewWordQuestion.size() == 0 && studyData.mReviewSentenceQuestion.size() == 0 )
                {
                    // No body audio, body video, words or sentences leaves nothing to review, so
                    // the review is dropped and the saved status is set to "RFN"; a unit code
                    // containing "R" also drops the review, without touching the status.
                    studyData.mIsReviewExist    = false;

                    // 현재상태 강제변경
                    StudyDataUtil.setCurrentStudyStatus(this, "RFN");
                }

                // R교재 포함일시
                if( studyData.mReviewStudyUnitCode.contains("R") )
                    studyData.mIsReviewExist    = false;
            }
        }
        // 녹음파일 변환
        convertYdaToOgg();
    }

    /**
     * 학습 단원(및 복습 단원)의 yda 파일을 모두 ogg로 컨버트
     */
    private void convertYdaToOgg()
    {
        // Collects the yda files of the unit, and of the review unit when a review remains, and
        // converts them on a YdaConverter that reports to mHandler as message 2. With no files it
        // skips conversion and goes straight to checkStoppedStudy.
        StudyData studyData = StudyData.getInstance();
        ArrayList<String> fileList = new ArrayList<String>();
        ArrayList<String> cdnFileList = ContentsUtil.getUnitContentListYda(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo,
            studyData.mSentenceQuestion.size(), studyData.mVanishingQuestion.size(),
                mDatabaseUtil.selectDictationCount(studyData.mProductNo, studyData.mStudyUnitCode), false, false, studyData.mIsAudioExist);
        fileList.addAll(cdnFileList);

        if(studyData.mIsReviewExist)
        {
            // The review list is requested with 0 vanishing items and a sentence count read from
            // the database.
            cdnFileList = ContentsUtil.getUnitContentListYda(studyData.mReviewSeriesNo, studyData.mReviewBookNo, studyData.mReviewStudyUnitNo,
                    mDatabaseUtil.selectSentenceQuestionCount(studyData.mReviewProductNo, studyData.mReviewStudyUnitCode), 0,
                    true, studyData.mReviewIsBodyExist);
            fileList.addAll(cdnFileList);
        }

        if( fileList.size() > 0 )
        {
            mYdaConvert = new YdaConverter(mHandler, fileList.toArray(new String[0]));
            mYdaConvert.start();
        }
        else
        {
            checkStoppedStudy();
        }
    }

    /**
     * 단원별 단어 음성파일 설정
     */
    public void setWordSoundFilePath()
    {
        // Assigns word audio paths for the unit and, when a review remains, for the review words;
        // units whose code contains "R" look up each file by the word's meaning instead of its
        // question text.
        StudyData studyData = StudyData.getInstance();
        // 단어 음성파일 지정
        for( int i=0; i<studyData.mWordQuestion.size(); i++ )
        {
            StudyData.WordQuestion word = studyData.mWordQuestion.get(i);
            if( studyData.mStudyUnitCode.contains("R") )
            {
                word.mSoundFile = ContentsUtil.getWordFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, word.mMeaning);
            }
            else
            {
                word.mSoundFile = ContentsUtil.getWordFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, word.mQuestion);
            }
        }

        if(studyData.mIsReviewExist)
        {
            // 단어 음성파일 지정
            for( int i=0; i<studyData.mReviewWordQuestion.size(); i++ )
            {
                StudyData.WordQuestion word = studyData.mReviewWordQuestion.get(i);
                word.mSoundFile = ContentsUtil.getWordFilePath(studyData.mReviewSeriesNo, studyData.mReviewBookNo, studyData.mReviewStudyUnitNo, word.mQuestion);
            }
        }
    }

    /**
     * 학습 파일 경로 구성 및 팝업콘텐츠 압축 해제
     */
    public void setStudySoundFilePath()
    {
        // Runs after a successful conversion and before checkStoppedStudy: it sets tag, audio,
        // popup folder, word, sentence, vanishing, dictation, ani-talk and movie paths, sets the
        // review paths when a review remains, and unpacks the popup content.
        StudyData studyData = StudyData.getInstance();
        // 오디오불이 태그
        studyData.mAudioTagFile = ContentsUtil.getTagFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        // 오디오
        studyData.mAudioSoundFile = ContentsUtil.getAudioFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        // contents폴더
        studyData.mPopupStudyPath = ContentsUtil.getPopupContentsPath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        
        // 단어 음성파일 지정
        for( int i=0; i<studyData.mWordQuestion.size(); i++ )
        {
            StudyData.WordQuestion word = studyData.mWordQuestion.get(i);
            if( studyData.mStudyUnitCode.contains("R") )
            {
                word.mSoundFile = ContentsUtil.getWordFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, word.mMeaning);
            }
            else
            {
                word.mSoundFile = ContentsUtil.getWordFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, word.mQuestion);
            }
        }

        // 문장 음성파일 지정
        for( int i=0; i<studyData.mSentenceQuestion.size(); i++ )
        {
            // Unit sentence and vanishing files are numbered by list position from 1, while review
            // sentences below use their question order.
            StudyData.SentenceQuestion sentence = studyData.mSentenceQuestion.get(i);
            sentence.mSoundFile = ContentsUtil.getSentenceFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i+1);
        }

        // 빈칸채우기 음성파일 지정
        for( int i=0; i< studyData.mVanishingQuestion.size(); i++ )
        {
            StudyData.VanishingQuestion vanishing = studyData.mVanishingQuestion.get(i);
            vanishing.mSoundFile = ContentsUtil.getVanishingFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i+1);
        }

        // 받아쓰기 폴더 검색
        int dictationCnt = mDatabaseUtil.selectDictationCount(studyData.mProductNo, studyData.mStudyUnitCode);
        // Dictation and ani-talk counts come from the database, with paths numbered from 1; a
        // count of 0 adds nothing.
        for( int i=0; i<dictationCnt; i++ )
        {
            studyData.mDictation.add(ContentsUtil.getDictationFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i+1));
        }

        // 애니톡 폴더 검색
        int aniTalkCnt = mDatabaseUtil.selectAniTalkCount(studyData.mProductNo, studyData.mStudyUnitCode);
        for( int i=0; i<aniTalkCnt; i++ )
        {
            studyData.mAniTalk.add(ContentsUtil.getAniTalkFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i+1));
        }

        // 동영상 파일 지정
        if( studyData.mIsMovieExist )
        {
            studyData.mMovieFile = ContentsUtil.getMovieFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        }

        if(studyData.mIsReviewExist)
        {
            // 본문 파일 지정
            if(studyData.mReviewIsBodyExist)
            {
                studyData.mReviewBodySoundFile = ContentsUtil.getBodyFilePath(studyData.mReviewSeriesNo, studyData.mReviewBookNo, studyData.mReviewStudyUnitNo);
            }

            // 본문 비디오 파일 지정
            if( studyData.mReviewISBodyVideoExist )
            {
                studyData.mReviewBodyVideoFile = ContentsUtil.getBodyVideoFilePath(studyData.mReviewSeriesNo, studyData.mReviewBookNo, studyData.mReviewStudyUnitNo);
            }

            // 단어 음성파일 지정
            for( int i=0; i<studyData.mReviewWordQuestion.size(); i++ )
            {
                StudyData.WordQuestion word = studyData.mReviewWordQuestion.get(i);
                word.mSoundFile = ContentsUtil.getWordFilePath(studyData.mReviewSeriesNo, studyData.mReviewBookNo, studyData.mReviewStudyUnitNo, word.mQuestion);
            }

            // 문장 음성파일 지정
            for( int i=0; i<studyData.mReviewSentenceQuestion.size(); i++ )
            {
                StudyData.SentenceQuestion sentence = studyData.mReviewSentenceQuestion.get(i);
                sentence.mSoundFile = ContentsUtil.getSentenceFilePath(studyData.mReviewSeriesNo, studyData.mReviewBookNo, studyData.mReviewStudyUnitNo, sentence.mQuestionOrder);
            }
        }

        // 팝업콘텐츠
        if( studyData.mIsZipExist )
        {
            // Any exception while unpacking is logged, and study preparation carries on.
            try
            {
                String zipFile = ContentsUtil.getPopupContentsFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo) + ".zip";
                
                // 압축 해제 성공 시 zip 파일 삭제
                if (!zipFile.isEmpty()) {
                    if (CommonUtil.unzip(zipFile, studyData.mPopupStudyPath)) {
                        File file = new File(zipFile);
                        if (file.exists()) 
                            file.delete();
                    }
                }
            }
            catch(Exception e)
            {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    }

    /**
     *  본문 시작
     */
    private void studyStart()
    {
        // Starts the study-log service, opens the screen for the saved progress, then finishes
        // this activity. A remaining review goes first through the review title screen. Otherwise
        // the status code picks the resume point, and each branch falls through the same chain
        // when a stage has no content: exam preparation (words, sentences or paragraphs),
        // dictation, movie review, outcome.
        StudyData studyData = StudyData.getInstance();
        // The study log is written every 10 s from here on, through the review ("R") and the unit ("S")
        startService(new Intent(this, SlogService.class));

        String studyStatus = studyData.mCurrentStatus;	// 현재 상태
        boolean isTestMode = ServiceCommon.IS_CONTENTS_TEST;

        if( studyData.mIsReviewExist )
        {
            // 이전교재 타이틀 인트로 실행
            int targetActivity = 0;
            // targetActivity is 0 whenever review body audio or video exists, else 1 when review
            // words exist, else 2 when review sentences exist.
            if( !studyData.mReviewIsBodyExist && !studyData.mReviewISBodyVideoExist )
            {
                if( studyData.mReviewWordQuestion.size() > 0 )
                    targetActivity = 1;
                else if( studyData.mReviewSentenceQuestion.size() > 0 )
                    targetActivity = 2;
            }
            Intent intent = new Intent(this, ReStudyTitlePaperActivity.class);
            intent.putExtra("targetActivity", targetActivity);
            startActivity(intent);
        }
        else
        {
            // 현재 상태에 따라 다음 학습 화면으로 이동
            if( studyStatus.equals("")
                    || studyStatus.equals("S01")
                    || studyStatus.equals("S11")
                    || studyStatus.equals("RFN") )
            {
                // A fresh start and the statuses "S01", "S11" and "RFN" begin at the audio title
                // screen when the unit has audio.
                if(studyData.mIsAudioExist)
                {
                    startActivity(new Intent(this, SmartStudyTitlePaperActivity.class));
                }
                else
                {
                    // Without audio the status is set to "S01" and study moves to the first later
                    // stage that has content.
                    StudyDataUtil.setCurrentStudyStatus(this, "S01");

                    if( studyData.mWordQuestion.size() > 0 || studyData.mSentenceQuestion.size() > 0
                            || (studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0) )
                    {
                        // titlepaper 학습데이터 구성
                        startActivity(new Intent(this, ExamPreparingTitlePaperActivity.class));
                    }
                    else
                    {
                        // 오디오컨트롤
                        if( studyData.mIsDictation && studyData.mDictation.size() > 0 )
                        {
                            startActivity(new Intent(this, DictationTitlePaperActivity.class));
                        }
                        else
                        {
                            if(studyData.mIsMovieExist)
                                startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                            else
                                startActivity(new Intent(this, StudyOutcomeActivity.class));
                        }
                    }
                }
            }
            else if( studyStatus.equals("S12")
                    || studyStatus.equals("S21") )
            {
                // "S12" and "S21" skip the audio stage and try exam preparation, dictation, movie
                // review, then the outcome screen.
                if( studyData.mWordQuestion.size() > 0 || studyData.mSentenceQuestion.size() > 0
                        || (studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0) )
                {
                    startActivity(new Intent(this, ExamPreparingTitlePaperActivity.class));
                }
                else if( studyData.mIsDictation && studyData.mDictation.size() > 0 )
                {
                    startActivity(new Intent(this, DictationTitlePaperActivity.class));
                }
                else
                {
                    if(studyData.mIsMovieExist)
                        startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                    else
                        startActivity(new Intent(this, StudyOutcomeActivity.class));
                }
            }
            else if( studyStatus.equals("S22") )
            {
                // "S22" tries each exam part on its own: words, then sentences, then paragraphs,
                // before dictation.
                if( studyData.mWordQuestion.size() > 0 )
                {
                    startActivity(new Intent(this, WordTitlePaperActivity.class));
                }
                else if( studyData.mSentenceQuestion.size() > 0 )
                {
                    startActivity(new Intent(this, SentenceTitlePaperActivity.class));
                }
                else if( studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0 )
                {
                    startActivity(new Intent(this, VanishingTitlePaperActivity.class));
                }
                else if( studyData.mIsDictation && studyData.mDictation.size() > 0 )
                {
                    startActivity(new Intent(this, DictationTitlePaperActivity.class));
                }
                else
                {
                    if(studyData.mIsMovieExist)
                        startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                    else
                        startActivity(new Intent(this, StudyOutcomeActivity.class));
                }
            }
            else if( studyStatus.equals("S31") )
            {
                // "S31" opens the word screen without checking for words.
                startActivity(new Intent(this, WordTitlePaperActivity.class));
            }
            else if( studyStatus.equals("S32")
                    || studyStatus.equals("S41") )
            {
                // "S32" and "S41" skip words and resume at sentences.
                if( studyData.mSentenceQuestion.size() > 0 )
                {
                    startActivity(new Intent(this, SentenceTitlePaperActivity.class));
                }
                else if( studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0 )
                {
                    startActivity(new Intent(this, VanishingTitlePaperActivity.class));
                }
                else if( studyData.mIsDictation && studyData.mDictation.size() > 0 )
                {
                    startActivity(new Intent(this, DictationTitlePaperActivity.class));
                }
                else
                {
                    if(studyData.mIsMovieExist)
                        startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                    else
                        startActivity(new Intent(this, StudyOutcomeActivity.class));
                }
            }
            else if( studyStatus.equals("S42")
                    || studyStatus.equals("S71") )
            {
                // "S42" and "S71" resume at paragraphs; below, "S51" and "S72" resume at
                // dictation, "S52" and "S61" at movie review, and "S62" at the outcome screen.
                if(studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0)
                {
                    startActivity(new Intent(this, VanishingTitlePaperActivity.class));
                }
                else if(studyData.mIsDictation && studyData.mDictation.size() > 0)
                {
                    startActivity(new Intent(this, DictationTitlePaperActivity.class));
                }
                else
                {
                    if(studyData.mIsMovieExist)
                        startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                    else
                        startActivity(new Intent(this, StudyOutcomeActivity.class));
                }
            }
            else if( studyStatus.equals("S51")
                    || studyStatus.equals("S72") )
            {
                if(studyData.mIsDictation && studyData.mDictation.size() > 0)
                {
                    startActivity(new Intent(this, DictationTitlePaperActivity.class));
                }
                else
                {
                    if(studyData.mIsMovieExist)
                        startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                    else
                        startActivity(new Intent(this, StudyOutcomeActivity.class));
                }
            }
            else if( studyStatus.equals("S52")
                    || studyStatus.equals("S61") )
            {
                if(studyData.mIsMovieExist)
                    startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
                else
                    startActivity(new Intent(this, StudyOutcomeActivity.class));
            }
            else if( studyStatus.equals("S62") )
            {
                startActivity(new Intent(this, StudyOutcomeActivity.class));
            }
        }

        // Reached on every path, including a status that matched none of the codes above, in which
        // case no screen is opened.
        finish();
    }

    // 다이얼로그 이벤트 콜백
    @Override
    public void onDialogDismiss(int result, int id)
    {
        // Routes each dialog's result by its id. Cancel matters only for the update dialog, which
        // then builds the list, and the LTE dialog, which turns the service notification off; the
        // offline notice logs out on any result.
        if(id == MSGBOX_ID_STOPPED_STUDY_NOTI)
        {
            if(result == BaseDialog.DIALOG_CONFIRM)
                studyStart();
        }
        else if(id == MSGBOX_ID_UPDOWN_REFRESH)
        {
            // Confirming the sync-error dialog retries the upload flow unless a unit download
            // runs.
            if(result == BaseDialog.DIALOG_CONFIRM && !mIsUnitDownload)
                mHandler.sendEmptyMessage(240);
        }
        else if(id == MSGBOX_ID_UPDOWN_COMPLETE)
        {
            // 완료 팝업은 별도 처리 없음
        }
        else if(id == MSGBOX_ID_BOOK_SELECT)
        {
            if( result == BaseDialog.DIALOG_CONFIRM )
                startContentsDownload( mSelectedIndex );
        }
        else if( id == MSGBOX_ID_UPDATE )
        {
            if(result == BaseDialog.DIALOG_CONFIRM)
            {
                startActivity(new Intent(this, IntroActivity.class));
                // Update confirmed: the intro screen opens and the session is logged out before
                // this screen closes.
                sendLogOutEvent2();
                finish();
            }
            else
            {
                startStudyBookSelect();
            }
        }
        else if(id == MSGBOX_ID_OFFLINE)
        {
            sendLogOutEvent2();
            finish();
        }
        else if(id == MSGBOX_ID_LTE_DOWNLOAD)
        {
            if( result == BaseDialog.DIALOG_CONFIRM )
                DownloadServiceAgent.RequestUpdate(mContext);
            else
                if( mServiceAgent != null ) mServiceAgent.setNotification(false);
            // Reset after either answer so a later CHECK_LTE can ask again.
            mIsLTECheck = false;
        }
    }

    /**
     * The loading dialog is closed before asking, since confirming continues to studyStart.
     */
    private void showStoppedStudyNotiDialog(String msg)
    {
        hideProgressDialog();
        mMsgBox = new MessageBox(this, 0, msg);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setId(MSGBOX_ID_STOPPED_STUDY_NOTI);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    private void showOfflineNotiDialog()
    {
        hideProgressDialog();
        mMsgBox = new MessageBox(this, 0, getString(R.string.string_offline_study_message));
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setId(MSGBOX_ID_OFFLINE);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    /**
     * A resumed study first shows a notice naming the unit and starts only on confirm; a fresh
     * start goes straight to studyStart.
     */
    private void checkStoppedStudy()
    {
        StudyData studyData = StudyData.getInstance();
        if( mIsStudyStopped )
            showStoppedStudyNotiDialog(studyData.mProductName + "의\n 중단된 학습을 이어서 진행합니다.");
        else
            studyStart();
    }

    /**
     * Opens at most one loading dialog; hideProgressDialog clears the field so a later call can
     * open another.
     */
    private void showProgressDialog()
    {
        if( mProgressDialog == null )
            mProgressDialog = LoadingDialog.show( this, R.string.string_common_loading, R.string.string_studying_file_preparing );
    }

    private void hideProgressDialog()
    {
        if( mProgressDialog != null && mProgressDialog.isShowing() )
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Chooses the text from ErrorData: the not-found code first, then storage problems matched by
     * message text, else the generic network text followed by the stored message. No id or dismiss
     * listener is set.
     */
    public void showDownloadNetworkErrorPopup()
    {
        if( ErrorData.getErrorCode() == ErrorData.ERROR_HTTP_FILE_NOT_FOUND )
        {
            mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_sync_updown_file_not_found));
        }
        else
        {
            if( ErrorData.getErrorMsg().contains("UNMOUNTED_STORAGE") || ErrorData.getErrorMsg().contains("NOT ENOUGH SPACE"))
            {
                mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_not_exist_storage_or_using_usb_disk));
            }
            else
            {
                mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_is_not_connected) + "\n" + ErrorData.getErrorMsg());
            }
        }
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.show();
    }

    /**
     * Offers retry (confirm) or cancel after a failed sync, closing the loading dialog first.
     */
    private void showSyncUpDownNetworkErrorDialog()
    {
        hideProgressDialog();
        mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_sync_updown_error) + "\n" + ErrorData.getErrorMsg());
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setCancelText(R.string.string_common_cancel);
        mMsgBox.setId(MSGBOX_ID_UPDOWN_REFRESH);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    private void showSyncUpDownCompleteDialog()
    {
        hideProgressDialog();
        mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_sync_updown_complete));
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setId(MSGBOX_ID_UPDOWN_COMPLETE);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    /**
     * Asks whether to continue downloading over LTE; onDialogDismiss handles both answers.
     */
    private void showLTEDownloadDialog()
    {
        mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_lte_download_check));
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setCancelText(R.string.string_common_cancel);
        mMsgBox.setId(MSGBOX_ID_LTE_DOWNLOAD);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    /**
     * Upload screen cancelled: this screen closes; any other result posts 222 to begin database
     * sync. The guide's return, with any result, marks the guide closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUESTCODE_UPLOAD == requestCode)
        {
            Log.i("", "resultCode:" + resultCode);
            if (resultCode == RESULT_CANCELED)
            {
                finish();
            } else
            {
                mHandler.sendEmptyMessage(222);
            }
        }
        else if(REQUESTCODE_GUIDE == requestCode)
        {
            mIsGuideClose = true;
        }
    }

    /**
     * Starts the upload half of sync with mHandler as its reply target. Without network it clears
     * the studying and sync-success flags and offers a retry.
     */
    public void syncUploadDatabaseTable()
    {
        if( CommonUtil.isAvailableNetwork(mContext, false) )
        {
            DatabaseSync dbSync = new DatabaseSync(this);
            dbSync.uploadSyncStart(mHandler);
        }
        else
        {
            Preferences.setStudying(mContext, false);
            Preferences.setSyncSuccess(mContext, false);

            ErrorData.setErrorMsg(ErrorData.ERROR_NOT_AVAILABLE_NETWORKS, "NOT_AVAILABLE_NETWORKS");
            showSyncUpDownNetworkErrorDialog();
        }
    }

    /**
     * Download half of sync, started by message 220; the offline handling matches the upload half.
     */
    public void syncDownloadDatabaseTable()
    {
        if( CommonUtil.isAvailableNetwork(mContext, false) )
        {
            DatabaseSync dbSync = new DatabaseSync(this);
            dbSync.downloadSyncStart(mHandler, Preferences.getCustomerNo(this));
        }
        else
        {
            Preferences.setStudying(mContext, false);
            Preferences.setSyncSuccess(mContext, false);

            ErrorData.setErrorMsg(ErrorData.ERROR_NOT_AVAILABLE_NETWORKS, "NOT_AVAILABLE_NETWORKS");
            showSyncUpDownNetworkErrorDialog();
        }
    }

    /**
     * Binds the download service while the screen is visible; a null agent doubles as the
     * not-bound marker.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if( mServiceAgent == null )
        {
            bindService(new Intent(this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only after the connection has delivered an agent.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if( mServiceAgent != null )
        {
            unbindService(serviceConnection);
            mServiceAgent = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        overridePendingTransition(0, 0); // 액티비티 변경시 화면 전환 애니메이션 설정
        hideProgressDialog();
        // Unregistration is wrapped so a failure is logged instead of thrown during teardown.
        try {
            unregisterReceiver(mDownloadReceiver);
        } catch (Exception e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
        mServiceAgent = null;
    }

    /**
     * Handles download-service events keyed by the event_type extra: CONTENTS_UPDATE starts the
     * service and marks a unit download active, DOWNLOAD_STATE updates progress and detects
     * priority completion, DOWNLOAD_FAIL reports and resets, DOWNLOAD_COMPLETE queues extra
     * content once, and CHECK_LTE asks the user.
     */
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT".equals(action))
            {
                switch (intent.getIntExtra("event_type", 0))
                {
                    case AgentEvent.DOWNLOAD_STATE:
                    {
                        Log.e(TAG, "DOWNLOAD_STATE " + String.format("Tot(%d/%d), Pri(%d/%d)",
                                intent.getIntExtra("total_position", 0),
                                intent.getIntExtra("total_count", 0),
                                intent.getIntExtra("priority_position", 0),
                                intent.getIntExtra("priority_count", 0)));

                        // 학습용
                        int priorityCnt = intent.getIntExtra("priority_count", 0);
                        int priorityPos = intent.getIntExtra("priority_position", 0);
                        if(priorityCnt != 0 && mDownloadingUnitPos != -1)
                        {
                            // Progress counts files present before the request plus the service's
                            // priority position: with 12 present, position 6 and a total of 20, it
                            // shows 90.
                            double currentPos = mUnitDownloadedCnt + priorityPos;
                            updateDownloadProgress( (int) (currentPos / mUnitTotalCnt * 100.0) );
                        }

                        // Both priority figures at 0 means the priority queue is empty;
                        // startContentsDownload runs again for mSelectedIndex, and mIsUnitDownload
                        // is cleared only afterwards. State broadcasts before CONTENTS_UPDATE
                        // never reach this branch.
                        if( priorityPos == 0 && priorityCnt == 0 && mDownloadingUnitPos != -1 && mIsUnitDownload )
                        {
                            // 우선순위 다운로드 완료 시 학습 진행
                            startContentsDownload( mSelectedIndex );
                            mIsUnitDownload = false;
                        }
                    }
                    break;
                    case AgentEvent.DOWNLOAD_FAIL:
                        Log.e(TAG, "DOWNLOAD_FAIL");
                        // Failures are acted on only while a unit download is active.
                        if(mIsUnitDownload)
                        {
                            switch (intent.getIntExtra("fail_reason", 0)) {
                                case AgentEvent.REASON_UNMOUNTED_STORAGE:
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "UNMOUNTED_STORAGE");
                                    break;
                                case AgentEvent.REASON_NOT_ENOUGH_SPACE:
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT ENOUGH SPACE");
                                    break;
                                case AgentEvent.REASON_NET_ERROR:
                                    // A network error is stored under the not-found code, so the
                                    // popup shows the missing-file text.
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_NOT_FOUND, "");
                                    break;
                                case AgentEvent.REASON_NOT_AVAILABLE_NETWORKS:
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT_AVAILABLE_NETWORKS");
                                    break;
                            }
                            showDownloadNetworkErrorPopup();
                            mIsUnitDownload = false;
                            setDownloadCancel();
                        }
                        break;
                    case AgentEvent.START_LEARNING:
                        Log.e(TAG, "START_LEARNING");
                        break;
                    case AgentEvent.CONTENTS_UPDATE:
                        Log.e(TAG, "CONTENTS_UPDATE");
                        // The service is told to start, and the unit download becomes active for
                        // keys, refresh and the failure and completion checks above.
                        DownloadServiceAgent.RequestStart(StudyBookSelectActivity.this);
                        mIsUnitDownload = true;
                        break;
                    case AgentEvent.DOWNLOAD_START:
                        Log.e(TAG, "DOWNLOAD_START");
                        break;
                    case AgentEvent.DOWNLOAD_STOP:
                        Log.e(TAG, "DOWNLOAD_STOP");
                        break;
                    case AgentEvent.DOWNLOAD_COMPLETE:
                        Log.e(TAG, "DOWNLOAD_COMPLETE");
                        // mExtraDownload is never reset, so the extra list is built on the first
                        // completion only.
                        if(!mExtraDownload)
                        {
                            mExtraDownload = true;
                            // 추가 다운로드 콘텐츠 리스트 구성
                            makeExtraDownloadContentList();
                        }
                        break;
                    case AgentEvent.CHECK_LTE:
                        Log.e(TAG, "CHECK_LTE");
                        if(!mIsLTECheck)
                        {
                            mIsLTECheck = true;
                            showLTEDownloadDialog();
                        }
                        break;
                }
            }
        }
    };

    /**
     * 다운로드 완료 후 추가 다운로드 콘텐츠 리스트 구성
     */
    private void makeExtraDownloadContentList()
    {
        // Builds extra-content download rows on a background thread, then posts 230 so the service
        // update request runs on the main thread. Without a context it skips the work but still
        // posts 230.
        new Thread("makeDownloadContentList")
        {
            @Override
            public void run()
            {
                if(mContext == null) {
                    mHandler.sendEmptyMessage(230);
                    return;
                }
                
                DatabaseUtil db = DatabaseUtil.getInstance(mContext);
                ArrayList<DatabaseData.DownloadStudyUnit> list =
                        db.selectTodayDownloadStudyUnit(Preferences.getCustomerNo(mContext));

                for( int i=0; i<list.size(); i++)
                {
                    DatabaseData.DownloadStudyUnit unit = list.get(i);
                    Map<String, String> fileList = ContentsUtil.getExtraDownloadContentList(unit);
                    for (Map.Entry<String, String> item : fileList.entrySet())
                    {
                        // Same content number as insertDownloadContentList, with each unit's own
                        // priority flag.
                        db.insertDownloadContent((unit.mSeriesNo * 1000) + (unit.mBookNo * 100) + (unit.mStudyUnitNo),
                                item.getKey(), item.getValue(), unit.mIsPriority);
                    }
                }

                mHandler.sendEmptyMessage(230);
            }
        }.start();
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread's looper; it is also handed to YdaConverter and DatabaseSync. Codes: 230 extra list
     * ready, 240 refresh, 222 sync start, 220 download sync, 221 and 211 sync errors, 210 sync
     * success, 2 yda conversion result.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 230:
                    // 추가 다운로드 리스트 구성 완료
                    DownloadServiceAgent.RequestUpdate(mContext);
                    break;
                case 240:
                    // 새로고침: 업로드 화면 실행
                    if (mProgressDialog == null)
                        mProgressDialog = LoadingDialog.show(mContext, R.string.string_common_loading, R.string.string_book_download_progress1);
                    // An open dialog is reused; the loading dialog stays up until the sync result,
                    // an error dialog, or this screen's destruction closes it.
                    startActivityForResult(new Intent(mContext, UploadActivity.class), REQUESTCODE_UPLOAD);
                    break;
                case 222:
                    // 동기화 처리
                    Preferences.setStudying(mContext, true);
                    // The studying flag stays set during sync; 210, 211 and the offline paths
                    // clear it.
                    syncUploadDatabaseTable();
                    break;
                case 220:
                    syncDownloadDatabaseTable();
                    break;
                case 221:
                    showSyncUpDownNetworkErrorDialog();
                    break;
                case 210:
                    hideProgressDialog();
                    showSyncUpDownCompleteDialog();
                    Preferences.setStudying(mContext, false);
                    Preferences.setSyncSuccess(mContext, true);

                    // After a successful sync the data and layout are rebuilt, so the list
                    // reflects the downloaded plan.
                    initData();
                    initLayout();

                    break;
                case 211:
                    Preferences.setStudying(mContext, false);
                    showSyncUpDownNetworkErrorDialog();
                    Preferences.setSyncSuccess(mContext, false);
                    break;

                case 2:
                    // yda 변환 결과
                    Log.e(TAG, "Convert Complete Success : " + msg.arg1);
                    // arg1 of 100 means conversion succeeded; paths are set and study proceeds.
                    // Any other value shows arg2 as the error code, closes the loading dialog and
                    // leaves the user on this screen.
                    if (msg.arg1 == 100)
                    {
                        setStudySoundFilePath();
                        checkStoppedStudy();
                    }
                    else
                    {
                        String msgBody = "학습 파일 준비에 실패하였습니다.\n" + "ERROR CODE : " + msg.arg2;
                        Toast.makeText(mContext, msgBody, Toast.LENGTH_SHORT).show();
                        CommonUtil.sendLog(mContext, mLogger, msgBody);
                        hideProgressDialog();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reply target for the app-version request: 200 with arg1 REQUEST_ID_VERSION carries the JSON
     * reply, and 201 builds the list without a version check.
     */
    private Handler mResponseHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 200:
                    if(msg.arg1 == REQUEST_ID_VERSION)
                        versionCheck((JSONObject) msg.obj);
                    break;
                case 201:
                    startStudyBookSelect();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * With network the list is built only after the version reply; offline it is built at once
     * unless offline sessions are pending, in which case the notice from onCreate ends the screen.
     */
    private void checkAppUpdate()
    {
        if(CommonUtil.isAvailableNetwork(mContext))
        {
            HttpJSONRequest network = new HttpJSONRequest(mContext);
            network.requestAppVersion(mResponseHandler, REQUEST_ID_VERSION);
        }
        else
        {
            if(Preferences.getOfflineStudyCnt(mContext) <= 0)
                startStudyBookSelect();
        }
    }

    /**
     * Compares the installed versionName with out1[0].app_version through
     * CommonUtil.getVersionValue; an older install gets the update dialog, otherwise the list is
     * built. Any exception is only logged, so the list is not built on that path.
     */
    private void versionCheck(JSONObject json)
    {
        try
        {
            String currentVersion = "";
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            JSONArray jArray = json.getJSONArray("out1");
            JSONObject obj = jArray.getJSONObject(0);

            String latestVersion = obj.getString("app_version");
            if(CommonUtil.getVersionValue(currentVersion) < CommonUtil.getVersionValue(latestVersion))
            {
                mMsgBox = new MessageBox(this, 0, R.string.string_msg_not_newest_version);
                mMsgBox.setConfirmText(R.string.string_msg_update);
                mMsgBox.setCancelText(R.string.string_common_cancel);
                mMsgBox.setId(MSGBOX_ID_UPDATE);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.show();
            }
            else
                startStudyBookSelect();
        }
        catch (Exception e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Loads today's units and builds the screen; reached from the version check, the offline path,
     * response 201 and a cancelled update.
     */
    private void startStudyBookSelect()
    {
        initData();
        initLayout();
    }
}
