/*
 * Shows the review book list and turns a tapped study unit into a ready-to-run lesson. On creation
 * it checks the device model against a bundled list, starts DownloadService and listens for its
 * agent broadcasts, then fills an expandable list in which each book row holds its units from the
 * database. Tapping a unit goes straight to building the shared StudyData singleton when its
 * content is fully downloaded. Otherwise it queues the unit's files as priority downloads and
 * waits for a broadcast reporting the priority queue empty before trying again. Building StudyData
 * ends by converting YDA files on a YdaConverter thread, whose message on mHandler sets the file
 * paths and opens ReviewStepSelectActivity. mInfoList and mReviewStudyBookList are parallel lists
 * indexed by the same book position.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.data.StudyData.SentenceQuestion;
import com.zalravan.hssb.student.standard.data.StudyData.VanishingQuestion;
import com.zalravan.hssb.student.standard.data.StudyData.WordQuestion;
import com.zalravan.hssb.student.standard.db.DatabaseData.DownloadStudyUnit;
import com.zalravan.hssb.student.standard.db.DatabaseData.ReviewStudyBook;
import com.zalravan.hssb.student.standard.db.DatabaseData.ReviewStudyBookUnit;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.service.AgentEvent;
import com.zalravan.hssb.student.standard.service.DownloadService;
import com.zalravan.hssb.student.standard.service.DownloadServiceAgent;
import com.zalravan.hssb.student.standard.ui.adapter.ReviewBookSelectListAdapter;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog.OnDialogDismissListener;
import com.zalravan.hssb.student.standard.ui.data.ReviewBookSelectListItem.ItemClickType;
import com.zalravan.hssb.student.standard.ui.data.ReviewBookSelectListItem.ItemInfo;
import com.zalravan.hssb.student.standard.ui.data.ReviewBookSelectListItem.OnItemClickListener;
import com.zalravan.hssb.student.standard.ui.data.ReviewStudyUnitListItem;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.util.YdaConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReviewBookSelectActivity extends BaseActivity implements OnItemClickListener, OnDialogDismissListener
{
    private static final String TAG = "[ReviewBookSelectActivity]";
    
    private ListView mBookListView = null;                                              // resource listview
    private ReviewBookSelectListAdapter mListAdapter = null;                            // resource listview adapter
    
    /**
     * One row model per book, index-aligned with mReviewStudyBookList; the adapter renders this
     * list and onItemClick toggles its expanded flags.
     */
    private ArrayList<ItemInfo> mInfoList = new ArrayList<>();
    /**
     * Book and unit records from DatabaseUtil.selectReviewUnit, read by position in every click,
     * download and study-data step.
     */
    private ArrayList<ReviewStudyBook> mReviewStudyBookList = new ArrayList<>();

    private DatabaseUtil mDatabaseUtil = null;
    /**
     * Book and unit positions of the unit whose download was last requested; -1 until then, and
     * DOWNLOAD_STATE skips the progress refresh while the unit position is still -1.
     */
    private int mDownloadingBookPos = -1;
    private int mDownloadingUnitPos = -1;
    /**
     * Set when CONTENTS_UPDATE starts the service and cleared once the priority queue drains or a
     * failure is reported, so DOWNLOAD_STATE resumes and DOWNLOAD_FAIL shows a popup only while it
     * is set.
     */
    private boolean mIsUnitDownload = false;
    
    private LoadingDialog mProgressDialog = null;    // 학습 진입 progress dialog
    /**
     * Conversion thread from the last convertYdaToOgg call; it reports back through mHandler.
     */
    private YdaConverter mYdaConvert = null;
    /**
     * Last clicked book and unit positions; the DOWNLOAD_STATE handler re-enters
     * startContentsDownload with these, not with mDownloadingBookPos and mDownloadingUnitPos.
     */
    private int selectBookPos = -1;
    private int selectUnitPos = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        setContentView(R.layout.review_book_select);
        super.onCreate(savedInstanceState);       

        // 태블릿 Device 확인
        if (deviceModelValidation(this) == false)
        {
            // 지원하지 않는 단말인 경우
            mMsgBox = new MessageBox(ReviewBookSelectActivity.this, 0, R.string.string_msg_not_support_device);
            // On an unsupported device only this message box is shown: no service, receiver or
            // list is set up, and onDialogDismiss does nothing when it closes.
            mMsgBox.setOnDialogDismissListener(this);
            mMsgBox.show();
        }                
        else
        {
            // These settings are applied before the service starts and before initLayout reads
            // ServiceCommon.SERVER_URL for the thumbnails.
            ServiceCommon.IS_CONTENTS_TEST = true;
            Preferences.setUseDataNetwork(this, true);
            ServiceCommon.setServerUrl(this);
            
            // DownloadService 시작
            Intent downloadServices = new Intent(this, DownloadService.class);
            startService(downloadServices);        
            
            // 다운로드 리시버
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Apps targeting Android 14 must state whether a runtime receiver for non-system
                // broadcasts is exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this
                // app, while older versions take the two-argument form.
                registerReceiver(
                    mDownloadReceiver,
                    new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"),
                    Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                registerReceiver(mDownloadReceiver, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"));
            }
            
            // 교재 선택 layout 초기화
            initLayout();
        }
    }
    
    // 교재 목록 layout을 초기화 한다.
    private void initLayout()
    {
        // Builds one ItemInfo per ReviewStudyBook in database order, all collapsed, with every
        // unit marked not studied and studyable; download percentages stay unset until a book is
        // expanded.
        TextView titlebar_text = (TextView)findViewById(R.id.titlebar_text);
        titlebar_text.setText("교재 선택");

        mBookListView = (ListView)findViewById(R.id.book_listview);
        mDatabaseUtil = DatabaseUtil.getInstance(this);
        
        // resource listview
        mListAdapter = new ReviewBookSelectListAdapter(this, mInfoList, this);
        mListAdapter.setDisListView(mBookListView);
        mBookListView.setAdapter(mListAdapter);
        
        mReviewStudyBookList = mDatabaseUtil.selectReviewUnit();
        showTitlebarSettingMenu();
        for (int i = 0; i < mReviewStudyBookList.size(); i++)
        {
            ItemInfo itemInfo = new ItemInfo();            
            ReviewStudyBook reviewBook = mReviewStudyBookList.get(i);
            // With series name "S", mBookNo 3 and mSeriesNo 12, the row title reads "S 3권 [12_3]".
            itemInfo.mBookName = String.format("%s %d권 [%d_%d]", reviewBook.mSeriesName, reviewBook.mBookNo, reviewBook.mSeriesNo, reviewBook.mBookNo);
            itemInfo.mIsExpanded = false;
            // The thumbnail uses mRealBookNo, not mBookNo: series 12 with real book 5 gives
            // SERVER_URL + "images/books/main/12_5.jpg".
            String thumFileName = String.format("books/main/%d_%d.jpg", reviewBook.mSeriesNo, reviewBook.mRealBookNo);
            itemInfo.mThumbnail = ServiceCommon.SERVER_URL + "images/" + thumFileName;
            
            for (int j = 0; j < reviewBook.mUnitList.size(); j++)
            {
                ReviewStudyBookUnit unit = reviewBook.mUnitList.get(j);
                ReviewStudyUnitListItem.ItemInfo reviewItemInfo = new ReviewStudyUnitListItem.ItemInfo();
                reviewItemInfo.mIsStudied = false;
                reviewItemInfo.mStudyUnitNumber = unit.mStudyUnitNo;
                reviewItemInfo.mIsPossibleStudy = true;
                itemInfo.mUnitList.add(reviewItemInfo);
            }
            mInfoList.add(itemInfo);
        }        
        mListAdapter.setItemInfoList(mInfoList);
    }
    
    // assets의 device 목록에 현재 단말 모델이 포함되어 있는지 확인한다 (목록이 비어 있으면 모든 단말 지원)
    public boolean deviceModelValidation(Context context)
    {
        // Returns true when the URL-encoded, uppercased Build.MODEL contains any line of the asset
        // file "device" as a case-sensitive substring, or when no lines were read. A model "SM
        // T500" encodes to "SM+T500", so a line "T500" matches it; an empty line in the file
        // matches every model.
        BufferedReader br = null;
        List<String> deviceList = new ArrayList<String>();
        String strDeviceModel = "";
        try {
            // If encoding fails the model stays "", so only an empty line in the file can match
            // it.
            strDeviceModel = URLEncoder.encode(Build.MODEL, "UTF-8").toUpperCase();
        } catch (UnsupportedEncodingException e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
     
        try
        {
            // If the asset cannot be opened or read, the lines read so far are kept; with none,
            // the list is empty and the empty-list rule below accepts every device.
            br = new BufferedReader(new InputStreamReader(getAssets().open("device")));
            
            String line = "";
            while((line = br.readLine()) != null)
            {
                deviceList.add(line);
            }                
        }
        catch(IOException e)
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null) br.close();
            }
            catch (IOException e)
            {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }            
        }
            
        boolean isValidation = false;            
        for (int i = 0; i < deviceList.size(); i++)
        {
            Log.e(TAG, "deviceList : " + i + " " + deviceList.get(i));
            if (strDeviceModel.contains(deviceList.get(i)))
            {
                isValidation = true;
                break;
            }
        }
        
        // ALL SURPPROT
        if (deviceList.size() == 0)
        {
            isValidation = true;
            Log.e(TAG, "deviceList size is 0, all device support");
        }
        
        return isValidation;
    }

    // 목록에서 아이템을 클릭한 경우 이벤트
    @Override
    public void onItemClick(View view, ItemClickType clickType, int pos) 
    {
        // 아이템이 펼쳐진 아이템을 찾는다
        int bookPos = mBookListView.getPositionForView(view);
        // Book rows act as an accordion: a book click toggles that row, collapses all others and,
        // on expand, refreshes each unit's download percent from ContentsUtil. Any other click
        // type starts preparing unit pos of that book. Both positions are stored first, even for
        // book clicks, so a later DOWNLOAD_STATE resume uses whichever row was clicked last.
        selectBookPos = bookPos;
        selectUnitPos = pos;
        Log.e(TAG, "onItemClick pos : " + bookPos + " " + pos);
        if (clickType == ItemClickType.CLICK_TYPE_BOOK)
        {
            for (int i = 0; i < mInfoList.size(); i++)
            {
                ItemInfo itemInfo = mInfoList.get(i);
                if (i == bookPos)
                {
                    itemInfo.mIsExpanded = !itemInfo.mIsExpanded;
                    if (itemInfo.mIsExpanded)
                    {
                        ReviewStudyBook reviewBook = mReviewStudyBookList.get(bookPos);
                        ArrayList<ReviewStudyBookUnit> unitList = reviewBook.mUnitList;
                        for (int j = 0; j < unitList.size(); j++)
                        {
                            int percent = ContentsUtil.getUnitContentDownlaodPercent(this, reviewBook.mProductNo, reviewBook.mSeriesNo, reviewBook.mBookNo, 
                                    unitList.get(j).mRealBookNo, unitList.get(j).mStudyUnitNo, unitList.get(j).mStudyUnitCode, null);
                            // Unit rows are index-aligned with reviewBook.mUnitList, so unit j's
                            // percent goes to row j.
                            itemInfo.mUnitList.get(j).mContentDownloadPercent = percent;                    
                        }
                    }
                }
                else
                {
                    itemInfo.mIsExpanded = false;
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
        else
        {
            startContentsDownload(bookPos, pos);            
        }
    }
    
    /**
     * Shows the loading dialog, then checks how much of the unit is downloaded. At exactly 100 it
     * builds the study data at once. Otherwise it makes this unit the only priority download,
     * records its file list in the download table, stores its positions and asks DownloadService
     * to update. The receiver calls this method again when the priority queue is empty, so a
     * finished unit then takes the 100 branch and an unfinished one repeats the request.
     */
    private void startContentsDownload(int bookPos, int pos)
    {
        showProgressDialog();
        ReviewStudyBook reviewBook = mReviewStudyBookList.get(bookPos);
        ReviewStudyBookUnit unit = reviewBook.mUnitList.get(pos);
        
        int contentPercent = ContentsUtil.getUnitContentDownlaodPercent(this, reviewBook.mProductNo, reviewBook.mSeriesNo, reviewBook.mBookNo, 
                unit.mRealBookNo, unit.mStudyUnitNo, unit.mStudyUnitCode, null);
        if (contentPercent == 100)
        {
            makeStudyData(bookPos, pos);
        }
        else
        {
            // 기존 다운로드 콘텐츠의 우선순위를 해제한다.
            mDatabaseUtil.updateDownloadContentNoPriority();
            
            DownloadStudyUnit info = new DownloadStudyUnit();
            info.mProductNo = reviewBook.mProductNo;
            info.mSeriesNo = reviewBook.mSeriesNo;                 
            info.mBookNo =  reviewBook.mBookNo;
            info.mStudyUnitNo = unit.mStudyUnitNo;
            info.mStudyUnitCode = unit.mStudyUnitCode;
            
            // The counts and existence flags below are what ContentsUtil.getDownloadContentList
            // reads to list the unit's files.
            info.mDictationCnt = mDatabaseUtil.selectDictationCount(reviewBook.mProductNo, unit.mStudyUnitCode);
            info.mIsCdnBFile = mDatabaseUtil.isExistBody(reviewBook.mProductNo, unit.mStudyUnitCode);
            info.mWordQuestionList = mDatabaseUtil.selectWordQuestionWordList(reviewBook.mProductNo, unit.mStudyUnitCode);
            info.mSentenceQuestionCnt = mDatabaseUtil.selectSentenceQuestionCount(reviewBook.mProductNo, unit.mStudyUnitCode);
            info.mVanishingQuestionCnt = mDatabaseUtil.selectVanishingQuestionCount(reviewBook.mProductNo, unit.mStudyUnitCode);        
            info.mAniTalkCnt = mDatabaseUtil.selectAniTalkCount(reviewBook.mProductNo, unit.mStudyUnitCode);      
            info.mIsMovie = mDatabaseUtil.isExistMovie(reviewBook.mProductNo, unit.mStudyUnitCode); 
            
            // Marks this unit's entries as priority, after the call above cleared the flag on
            // earlier entries.
            info.mIsPriority = true;
            info.mIsCdnVideoFile = mDatabaseUtil.isExistBodyVideo(reviewBook.mProductNo, unit.mStudyUnitCode);
            
            info.mIsCdnAudio = mDatabaseUtil.isExistAudio(reviewBook.mProductNo, unit.mStudyUnitCode);
            info.mIsCdnZip = mDatabaseUtil.isExistZip(reviewBook.mProductNo, unit.mStudyUnitCode);
            
            // DownloadStudyUnit의 데이터를 컨텐츠 목록으로 만들어서 DorwnloadContent 테이블에 insert한다.
            insertDownloadContentList(info);
            
            // Positions are stored only on this branch, so setDownloadItemInfo refreshes the row
            // of the most recently requested unit.
            mDownloadingBookPos = bookPos;
            mDownloadingUnitPos = pos;
            
            // DownloadService에 업데이트를 요청한다
            DownloadServiceAgent.RequestUpdate(this);
        }
    }
    
    /**
     * Writes one download-table row per entry of the map from ContentsUtil.getDownloadContentList,
     * each tagged with a number built from series, book and unit and with the unit's priority
     * flag.
     */
    private void insertDownloadContentList(DownloadStudyUnit info)
    {      
        Map<String, String> downloadContentList = ContentsUtil.getDownloadContentList(info);
        Iterator<Map.Entry<String, String>> iteratorContent = downloadContentList.entrySet().iterator();
        while(iteratorContent.hasNext())
        {
            Map.Entry<String, String> entryContent = iteratorContent.next();                    
            // Series 12, book 3, unit 5 gives 12000 + 300 + 5 = 12305.
            mDatabaseUtil.insertDownloadContent(info.mSeriesNo * 1000 + info.mBookNo * 100 + info.mStudyUnitNo, 
                    entryContent.getKey(), entryContent.getValue(), info.mIsPriority);
        }
    }
    
    /**
     * Recomputes the download percent of the unit at mDownloadingBookPos and mDownloadingUnitPos
     * and redraws the list; both positions must already be set, since -1 would fail the list
     * lookups.
     */
    private void setDownloadItemInfo()
    {
        ItemInfo bookItem = mInfoList.get(mDownloadingBookPos);
        ReviewStudyUnitListItem.ItemInfo unitItem = bookItem.mUnitList.get(mDownloadingUnitPos);
        
        ReviewStudyBook reviewBook = mReviewStudyBookList.get(mDownloadingBookPos);
        ReviewStudyBookUnit unit = reviewBook.mUnitList.get(mDownloadingUnitPos);
        
        int percent = ContentsUtil.getUnitContentDownlaodPercent(this, reviewBook.mProductNo, reviewBook.mSeriesNo, reviewBook.mBookNo, 
                unit.mRealBookNo, unit.mStudyUnitNo, unit.mStudyUnitCode, null);
        
        unitItem.mContentDownloadPercent = percent;
        mListAdapter.notifyDataSetChanged();
    }
    
 // 다운로드 진행상태 수신 받기 위한 리시버
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver()
    {
        // Only CONTENTS_UPDATE, DOWNLOAD_STATE and DOWNLOAD_FAIL change state here; the other
        // events are only logged.
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT".equals(intent.getAction()))
            {
                switch (intent.getIntExtra("event_type", 0))
                {
                    case AgentEvent.START_LEARNING:
                    {
                        Log.e(TAG, "START_LEARNING");
                        break;
                    }
                    case AgentEvent.CONTENTS_UPDATE:
                    {
                        Log.e(TAG, "CONTENTS_UPDATE");
                        // DownloadService를 시작한다.
                        DownloadServiceAgent.RequestStart(ReviewBookSelectActivity.this);
                        // From here on, DOWNLOAD_STATE and DOWNLOAD_FAIL act on the download as
                        // one this screen requested.
                        mIsUnitDownload = true;
                        break;
                    }
                    case AgentEvent.DOWNLOAD_START:
                    {
                        Log.e(TAG, "DOWNLOAD_START");                
                        break;
                    }
                    case AgentEvent.DOWNLOAD_STOP:
                    {                
                        Log.e(TAG, "DOWNLOAD_STOP");
                        break;

                    }
                    case AgentEvent.DOWNLOAD_STATE:
                    {
                        // Only the priority counters drive the logic below; missing extras read as
                        // 0.
                        int totCount = intent.getIntExtra("total_count", 0);
                        int totPos = intent.getIntExtra("total_position", 0);
                        int priCount = intent.getIntExtra("priority_count", 0);
                        int priPos = intent.getIntExtra("priority_position", 0);
                        
                        Log.e(TAG, "DOWNLOAD_STATE " + String.format("Tot(%d/%d), Pri(%d/%d)", totPos, totCount, priPos, priCount));

                        if (mDownloadingUnitPos != -1)
                        {
                            setDownloadItemInfo();
                        }
                        
                        // 우선순위 다운로드가 끝나면 선택한 강의로 학습을 진행한다
                        if (priPos == 0 && priCount == 0)
                        {                
                            // Both counters at 0 with the flag set resumes the last clicked unit;
                            // clearing the flag right after keeps later DOWNLOAD_STATE events from
                            // re-entering until another CONTENTS_UPDATE sets it again.
                            if (mDownloadingUnitPos != -1 && mIsUnitDownload)
                            {
                                startContentsDownload(selectBookPos, selectUnitPos);
                                mIsUnitDownload = false;
                            }
                        }
                        break;
                    }                    
                    case AgentEvent.DOWNLOAD_COMPLETE:
                    {
                        Log.e(TAG, "DOWNLOAD_COMPLETE");
                        break;
                    }
                    case AgentEvent.DOWNLOAD_FAIL:
                    {    
                        Log.e(TAG, "DOWNLOAD_FAIL");
                        
                        // Failures are ignored unless the flag is set.
                        if (mIsUnitDownload)
                        {
                            // sdcard의 유무와 용량 부족 확인
                            int failReasonType = intent.getIntExtra("fail_reason", 0);
                            // A reason matching none of the cases leaves ErrorData with whatever
                            // it held before, and the popup still shows.
                            switch (failReasonType) 
                            {
                                case AgentEvent.REASON_NOT_AVAILABLE_NETWORKS:                                                                            
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT_AVAILABLE_NETWORKS");                                                        
                                    break;
                                case AgentEvent.REASON_NOT_ENOUGH_SPACE:    
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "NOT ENOUGH SPACE");                                
                                    break;
                                case AgentEvent.REASON_NET_ERROR:
                                    String response = intent.getStringExtra("response_info");                                
                                    // The message is only the last path segment of response_info,
                                    // so "a/b/c.mp3" gives "c.mp3".
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_NOT_FOUND, getDownloadUrltoFileName(response));
                                    break;
                                case AgentEvent.REASON_UNMOUNTED_STORAGE:
                                    ErrorData.setErrorMsg(ErrorData.ERROR_HTTP_FILE_DOWNLOAD, "UNMOUNTED_STORAGE");
                                    break;
                            }
                            showDownloadNetworkErrorPopup();
                            mIsUnitDownload = false;
                        }                
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    };
    
    /**
     * The receiver is registered only on a supported device, so on the other path
     * unregisterReceiver throws IllegalArgumentException; the catch logs it instead of crashing.
     */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Zero animation resources turn off the transition animation.
        overridePendingTransition(0, 0);
        // 다운로드 리시버 해제
        try 
        {
            unregisterReceiver(mDownloadReceiver);
        } 
        catch (Exception e) 
        {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Hides the loading dialog and shows the error stored in ErrorData: the file-not-found text
     * for ERROR_HTTP_FILE_NOT_FOUND and the network-error text for any other code, each followed
     * by ErrorData's message on a new line.
     */
    public void showDownloadNetworkErrorPopup() 
    {
        hideProgressDialog();
        if (ErrorData.getErrorCode() == ErrorData.ERROR_HTTP_FILE_NOT_FOUND) 
        {
            mMsgBox = new MessageBox(ReviewBookSelectActivity.this, 0, getString(R.string.string_msg_sync_updown_file_not_found) + "\n" + ErrorData.getErrorMsg());
        } 
        else 
        {
            mMsgBox = new MessageBox(ReviewBookSelectActivity.this, 0, getString(R.string.string_msg_sync_updown_network_error) + "\n" + ErrorData.getErrorMsg());            
        }
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }
    
    /**
     * Both the unsupported-device box and the download error box report here; nothing happens on
     * dismiss, so the activity stays open.
     */
    @Override
    public void onDialogDismiss(int nMsgBoxButtonType, int id) 
    {
    }
    
    /**
     * Creates the dialog only when none is held, so repeated calls during one preparation show a
     * single dialog.
     */
    private void showProgressDialog()
    {   
        if(mProgressDialog == null)
        {
            mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading, R.string.string_studying_file_preparing);
        }
    }
    
    /**
     * After dismissing, the reference is cleared so the next showProgressDialog creates a new
     * dialog.
     */
    private void hideProgressDialog()
    {
        if(mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    // 강의 데이터를 만들기 위한 메소드
    // Database 의 자료룰 활용하여 StudyData 로 만들고, 이를 활용하여 강의를 진행할 수 있도록 설정한다.
    public void makeStudyData(int bookPos, int unitPos)
    {
        // Resets the StudyData singleton and fills it for the chosen unit: fixed lesson options,
        // book and unit identity, questions and content flags from the database, video file paths,
        // and upload names for sentence and vanishing recordings. It then hands off to
        // convertYdaToOgg; the sound paths are filled in later by setStudySoundFilePath once
        // conversion succeeds.
        StudyData.clear();
        StudyData studyData = StudyData.getInstance();
        
        // 학습 환경 설정
        studyData.mIsAutoArtt = true;               // arrt setting
        studyData.mIsCaption = true;                // caption setting
        studyData.mIsStudyGuide = true;             // learning guide setting
        studyData.mIsFastRewind = true;             // Fast/rewind setting        
        studyData.mIsDictation = true;              // dictation setting
        studyData.mIsParagraph = true;              // 문단반복 setting(?)  
        
        studyData.mCustomerNo = 1111;
        
        // REVIEW STUDY BOOK
        ReviewStudyBook reviewBook = mReviewStudyBookList.get(bookPos);
        ReviewStudyBookUnit unit = reviewBook.mUnitList.get(unitPos);
        
        studyData.mStudyPlanYmd = CommonUtil.getCurrentYYYYMMDD2();
        studyData.mCurrentStatus = "";                   // 복습테스트 진입 여부 확인을 위한 변수 설정(없음)
        studyData.mProductNo = reviewBook.mProductNo;
        studyData.mStudyUnitCode = unit.mStudyUnitCode;
        studyData.mStudyUnitNo = unit.mStudyUnitNo;
        studyData.mReStudyCnt = 0;
        // With series 12, book 3, unit 5, series name "S", real book 7 and unit code "U1" this
        // reads "[12_3_5] S 7권 - U1"; the bracket uses mBookNo but the volume text uses
        // mRealBookNo.
        studyData.mProductName = String.format("[%d_%d_%d] %s %d권 - %s", reviewBook.mSeriesNo, reviewBook.mBookNo, unit.mStudyUnitNo, reviewBook.mSeriesName, reviewBook.mRealBookNo, unit.mStudyUnitCode);
        studyData.mRealBookNo = reviewBook.mRealBookNo;
        studyData.mSeriesNo = reviewBook.mSeriesNo;
        studyData.mSeriesName = reviewBook.mSeriesName;
        studyData.mBookNo = reviewBook.mBookNo;
        studyData.mPracticeCnt = 5;
        
        studyData.mAudioStudyTime = 0;
        studyData.mWordQuestion = mDatabaseUtil.selectWordQuestion(0, reviewBook.mProductNo, unit.mStudyUnitCode, 0, false);
        studyData.mSentenceQuestion = mDatabaseUtil.selectSentenceQuestion(0, reviewBook.mProductNo, unit.mStudyUnitCode, 0, false);
        studyData.mVanishingQuestion = mDatabaseUtil.selectVanishingQuestion(0, reviewBook.mProductNo, unit.mStudyUnitCode, 0);
        studyData.mIsMovieExist = mDatabaseUtil.isExistMovie(reviewBook.mProductNo, unit.mStudyUnitCode);
        studyData.mIsAudioExist = mDatabaseUtil.isExistAudio(reviewBook.mProductNo, unit.mStudyUnitCode);
        studyData.mIsZipExist = mDatabaseUtil.isExistZip(reviewBook.mProductNo, unit.mStudyUnitCode);
        
        studyData.mPopquizSkip = mDatabaseUtil.selectPopquizSkip(reviewBook.mProductNo, unit.mStudyUnitCode);
        
        // One video path is added per count from getVTag, numbered from 1; a count of 0 adds none.
        int vTag = ContentsUtil.getVTag(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);        
        for (int i = 0; i < vTag; i++)
        {
            studyData.mVideoFile.add(ContentsUtil.getVideoFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i + 1));
        }
        
        // The record directories are made before the record paths are reset and before upload
        // names under EXAM_RECORD_UPLOAD_PATH are assigned below.
        CommonUtil.makeDirs(ServiceCommon.AUDIO_RECORD_PATH);
        CommonUtil.makeDirs(ServiceCommon.EXAM_RECORD_PATH);
        CommonUtil.makeDirs(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
        
     // 모든 녹음 오디오 데이터를 초기화 함 
        StudyDataUtil.initAudioRecordPath();
        
        for(int i = 0; i < studyData.mSentenceQuestion.size(); i++)
        {
            SentenceQuestion studyDataInfo = studyData.mSentenceQuestion.get(i);
            // Each name joins the plan date with dashes removed, customer number, product number,
            // unit code, restudy count and question order; with product 7, unit "U1" and order 3
            // it ends "_1111_7_U1_0_SS_3.mp3".
            studyDataInfo.mRecordFile = String.format(ServiceCommon.EXAM_RECORD_UPLOAD_PATH + "%s_%d_%d_%s_%d_SS_%d.mp3", 
                    studyData.mStudyPlanYmd.replaceAll("-", ""), studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, 
                    studyData.mReStudyCnt, studyDataInfo.mQuestionOrder);  
        }
        
        for(int i = 0; i < studyData.mVanishingQuestion.size(); i++)
        {
            VanishingQuestion question = studyData.mVanishingQuestion.get(i);
            // Same pattern with VC in place of SS, but the date part comes from mRecordFileYmd
            // instead of mStudyPlanYmd.
            question.mRecordFile = String.format(ServiceCommon.EXAM_RECORD_UPLOAD_PATH + "%s_%d_%d_%s_%d_VC_%d.mp3", 
                    studyData.mRecordFileYmd.replaceAll("-", ""), studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, 
                    studyData.mReStudyCnt, question.mQuestionOrder);
        }
        
        // 본문여부 확인
        if (mDatabaseUtil.isExistBody(reviewBook.mProductNo, unit.mStudyUnitCode))
        {   
            // mReviewIsBodyExist also makes convertYdaToOgg add the body files to the conversion
            // list.
            studyData.mReviewIsBodyExist = true;
            studyData.mReviewBodySoundFile = ContentsUtil.getBodyFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        }
        
        if (mDatabaseUtil.isExistBodyVideo(reviewBook.mProductNo, unit.mStudyUnitCode))
        {
            studyData.mReviewISBodyVideoExist = true;
            studyData.mReviewBodyVideoFile = ContentsUtil.getBodyVideoFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        }
        
     // Yda 를 Ogg 로 변환
        convertYdaToOgg();
    }
    
    // Yda 를 Ogg 로 변환
    private void convertYdaToOgg()
    {        
        // 학습 파일을 변환해야하는 시간이 걸리는케이스이므로 쓰레드로 처리
        StudyData studyData = StudyData.getInstance();
                
        // Collects the unit's YDA file list, plus the body files when mReviewIsBodyExist, and
        // starts a YdaConverter thread on it, whose result arrives as a message on mHandler. With
        // an empty list nothing is converted and ReviewStepSelectActivity opens at once.
        ArrayList<String> convertConentsList = new ArrayList<String>();
        
        ArrayList<String> unitList = ContentsUtil.getUnitContentListYda(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, 
                studyData.mSentenceQuestion.size(), studyData.mVanishingQuestion.size(), 
                mDatabaseUtil.selectDictationCount(studyData.mProductNo, studyData.mStudyUnitCode), false, false, studyData.mIsAudioExist);
        
        convertConentsList.addAll(unitList);
                
        if (studyData.mReviewIsBodyExist)
        {
            ArrayList<String> unitBody = ContentsUtil.getUnitContentListYda(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
            convertConentsList.addAll(unitBody);
        }
        
        // 변환할 항목이 있는 경우에 변환 스레드 실행
        String[] convertInfo = null; 
       
        int convertCount = convertConentsList.size();
        if (convertCount > 0)
        {
            // 변환 파일의 파일명 배열을 만들어서 스레드로 변환을 실시            
            convertInfo = new String[convertCount];                
            // toArray fills the presized convertInfo array, since its length equals the list size.
            mYdaConvert = new YdaConverter(mHandler, convertConentsList.toArray(convertInfo));
            mYdaConvert.start();            
        }
        else
        {
            // progress dialog hide
            hideProgressDialog();        
            // 선택화면 이동
            Intent intent = new Intent(mContext, ReviewStepSelectActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it runs on the main looper and can dismiss dialogs and start activities when YdaConverter
     * posts to it. Only what 2 is handled: arg1 must be exactly 100 for the lesson to open, and
     * any other value shows a toast, logs and leaves the user on this screen.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // 학습 파일 변환 완료 시
                case 2:
                    Log.e(TAG, "Convert Complete Success : " + msg.arg1);
                    if (msg.arg1 == 100)
                    {
                        // Paths are set only after conversion and before the next screen reads
                        // StudyData.
                        setStudySoundFilePath();
                        hideProgressDialog(); // progress dialog hide
                        Intent intent = new Intent(mContext, ReviewStepSelectActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(mContext, "학습 파일 준비에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
                        CommonUtil.sendLog(mContext, mLogger, "ReviewBookSelectActivity 학습 파일 준비에 실패 하였습니다.");
                        hideProgressDialog(); // progress dialog hide
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    // StudyData에 있는 항목의 실제 파일 경로를 설정한다
    public void setStudySoundFilePath()
    {
        // Fills in StudyData's file paths from the loaded questions and from fresh database
        // counts, and unpacks the popup zip when one exists. It must run after makeStudyData has
        // set the series, book, unit and question fields it reads.
        StudyData studyData = StudyData.getInstance();   
        studyData.mAudioTagFile = ContentsUtil.getTagFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        studyData.mAudioSoundFile = ContentsUtil.getAudioFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        studyData.mPopupStudyPath = ContentsUtil.getPopupContentsPath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
     
        for(int i = 0; i < studyData.mWordQuestion.size(); i++)
        {
            WordQuestion studyDataInfo = studyData.mWordQuestion.get(i);
     
            // 한글 또는 숫자인 경우는 뜻 파일을 참조하도록 한다.
            if ((CommonUtil.isKorean(studyDataInfo.mQuestion) == false) && (CommonUtil.isNum(studyDataInfo.mQuestion) == false)) 
            {
                studyDataInfo.mSoundFile = ContentsUtil.getWordFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, studyDataInfo.mQuestion);
            }
            else
            {
                studyDataInfo.mSoundFile = ContentsUtil.getWordFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, studyDataInfo.mMeaning);
            }
        }
     
        for(int i = 0; i < studyData.mSentenceQuestion.size(); i++)
        {
            SentenceQuestion studyDataInfo = studyData.mSentenceQuestion.get(i);
            // Sentence and vanishing files are numbered by list position from 1, not by
            // mQuestionOrder.
            studyDataInfo.mSoundFile = ContentsUtil.getSentenceFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i+1);  
        }
     
        for(int i = 0; i < studyData.mVanishingQuestion.size(); i++)
        {
            VanishingQuestion studyDataInfo = studyData.mVanishingQuestion.get(i);
            studyDataInfo.mSoundFile = ContentsUtil.getVanishingFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i+1);
        }
     
        // Dictation and AniTalk paths are appended, one per database count, numbered from 1.
        int dicationCnt = mDatabaseUtil.selectDictationCount(studyData.mProductNo, studyData.mStudyUnitCode);
     
        for(int i = 0; i < dicationCnt; i++)
        {            
            studyData.mDictation.add(ContentsUtil.getDictationFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i + 1));
        }
     
        int aniTalkCnt = mDatabaseUtil.selectAniTalkCount(studyData.mProductNo, studyData.mStudyUnitCode);        
        for (int i = 0; i < aniTalkCnt; i++)
        {
            studyData.mAniTalk.add(ContentsUtil.getAniTalkFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo, i + 1));
        }
         
     // 무비가 존재하면 무비 파일 설정
        if(studyData.mIsMovieExist)
        {
            studyData.mMovieFile = ContentsUtil.getMovieFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        }
     
     // 본문 파일 설정
        if(studyData.mReviewIsBodyExist)
        {
            studyData.mReviewBodySoundFile = ContentsUtil.getBodyFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        }
        
        if(studyData.mReviewISBodyVideoExist)
        {
         // video
            studyData.mReviewBodyVideoFile = ContentsUtil.getBodyVideoFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
        }

     // zip 컨텐츠 처리
        if(studyData.mIsZipExist)
        {
            try
            {
             // zip file path
                String popupFilePath = ContentsUtil.getPopupContentsFilePath(studyData.mSeriesNo, studyData.mBookNo, studyData.mStudyUnitNo);
                
             // pod contents 압축 파일이 있는지 확인 후 압축 풀기
                String popupZipFile = popupFilePath + ".zip";
                if(popupZipFile.isEmpty() == false)
                {
                 // zip contents unzip        
                    boolean isOk = CommonUtil.unzip(popupZipFile, studyData.mPopupStudyPath);
                    // The archive is deleted only after a successful unzip into mPopupStudyPath;
                    // on failure it stays on disk.
                    if(isOk)
                    {
                     // zip file 삭제
                        File zipFile = new File(popupZipFile);    
                        if(zipFile.exists())
                            zipFile.delete();
                    }
                }                
            }
            catch (Exception e)
            {
                // Any exception here is logged and swallowed, so the handler still goes on to open
                // the lesson.
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the text after the last '/', the whole string when there is none, and "" for null;
     * "a/b/c.mp3" gives "c.mp3", and because split drops trailing empty parts "a/b/" gives "b".
     */
    private String getDownloadUrltoFileName(String urlPath) {
        if (urlPath == null) {
            return "";
        }
        String[] fileSplit = urlPath.split("/");
        return fileSplit[fileSplit.length - 1];
    }
}
