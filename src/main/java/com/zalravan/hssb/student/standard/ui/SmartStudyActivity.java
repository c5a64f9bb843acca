/*
 * Runs one audio-led study session. A tag file is converted off the main thread into a timed list
 * of TagEventData, and each progress position reported by the Vorbis player is matched against
 * that list to start recordings, writing steps, repeat sections, page changes, videos and HTML
 * popups. Control flows from onCreate through convertTagToData, the tag-converted message in
 * mNetworkHandler, an optional server time sync, readyStudy and startStudy; after that mHandler
 * drives playback, recording and tag events, while mWebViewHandler brings calls from the popup
 * page's JavaScript bridge onto the main thread. Fields such as mCurTagEventType,
 * mNextTagEventIndex, the repeat counters and the popup flags carry state between these steps, so
 * tag handlers rely on checkTagEvent having set them first. Background threads save the play
 * position and post periodic book checks, a separate decode loop plays popup audio at an
 * adjustable speed, and pausing the screen or a ringing phone finishes the activity.
 */
package com.zalravan.hssb.student.standard.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.custom.CustomMp3Recorder;
import com.zalravan.hssb.student.standard.custom.CustomVideoPlayer;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.data.TagEventData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.ui.data.PlayListRecyclerItem;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.ui.popup.ShowPopup;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.util.TTSManager;
import com.zalravan.hssb.student.standard.util.TTSUtil;
import com.zalravan.hssb.student.standard.util.TagConverter;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartStudyActivity extends BaseStudyActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener,
        BaseDialog.OnDialogDismissListener, CustomVorbisPlayer.OnVorbisSeekCompleteListener {

    /**
     * Callbacks handed to ShowPopup popups through setCallBackListener; mImpl routes them to
     * playerResume, writeEnd and learningRecodeClick so a popup can resume audio or end the
     * writing or recording step.
     */
    public interface SmartFuncImpl {
        public void onPlayResume();
        public void onWriteEnd();
        public void onRecordEnd();
    }
    /**
     * Registered for call-state changes at the end of onCreate and unregistered, then set to null,
     * in onDestroy.
     */
    private PhoneStateCheckListener phoneCheckListener = null;

    /**
     * Reacts only to a ringing phone; idle and off-hook states do nothing. On ringing it stops
     * popup audio, ends the speed player's decode loop through mIsForceStop and, unless the
     * activity is already finishing, repeats the leave sequence of onPause: optionally reopening
     * the title paper, releasing the popup voice player and finishing.
     */
    public class PhoneStateCheckListener extends PhoneStateListener {
        SmartStudyActivity mainActivity;
        PhoneStateCheckListener(SmartStudyActivity act){
            mainActivity = act;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mWebView != null) {
                        // Asks the loaded popup page's own script to stop its audio before the
                        // activity goes away.
                        mWebView.loadUrl("javascript:stopAudio()");
                        callHiddenWebViewMethod("onPause");
                        // mIsForceStop is what ends decodeLoop's while loop on its next pass;
                        // clearing mPlayThread afterwards only drops the reference to the thread.
                        mIsForceStop = true;
                        if (mPlayThread != null) {
                            mPlayThread = null;
                        }
                    }
                    // Once finish has been called, this branch and the matching one in onPause are
                    // both skipped, so the leave sequence is not run a second time when onPause
                    // follows the call.
                    if (!mainActivity.isFinishing()) {
                        if (mIsReStart) {
                            mainActivity.startActivity(new Intent(mContext, SmartStudyTitlePaperActivity.class).
                                    putExtra("MuteGuideMessage", true));
                        }
                        mainActivity.setFinish();
                        if (mWebViewRecordPlayer != null) {
                            if (mWebViewRecordPlayer.isPlaying()) {
                                mWebViewRecordPlayer.stop();
                            }
                            // The popup voice player is stopped if playing and then released here
                            // because finish follows immediately in this branch.
                            mWebViewRecordPlayer.release();
                            mWebViewRecordPlayer = null;
                        }
                        mainActivity.finish();
                    }
                    break;
            }
        }
    }

    // 페이지 목록의 항목 뷰홀더
    public static class PageListViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root view of one page item; setPageIndex scales, fades and changes the background of
         * this layout to mark which page is current.
         */
        public LinearLayout mLinearLayout;
        /**
         * Page number label, made visible only on the current page by setPageIndex.
         */
        public TextView mInfo;
        public ImageView mImage;

        public PageListViewHolder(LinearLayout layout) {
            super(layout);
            mLinearLayout = layout;
            mImage = (ImageView) layout.findViewById(R.id.page_image);
            mInfo = (TextView) layout.findViewById(R.id.page_list_info);
        }
    }

    /**
     * Binds each PlayListRecyclerItem to a page thumbnail and page number. The list passed in is
     * the activity's mPageItems, which setStudyLayout fills (cover entry included) before calling
     * notifyDataSetChanged, so adapter positions line up with mStudyData.mPageInfo indices.
     */
    public class PageListAdapter extends RecyclerView.Adapter<PageListViewHolder> {

        private ArrayList<PlayListRecyclerItem> mData;

        public PageListAdapter(ArrayList<PlayListRecyclerItem> list) {
            mData = list;
        }


        @Override
        public PageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.page_audio_study_item, parent, false);

            // 큰 화면에서는 항목 크기 조정
            if((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // On large screens the item layout is resized through CommonUtil; the check masks
                // screenLayout to its size bits and compares with the LARGE constant, so extra
                // large screens pass as well.
                CommonUtil.setSizeLayout(getApplicationContext(), layout);
            }
            return new PageListViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(final PageListViewHolder holder, final int position) {
            // The item holds a local image file path built in setStudyLayout from series, book,
            // page type and page number.
            String image = mData.get(position).getImage();
            Log.i("", "image => " + image);
            Bitmap bitmap = BitmapFactory.decodeFile(image);
            holder.mImage.setImageBitmap(bitmap);
            // Shows the page number from the study data rather than the list position, so the
            // cover entry added in setStudyLayout shows 0.
            holder.mInfo.setText(String.valueOf(mData.get(position).getPageNo()));
        }


        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * 어댑터에 연결된 뷰가 재활용될 때 호출되는 메소드
         * @param holder 뷰홀더
         */
        @Override
        public void onViewRecycled(@NonNull PageListViewHolder holder) {
            // Runs when a page item scrolls off and its holder is reused for another page.
            super.onViewRecycled(holder);

            // Glide is asked to clear the view only while the hosting activity is alive, because
            // Glide.with refuses a destroyed activity; in that case the drawable is simply dropped
            // and the method returns early.
            if (holder.mImage != null) {
                final Context context = holder.itemView.getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isDestroyed()
                            || activity.isFinishing()) {
                        // Activity가 파괴되었거나 종료되고 있으므로 이미지만 해제
                        holder.mImage.setImageDrawable(null);
                        return;
                    }
                }

                // 페이지 이미지에 대한 Glide 참조를 해제
                Glide.with(holder.itemView.getContext())
                        .clear(holder.mImage);
                holder.mImage.setImageDrawable(null);
            }

        }
    }

    /**
     * Request ids passed to the time-sync call and echoed back in arg1 of messages 200 and 201, so
     * mNetworkHandler knows whether the reply should start the study (START) or move on to the
     * next status (END).
     */
    private static final int REQUEST_ID_TIME_SYNC_END = 1002;
    private static final int REQUEST_ID_TIME_SYNC_START = 1001;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Full path of the popup audio played by decodeLoop, built in message 11/7005 from the popup
     * study path plus the file name sent by the page.
     */
    private String mMediaPath;
    /**
     * Thread running decodeLoop for popup audio; stopping it goes through mIsForceStop, not
     * through this reference.
     */
    Thread mPlayThread;

    private RelativeLayout mParentLayout = null;
    private StepStatusBar mStepStatusBar = null;

    private ImageView mPlay = null;
    private ImageView mSeekBack = null;
    private ImageView mSeekFwd = null;

    private ImageView mPagePlay = null;
    private ImageView mPageSeekBack = null;
    private ImageView mPageSeekFwd = null;

    private ImageView mRecord = null;
    private ImageView mWrite = null;
    private Button mNextStatus = null;
    private TextView mPlayTimeView = null;
    private TextView mPlayEndTimeView = null;
    private TextView mPagePlayTimeView = null;
    private TextView mPagePlayEndTimeView = null;
    private SeekBar mProgress = null;
    private SeekBar mPageProgress = null;

    private Thread mBookWarningCheckThread = null;
    private Thread mBookCheckThread = null;
    private Thread mPlayTimeUpdateThread = null;

    /**
     * Each counter grows by 1000 per one-second sleep inside its thread and is reset to 0 when it
     * reaches its period: 120000 for the book warning check, 300000 for the book check and 10000
     * for saving the play position.
     */
    private int mBookWarningCheckTime = 0;
    private int mBookCheckTime = 0;
    private int mPlayTimeUpdateTime = 0;

    /**
     * When true, tag-driven behaviour applies: playerTagResume jumps to paired end tags and loops
     * repeat sections, recordings go to per-tag paths and log entries, and a maximum record time
     * is armed. User play, write and record actions set it to false; playerResume sets it back to
     * true in auto-ARTT mode or for ARTT-off tag types.
     */
    private boolean mIsUseTag = false; // 시나리오에 따른 분기를 나타냄.
    /**
     * Echo-skip flags set from tag arguments in checkRecordPlayPassTagArg and read in
     * checkRecordPlayPass. The S and G flags stay set across a whole R1 to R2 roleplay section;
     * the LG flag is cleared after it skips one echo.
     */
    private boolean mIsStagEchoPassByRtagArg = false;
    private boolean mIsGtagEchoPassByRtagArg = false;
    private boolean mIsLGtagEchoPassByLGtagArg = false;
    private boolean mIsGtagActive = false; // G, LG태그를 수행 중인 상태
    private boolean mIsPQtagActive = false; // PQ태그를 수행 중인 상태
    private boolean mIsPTtagActive = false; // PT태그를 수행 중인 상태
    private boolean mIsPRtagActive = false; // PR태그를 수행 중인 상태
    /**
     * Set by recordEnd while a G or LG tag is active instead of stopping the recorder;
     * executeTagEvent performs the real stop when the G2 or LG2 event arrives, and while it is set
     * the user's own stop requests are ignored.
     */
    private boolean mIsG2tagRecordEnd = false; // G2/LG2태그 도달 시 녹음 중일 경우 녹음종료(녹음 종료하지 못한 경우)
    private boolean mIsShowRepeat = false;
    private int mCurRepeatIndex = 0; // 현재 RX index를 저장
    /**
     * A value of 0 means the current events are not in a repeat section, which also blocks the
     * jump back at R2 because playerTagResume requires a start time above 0.
     */
    private int mCurRepeatStartTime = 0; // 현재 RX의 시작위치를 저장
    /**
     * 1-based pass number through the current repeat section. It is restored from preferences in
     * onCreate, saved in onPause when above 1, reset to 1 when checkTagEvent sees a different
     * repeat index, and shown as "count / total" by showRepeatText.
     */
    private int mCurRepeatCount = 1;
    /**
     * Passes wanted for each repeat section, taken from the study data in readyStudy and forced to
     * 1 in contents test mode so test runs never loop.
     */
    private int mTotalRepeatCount = 1;
    /**
     * mCurTagEventIndex holds the event index reported by TagEventData, while mNextTagEventIndex
     * is the list position just after the matched entry; the paired-end lookups in playerTagResume
     * and getMaxRecordTime read the latter.
     */
    private int mCurTagEventIndex = 0;
    private int mNextTagEventIndex = 0;
    private String mCurTagEventType = ""; // 현재 실행할 것인지/진행중인 event의 type
    /**
     * These three are copied from the matched event in checkTagEvent: the anitalk clip index, the
     * V1 video file index and the popup quiz index.
     */
    private int mCurVideoIndex = 0;
    private int mCurV1TagIndex = 0;     // V1태그 전용 index
    private int mCurQuizIndex = 0;      // 퀴즈 팝업 관련 인덱스
    /**
     * Quiz index captured when a popup opens; every result saved from that popup is stamped with
     * it as its study order.
     */
    private int mPopupStudyOrder = 0;
    /**
     * Saved video position in milliseconds, read by continueVideoCheck; message 8/6003 seeks the
     * video player to it and then resets it to 0.
     */
    private int mVideoStudyTime = 0;

    // 동영상 이어보기 확인창이 닫히면 플레이어를 만들고, 이어보기를 선택한 경우 저장된 위치로 이동
    public BaseDialog.OnDialogDismissListener mContinueDialogDismissListener = new BaseDialog.OnDialogDismissListener() {
        @Override
        public void onDialogDismiss(int which, int msgboxType) {
            // The player is built whichever button closed the dialog; only the confirm button also
            // posts the seek to the saved position, 200 ms later rather than directly on the newly
            // created player.
            setVideoPlayer(mStudyData.mVideoFile.get(mCurV1TagIndex), mStudyData.mIsFastRewind);
            if (BaseDialog.DIALOG_CONFIRM == which) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(8, 6003, 0), 200);
            }
        }
    };

    /**
     * Armed by popupWebView and consumed by the first sendQuizResult call, so each popup forwards
     * at most one quiz result to mWebViewHandler.
     */
    private boolean mResultComplete = false;

    /**
     * True from recordReady until recordPlayEnd; the page list's touch listener swallows every
     * touch while it is set, so the user cannot jump pages during a recording or its echo.
     */
    private boolean mIsLeaningRecord = false;
    /**
     * File the recorder writes to, chosen in recordStart; after a web-driven recording ends,
     * message 1/4002 sends this path back to the popup page.
     */
    private String mRecordPath = null;

    private ArrayList<TagEventData> mTagEventList = null;
    private TagConverter mTagConverter = null;
    private LoadingDialog mProgressDialog = null;
    private Dialog mShowPopup = null;

    // 목차보기를 위한 데이터
    private LinearSnapHelper mSnapHelper = null;
    /**
     * Horizontal layout manager of the page list; setPageIndex scrolls through it to centre the
     * current page.
     */
    private LinearLayoutManager mLayoutManager = null;
    private WebView mWebView = null;
    /**
     * Pinch hint shown over zoomable information popups and faded out by CommonUtil.
     */
    private ImageView mImagePinch = null;

    /**
     * Plays back a popup recording when the page asks for it; it is released on PT2, when playback
     * completes, when the page stops it, and when the activity leaves.
     */
    private MediaPlayer mWebViewRecordPlayer = null;

    /**
     * mTargetView hosts full-screen content requested by the popup page, with mCustomView and
     * mCustomViewCallback kept until onHideCustomView removes it and notifies the page.
     */
    private FrameLayout mTargetView = null;
    private FrameLayout mContentView = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    private View mCustomView = null;
    /**
     * Result object for the popup recording in progress; recordStart uses its order and question
     * fields to pick a per-question file path, and it is cleared after the recording stops or a
     * result is saved.
     */
    private StudyData.ExamResult mPopupStudyResult = null;
    private String mWebViewRecordPath = null;
    /**
     * Collects one entry per popup recording; when a result message arrives the whole list is
     * saved instead of the single result, and then cleared.
     */
    private ArrayList<StudyData.ExamResult> mPopupRecordResult = new ArrayList<>();

    /**
     * Carries a file path and a playback speed from the JavaScript bridge to mWebViewHandler as a
     * message object.
     */
    public static class AudioPlaybackRate {
        public String mFilepath = "";
        public float mSpeed = 1.0f;
        public AudioPlaybackRate() {
        }
    }

    private ArrayList<PlayListRecyclerItem> mPageItems = new ArrayList<>();
    private RecyclerView mRecyclerView = null;
    /**
     * Page list decoration; its mLeftX padding is reused by setPageIndex as the scroll offset that
     * centres a page.
     */
    private OffsetItemDecoration mDeco = null;
    private PageListAdapter mPageListAdapter = null;

    /**
     * Speed factor applied by decodeLoop; the AudioTrack rate becomes mBaserate times this value,
     * so 1.5 on a 44100 Hz file gives 66150.
     */
    private float mSpeed = 1.0f;
    /**
     * Native sample rate read back from the AudioTrack in decodeLoop; 44100 only until the first
     * popup audio starts.
     */
    private int mBaserate = 44100;
    /**
     * Decoder objects created and driven by decodeLoop on its own thread and freed by
     * releaseResources.
     */
    private MediaExtractor mExtractor = null;
    private MediaCodec mMediaCodec = null;
    private AudioTrack mAudioTrack = null;
    private int mInputBufIndex = 0;

    /**
     * Flags shared between the main-thread handlers and decodeLoop: force stop ends the loop,
     * pause makes it skip feeding and draining, and mChangeSpd asks it to apply mSpeed on its next
     * pass.
     */
    boolean mIsForceStop = false;
    boolean mIsPause = false;
    boolean mChangeSpd = false;
    private boolean mIsPageStudy = false; // 목차보기 여부를 저장하는 변수
    private boolean mIsProgressMarginSet = false; //진도바 정렬을 위한 변수
    private int mPageTagIndex = 0; // 현재 페이지의 index를 저장
    /**
     * Highest page index reached so far; setPageIndex only ever raises it.
     */
    private int mPageTagIndexMax = 0;
    private boolean mIsMute = false; // 음소거 여부를 저장하는 변수
    /**
     * Music stream volume saved when muting; unmuting restores it only if it was above 0.
     */
    private int mUserVolume = 0; // 시스템의 볼륨설정 값

    LinearLayout mStudentNameLayout = null;
    TextView mTvStudentName = null;

    /**
     * Completion message built around the customer's name, shown on the completion screen and read
     * aloud by TTS after the closing sound.
     */
    TextView mCompletionTxt = null;
    /**
     * Speaks the completion text in playerComplete and is shut down in onDestroy.
     */
    TTSManager ttsManager = null;

    // 팝업에서 호출하는 콜백
    public SmartFuncImpl mImpl = new SmartFuncImpl() {
        @Override
        public void onPlayResume() {
            // Runs the full playerResume, so a popup that resumes also triggers tag follow-up such
            // as jumping to a paired end tag.
            playerResume();
        }

        @Override
        public void onWriteEnd() {
            writeEnd();
        }

        @Override
        public void onRecordEnd() {
            // The record popup's button stops an echo that is already playing; otherwise it ends
            // the recording, unless a guide-tag stop is already pending.
            learningRecodeClick();
        }
    };

    // 페이지 목록 터치 시 해당 페이지 위치로 이동
    private RecyclerView.OnItemTouchListener mItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
            // Every path returns true, so this listener takes the gesture from its first event and
            // the list's own touch handling never receives it; the jump therefore runs as the
            // finger touches down.
            if (mIsLeaningRecord) {
                Log.i("", "mIsLeaningRecord return");
                return true;
            }
            // Jumping by page is allowed only when the study permits fast rewind; otherwise
            // touches are just swallowed.
            if (!StudyData.getInstance().mIsFastRewind) {
                return true;
            }
            if (singleProcessChecker()) {
                return true;
            }
            // The item under the touch point selects the page, and its tag time, assigned in
            // setPageTag, becomes the new play position in milliseconds.
            int position = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(), event.getY()));
            if (position != RecyclerView.NO_POSITION) {
                // The audio is paused without changing the buttons, then seeked and resumed at the
                // page's tag time; the progress bar and the highlighted page are updated directly
                // instead of waiting for the next progress message.
                playerPagePause();
                Log.i("", "setpage pos => " + position + " time => "
                        + CommonUtil.convMsecToMinSecMsec(mStudyData.mPageInfo.get(position).mTagTime));
                playerSwipeResume(mStudyData.mPageInfo.get(position).mTagTime);
                playerProgressUpdate(mStudyData.mPageInfo.get(position).mTagTime);
                setPageIndex(position);
            }
            return true;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent event) {
        }
    };

    /**
     * Called from the record popup through mImpl: stops the echo if one is playing, otherwise ends
     * the recording unless a G2 or LG2 stop is already pending.
     */
    private void learningRecodeClick() {
        if (mRecordPlayer != null && mRecordPlayer.isPlaying()) {
            recordPlayEnd();
            return;
        }
        if (!mIsG2tagRecordEnd) {
            recordEnd();
        }
    }

    /**
     * Sets up the screen and study data, chooses the page or plain layout and starts tag
     * conversion. When a first-run tutorial is shown, conversion only starts after it is
     * dismissed, so the study cannot begin underneath the tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_study_main);
        ttsManager = new TTSManager(this);
        mStudyData = StudyData.getInstance();
        // Shared file used for review recordings and for recordings made without tags.
        mRecordFilePath = ServiceCommon.CONTENTS_PATH + "audio_record.mp3";

        // A testFilePath extra replaces the study files with a matching .ogg and .tag pair, turns
        // auto-ARTT on and uses a single anitalk clip from the server.
        String testPath = getIntent().getStringExtra("testFilePath");
        if (testPath != null) {
            mStudyData.mAudioSoundFile = testPath + ".ogg";
            mStudyData.mAudioTagFile = testPath + ".tag";
            mStudyData.mProductName = "Test";
            mStudyData.mIsAutoArtt = true;
            mStudyData.mAniTalk.clear();
            mStudyData.mAniTalk.add(ServiceCommon.SERVER_URL + "Anitalk/001_1AB_High.mp4");
        }
        // Without study data or an existing sound file the method returns before any UI is built;
        // this method does not finish the activity.
        if (!checkValidStudyData()) return;

        setWidget();
        // Page mode is chosen when the study data lists page info; it decides which of the two
        // player layouts is shown and which tutorial preference applies.
        if (mStudyData.mPageInfo != null && mStudyData.mPageInfo.size() > 0) {
            mIsPageStudy = true;
        }
        // Repeat progress saved by onPause is restored so a session re-entered in the middle of a
        // repeat section keeps its pass count.
        mCurRepeatCount = Preferences.getCurRepeatCnt(mContext);
        mCurRepeatIndex = Preferences.getCurRepeatIndex(mContext);

        Dialog tooltip = null;
        if (mIsPageStudy) {
            findViewById(R.id.page_audio_study_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.audio_study_ing_layout).setVisibility(View.GONE);

            if (Preferences.getShowLearningGuideForPageStudy(mContext)) {
                tooltip = ShowPopup.getInstance().ShowLearningTutorialForPageStudy(this);
            }
        }
        else {
            findViewById(R.id.page_audio_study_layout).setVisibility(View.GONE);
            findViewById(R.id.audio_study_ing_layout).setVisibility(View.VISIBLE);

            if (Preferences.getShowLearningGuide(mContext)) {
                tooltip = ShowPopup.getInstance().ShowLearningTutorial(this);
            }
        }
        // The matching "show guide" preference is cleared only when the tutorial is dismissed, and
        // conversion starts from the same callback.
        if(tooltip != null) {
            tooltip.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    if (mIsPageStudy) {
                        Preferences.setShowLearningGuideForPageStudy(mContext, false);
                    }
                    else {
                        Preferences.setShowLearningGuide(mContext, false);
                    }
                    convertTagToData();
                }
            });
        }
        else {
            convertTagToData();
        }
        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_SmartStudyActivity));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Call-state listening is what lets a ringing phone end the session through
        // PhoneStateCheckListener.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneCheckListener = new PhoneStateCheckListener(SmartStudyActivity.this);
        tm.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * mIsRequestEnd acts as an in-flight guard: it is cleared here and set again only when message
     * 200 or 201 comes back, so repeated presses of the next button send a single request.
     */
    private void requestServerTimeSync(final int reqId) {
        if (mIsRequestEnd) {
            mIsRequestEnd = false;
            HttpJSONRequest request = new HttpJSONRequest(mContext);
            request.requestServerTimeSync(mNetworkHandler, reqId);
        }
    }

    /**
     * Valid only when study data exists and its sound file is on disk; on failure a toast is shown
     * and a log line is sent.
     */
    private boolean checkValidStudyData() {
        boolean isValid = true;
        if (mStudyData == null) {
            Log.e("", "checkValidStudyData studyData is null !!");
            isValid = false;
        } else {
            File soundFile = new File(mStudyData.mAudioSoundFile);
            isValid = soundFile.exists();
            Log.e("", "checkValidStudyData mAudioSoundFile => " + mStudyData.mAudioSoundFile);
        }
        if (!isValid) {
            Toast.makeText(this, getString(R.string.string_common_study_file_error), Toast.LENGTH_SHORT).show();
            CommonUtil.sendLog(mContext, mLogger, "SmartStudy 학습 파일이 존재하지 않습니다.");
        }
        return isValid;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        callHiddenWebViewMethod("onStop");
        super.onStop();
    }

    /**
     * Leaving the screen ends the session. Popup audio is stopped, the current video position is
     * saved under the file name without extension, repeat progress is stored, and unless already
     * finishing the activity reopens the title paper (when mIsReStart is set), releases the popup
     * voice player and finishes.
     */
    @Override
    protected void onPause() {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:stopAudio()");
            callHiddenWebViewMethod("onPause");
            mIsForceStop = true;
            if (mPlayThread != null) {
                mPlayThread = null;
            }
        }

        if (mVideoPlayer != null) {
            // 다음 실행에서 이어보기가 가능하도록 재생위치 저장
            if (mStudyData.mVideoFile != null && !mStudyData.mVideoFile.isEmpty()) {
                if (mCurV1TagIndex >= 0 && mCurV1TagIndex < mStudyData.mVideoFile.size()) {
                    String path = mStudyData.mVideoFile.get(mCurV1TagIndex);
                    if (path != null && !path.isEmpty()) {
                        String[] split = path.split("/");
                        if (split.length > 0) {
                            String title = split[split.length - 1];
                            // Drops the last four characters, so "clip01.mp4" becomes "clip01";
                            // continueVideoCheck builds the same key to read the time back.
                            title = title.substring(0, title.length() - 4);
                            if (mVideoPlayer != null)
                                Preferences.setVideoStudyTime(mContext, title, mVideoPlayer.mPlayer.getCurrentPosition());
                        }
                    }
                }
            }
        }

        // Only passes beyond the first are stored; with a count of 1 nothing is written here.
        if (mCurRepeatCount > 1) {
            Preferences.setCurRepeatCnt(mContext, mCurRepeatCount);
            Preferences.setCurRepeatIndex(mContext, mCurRepeatIndex);
        }

        // Skipped when finish was already called, for example by the phone listener or
        // goNextStatus.
        if (!isFinishing()) {
            if (mIsReStart) {
                startActivity(new Intent(this, SmartStudyTitlePaperActivity.class).
                        putExtra("MuteGuideMessage", true));
            }
            setFinish();

            if (mWebViewRecordPlayer != null) {
                if (mWebViewRecordPlayer.isPlaying()) {
                    mWebViewRecordPlayer.stop();
                }
                mWebViewRecordPlayer.release();
                mWebViewRecordPlayer = null;
            }
            finish();
        }
        super.onPause();
    }

    /**
     * Releases TTS, detaches the page list decoration and touch listener, stops the three timer
     * threads and stops call-state listening.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ttsManager != null){
            ttsManager.shutdown();
        }
        // recyclerview
        if (mRecyclerView != null) {
            if (mDeco != null)
                mRecyclerView.removeItemDecoration(mDeco);
            if (mItemTouchListener != null)
                mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
        }
        // Interrupting a timer thread and clearing its field both end its loop once the current
        // one-second sleep finishes.
        if (mBookCheckThread != null) {
            mBookCheckThread.interrupt();
            mBookCheckThread = null;
        }
        if (mBookWarningCheckThread != null) {
            mBookWarningCheckThread.interrupt();
            mBookWarningCheckThread = null;
        }
        if (mPlayTimeUpdateThread != null) {
            mPlayTimeUpdateThread.interrupt();
            mPlayTimeUpdateThread = null;
        }
        if (phoneCheckListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
            phoneCheckListener = null;
        }
    }

    /**
     * On first focus the hidden tooltip added in setWidget has a real size; its width and height
     * are stored for showToolTip and the measuring view is removed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            @SuppressLint("ResourceType")
            View view = findViewById(R.id.tooltip_text);
            // mTooltipHeight stays above 0 after the first measurement, so this runs once.
            if (view != null && mTooltipHeight <= 0) {
                mTooltipHeight = view.getHeight();
                mTooltipWidth = view.getWidth();
                mParentLayout.removeView(view);
            }

            // The page layout's progress margin depends on its measured height, which is only
            // known once the window has focus.
            if (mIsPageStudy) {
                setProgressMargin();
            }
        }
    }

    // 페이지 목록 진도바 영역이 낮을 경우 상단 여백 설정
    private void setProgressMargin() {
        // The flag is set before the null check, so the margin is attempted at most once per
        // activity even if the layout is missing.
        if (!mIsProgressMarginSet) {
            mIsProgressMarginSet = true;
            LinearLayout layout = (LinearLayout) findViewById(R.id.page_list_progress_layout);
            if (layout == null) {
                return;
            }
            int height = layout.getHeight();
            // With the height converted by CommonUtil.convertDp, 50 or more needs no margin; below
            // that a top margin of 10 converted by convertPx is set on the layout params.
            height = CommonUtil.convertDp(height, this);
            // Margin을 적용하지 않아도 bar가 잘 배치된다면 no margin
            if (height >= 50) {
                return;
            }
            if (layout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                param.setMargins(0, CommonUtil.convertPx(10.0f, this), 0, 0);
            }
        }
    }

    /*
     * Functions
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Media keys act only after startStudy has run; before that every key, media or not,
        // returns false without reaching the superclass.
        if (!mIsStudyStart) {
            return false;
        }

        boolean isUsed = false;
        keyCode = getCorrectKeyCode(keyCode);

        // Key down only shows the pressed state, plus playerSeekPrecede for seeks; the actual
        // action runs in onKeyUp, mirroring a touch press and release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
                    if (mRecord.isEnabled() && !mMp3Recorder.isRecording()) {
                        mRecord.setPressed(true);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
                    // While the player is busy or already seeking the key is consumed and ignored.
                    if (mVorbisPlayer.singleProcessChecker() || mVorbisPlayer.isSeeking()) {
                        return true;
                    }

                    boolean use = false;
                    int direction = 0;
                    // direction 0 means backward and 1 forward; a disabled button makes its key do
                    // nothing.
                    if (mSeekBack.isEnabled() && keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        direction = 0;
                        use = true;
                        mSeekBack.setPressed(true);
                        mSeekBack.playSoundEffect(SoundEffectConstants.CLICK);
                    } else if (mSeekFwd.isEnabled() && keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        direction = 1;
                        use = true;
                        mSeekFwd.setPressed(true);
                        mSeekFwd.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    if (use) mVorbisPlayer.playerSeekPrecede(direction);
                } else if (findViewById(R.id.animation_study_layout).getVisibility() == View.VISIBLE) {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        int time = mVideoPlayer.mPlayer.getCurrentPosition() + 5000;
                        mVideoPlayer.mPlayer.seekTo(time);
                    }
                    else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        int time = mVideoPlayer.mPlayer.getCurrentPosition() - 5000;
                        mVideoPlayer.mPlayer.seekTo(time);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Play or pause picks the first available action in order: the play button, then
                // an open writing step, then an active recording.
                if (findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
                    if (mPlay.isEnabled()) {
                        mPlay.setPressed(true);
                    } else if (mWrite.isEnabled() && mIsWriting) {
                        mWrite.setPressed(true);
                    } else if (mRecord.isEnabled() && mMp3Recorder.isRecording()) {
                        mRecord.setPressed(true);
                    }
                } else if (findViewById(R.id.animation_study_layout).getVisibility() == View.VISIBLE) {
                    if (mVideoPlayer != null && mVideoPlayer.isPrepared()) {
                        mVideoPlayer.setPlayPressed(true);
                    }
                } else {
                    // With neither player layout visible the completion screen is showing, so the
                    // key presses its next button.
                    mNextStatus.setPressed(true);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Handled media keys return false here, so the event is not reported as consumed.
        return isUsed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Same start guard as onKeyDown.
        if (!mIsStudyStart) {
            return false;
        }

        boolean isUsed = false;
        keyCode = getCorrectKeyCode(keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop on release acts like the record button: it ends a playing echo, or starts a
                // user recording with a cap of 0, which arms no automatic stop because mIsUseTag
                // is false.
                if (findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
                    mRecord.setPressed(false);
                    if (mRecord.isEnabled()) {
                        if (mRecordPlayer != null && mRecordPlayer.isPlaying()) {
                            recordPlayEnd();
                        } else if (!mMp3Recorder.isRecording()) {
                            mIsUseTag = false;
                            recordReady(true, 0);
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
                    boolean use = false;
                    int direction = 0;
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        use = true;
                        direction = 0;
                        mSeekBack.setPressed(false);
                        if (!mSeekBack.isEnabled()) {
                            use = false;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        use = true;
                        direction = 1;
                        mSeekFwd.setPressed(false);
                        if (!mSeekFwd.isEnabled()) {
                            use = false;
                            direction = 0;
                        }
                    }
                    // The seek runs in the direction recorded above only when the matching button
                    // is enabled.
                    if (use) {
                        mVorbisPlayer.playerSeekExcute(direction);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (findViewById(R.id.audio_study_ing_layout).getVisibility() == View.VISIBLE) {
                    mPlay.setPressed(false);
                    mWrite.setPressed(false);
                    mRecord.setPressed(false);

                    // Same priority as on key down; pausing by key counts as a user action and
                    // clears mIsUseTag so tag follow-up is skipped.
                    if (mPlay.isEnabled()) {
                        if (mVorbisPlayer.isPlaying()) {
                            mIsUseTag = false;
                            playerPause();
                        } else {
                            playerResume();
                        }
                    } else if (mWrite.isEnabled() && mIsWriting) {
                        writeEnd();
                    } else if (mRecord.isEnabled() && mMp3Recorder.isRecording()) {
                        if (!mIsG2tagRecordEnd) {
                            recordEnd();
                        }
                    }
                } else if (findViewById(R.id.animation_study_layout).getVisibility() == View.VISIBLE) {
                    if (mVideoPlayer != null && mVideoPlayer.isPrepared()) {
                        mVideoPlayer.setPlayPressed(false);
                        if (mVideoPlayer.isPlaying()) {
                            mVideoPlayer.pauseBtn();
                        } else {
                            mVideoPlayer.startBtn();
                        }
                    }
                } else {
                    mNextStatus.setPressed(false);
                    // On the completion screen the next step runs directly in contents test mode;
                    // otherwise the server time is synced first and goNextStatus runs from the
                    // reply.
                    if (ServiceCommon.IS_CONTENTS_TEST) {
                        goNextStatus();
                    } else {
                        requestServerTimeSync(REQUEST_ID_TIME_SYNC_END);
                    }
                }
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }

        return isUsed;
    }

    /**
     * While the Vorbis player is seeking, touches on the play, write and record buttons are
     * swallowed and their pressed state cleared; otherwise the touch passes on to the click
     * listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mVorbisPlayer != null && mVorbisPlayer.isSeeking()) {
            view.setPressed(false);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until the study starts; the play, write and record branches mirror
        // those of onKeyUp.
        if (!mIsStudyStart) {
            return;
        }

        int viewId = view.getId();
        if (singleProcessChecker()) {
            return;
        }

        switch (viewId) {
            case R.id.audio_study_play_btn:
            case R.id.page_list_play_btn:
                if (mVorbisPlayer != null) {
                    if (mVorbisPlayer.isPlaying()) {
                        mIsUseTag = false; // 사용자 임의동작
                        playerPause();
                    } else {
                        playerResume();
                    }
                }
                break;

            case R.id.audio_study_write_btn:
                if (!mIsWriting) {
                    mIsUseTag = false; // 사용자 임의동작
                    writeStart();
                } else {
                    writeEnd();
                }
                break;

            case R.id.audio_study_record_btn:
                if (mRecordPlayer != null && mRecordPlayer.isPlaying()) {
                    recordPlayEnd();
                } else if (!mMp3Recorder.isRecording()) {
                    mIsUseTag = false; // 사용자 임의동작
                    recordReady(true, 0);
                } else if (!mIsG2tagRecordEnd) {
                    recordEnd();
                }
                break;

            case R.id.setting_base:
            case R.id.setting_result:
                // Review mode blocks the settings menu with a toast.
                if (ServiceCommon.IS_REVIEW) {
                    Toast.makeText(mContext, "복습(Review)에서는 사용할 수 없는 메뉴입니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // The title paper opened here replaces the one onPause would open.
                    mIsReStart = false;
                    startActivity(new Intent(this, SmartStudyTitlePaperActivity.class).
                            putExtra("GoSetting", true).
                            putExtra("MuteGuideMessage", true));
                }
                break;
            case R.id.smart_study_completion_next_btn:
                if (ServiceCommon.IS_CONTENTS_TEST) {
                    goNextStatus();
                } else {
                    requestServerTimeSync(REQUEST_ID_TIME_SYNC_END);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Looks up every view, wires the seek bars and buttons, sets the title and record mode label,
     * and adds a hidden tooltip so onWindowFocusChanged can measure it.
     */
    private void setWidget() {
        mParentLayout = (RelativeLayout) findViewById(R.id.smart_study_parent_layout);

        mPlay = (ImageView) findViewById(R.id.audio_study_play_btn);
        mPagePlay = (ImageView) findViewById(R.id.page_list_play_btn);

        mSeekBack = (ImageView) findViewById(R.id.audio_study_seek_back_btn);
        mSeekFwd = (ImageView) findViewById(R.id.audio_study_seek_fwd_btn);

        mPageSeekBack = (ImageView) findViewById(R.id.page_audio_study_seek_back_btn);
        mPageSeekFwd = (ImageView) findViewById(R.id.page_audio_study_seek_fwd_btn);

        mRecord = (ImageView) findViewById(R.id.audio_study_record_btn);
        mWrite = (ImageView) findViewById(R.id.audio_study_write_btn);
        mNextStatus = (Button) findViewById(R.id.smart_study_completion_next_btn);

        mPlayTimeView = (TextView) findViewById(R.id.audio_study_position_text);
        mPlayEndTimeView = (TextView) findViewById(R.id.audio_study_position_text2);

        mPagePlayTimeView = (TextView) findViewById(R.id.page_audio_study_position_text);
        mPagePlayEndTimeView = (TextView) findViewById(R.id.page_audio_study_position_text2);

        mProgress = (SeekBar) findViewById(R.id.audio_study_progressbar);
        mPageProgress = (SeekBar) findViewById(R.id.page_audio_study_progressbar);

        mWebView = (WebView) findViewById(R.id.web_View);
        mImagePinch = (ImageView) findViewById(R.id.web_View_pinch);
        mContentView = (FrameLayout) findViewById(R.id.main_content);
        mTargetView = (FrameLayout) findViewById(R.id.target_view);

        mStudentNameLayout = (LinearLayout) findViewById(R.id.student_name_layout);
        mTvStudentName = (TextView) findViewById(R.id.tv_student_name);
        mCompletionTxt = (TextView) findViewById(R.id.smart_study_completion_text);

        // Seek bar progress is in milliseconds, with the audio duration as max. Dragging pauses;
        // on release the seek runs in whole seconds via integer division and playback resumes, so
        // 95500 ms seeks to 95 s.
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) mCurPosition = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                playerPause();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Posted to the handler so the seek and resume run after the touch event has been
                // handled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVorbisPlayer.seekTo(seekBar.getProgress() / 1000);
                        playerResume();
                    }
                });
            }
        });
        mPageProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) mCurPosition = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                playerPause();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVorbisPlayer.seekTo(seekBar.getProgress() / 1000);
                        playerResume();
                    }
                });
            }
        });
        // Both bars start disabled, and setPlayerAndRecorder keeps them disabled after setting
        // their range.
        mProgress.setEnabled(false);
        mPageProgress.setEnabled(false);

        mNextStatus.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mPagePlay.setOnClickListener(this);
        mWrite.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        mPlay.setOnTouchListener(this);
        mPagePlay.setOnTouchListener(this);
        mWrite.setOnTouchListener(this);
        mRecord.setOnTouchListener(this);

        ((TextView) findViewById(R.id.status_name)).setText("스마트 학습");

        if (ServiceCommon.IS_REVIEW) {
            findViewById(R.id.review_txt).setVisibility(View.VISIBLE);
        }

        setPreferencesCallback();

        TextView modeInfo = (TextView) findViewById(R.id.audio_study_record_mode_info);
        // The mode label is always shown in contents test mode (with test text when auto-ARTT is
        // on); otherwise it appears only when auto-ARTT is off.
        if (ServiceCommon.IS_CONTENTS_TEST) {
            if (mStudyData.mIsAutoArtt) {
                modeInfo.setText(getString(R.string.string_tag_test_mode));
            }
            modeInfo.setVisibility(View.VISIBLE);
        } else {
            modeInfo.setVisibility(mStudyData.mIsAutoArtt ? View.GONE : View.VISIBLE);
        }

        // This tooltip is added invisible only so its size can be measured once the window has
        // focus.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_tooltip, null);
        view.setVisibility(View.INVISIBLE);
        TextView tv = (TextView) view.findViewById(R.id.tooltip_text);
        Resources resources = getResources();
        tv.setText(resources.getString(R.string.string_record_tool_tip));
        mParentLayout.addView(view);

        initStudentName();
    }

    /**
     * Greets the customer by name in the top bar with the name coloured, and sets the completion
     * text built around the name; with no name neither is changed.
     */
    private void initStudentName() {
        String studentName = ServiceCommon.CUSTOMER_NAME;
        if (studentName == null || studentName.isEmpty()) {
            return;
        }

        if (mStudentNameLayout != null && mTvStudentName != null) {
            mStudentNameLayout.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("Hi, ");
            SpannableStringBuilder blue = new SpannableStringBuilder(studentName);
            blue.setSpan(new ForegroundColorSpan(Color.parseColor("#00b3c0")), 0, studentName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(blue);
            builder.append("!");

            mTvStudentName.setText(builder);
        }

        if(mCompletionTxt != null) {
            mCompletionTxt.setText(TTSUtil.getSmartStudyCompleteText(studentName));
        }

    }

    /**
     * Seeks to a page's start time, converting milliseconds to seconds, and resumes unless a popup
     * layer is showing, in which case playback stays paused.
     */
    private void playerSwipeResume(int time) {
        mCurPosition = time;
        mVorbisPlayer.seekTo(mCurPosition / 1000.0, true);
        if (!ShowPopup.getInstance().isPopupLayer()) {
            playerResume();
        }
    }

    /**
     * 학습 데이터 설정하여 UI 구성.
     */
    private void setStudyLayout() {

        // Directory holding the page images, formatted from series and book numbers; each file
        // name then appends series_book_type_page.jpg, so series 3, book 12, cover type S, page 0
        // gives "3_12_S_0.jpg".
        String audioRecordFilePath = String.format(ContentsUtil.PAGE_LOCAL_PATH, mStudyData.mSeriesNo, mStudyData.mRealBookNo);

        // A cover entry with type S, page 0 and time 0; it is inserted first unless the study's
        // list already starts with an identical entry.
        StudyData.PageInfo setoverPage = new StudyData.PageInfo();
        setoverPage.mIsUsed = true;
        setoverPage.mPageNo = 0;
        setoverPage.mPageOrder = 0;
        setoverPage.mTagTime = 0;
        setoverPage.mType = "S";

        // Page mode builds a horizontal, snapping list of page thumbnails, padded by
        // OffsetItemDecoration and made tappable through mItemTouchListener.
        if (mIsPageStudy) {
            mRecyclerView = (RecyclerView) findViewById(R.id.page_list_layout);
            mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mPageListAdapter = new PageListAdapter(mPageItems);
            mRecyclerView.setAdapter(mPageListAdapter);
            mDeco = new OffsetItemDecoration(this);
            mRecyclerView.addItemDecoration(mDeco);
            mSnapHelper = new LinearSnapHelper();
            mSnapHelper.attachToRecyclerView(mRecyclerView);
            mRecyclerView.addOnItemTouchListener(mItemTouchListener);

            mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            // Tags mark the buttons as backward (0) and forward (1); both start disabled until
            // playerResume enables them.
            mPageSeekBack.setTag(0);
            mPageSeekFwd.setTag(1);
            mPageSeekBack.setEnabled(false);
            mPageSeekFwd.setEnabled(false);

            // 첫 항목으로 표지 페이지가 없으면 추가
            if (setoverPage.mIsUsed == mStudyData.mPageInfo.get(0).mIsUsed &&
                    setoverPage.mPageNo == mStudyData.mPageInfo.get(0).mPageNo &&
                    setoverPage.mPageOrder == mStudyData.mPageInfo.get(0).mPageOrder &&
                    setoverPage.mTagTime == mStudyData.mPageInfo.get(0).mTagTime &&
                    setoverPage.mType.equalsIgnoreCase(mStudyData.mPageInfo.get(0).mType)) {
                android.util.Log.d("", "same data");
            } else {
                // Inserting at index 0 shifts every page one place, which is why setPageTag starts
                // assigning times at index 1.
                mStudyData.mPageInfo.add(0, setoverPage);
            }
            // One list item per page including the cover, so adapter positions match mPageInfo
            // indices.
            for (int i = 0; i < mStudyData.mPageInfo.size(); i++) {
                String files = String.format(audioRecordFilePath + "%d_%d_%s_%d.jpg", mStudyData.mSeriesNo, mStudyData.mRealBookNo, mStudyData.mPageInfo.get(i).mType, mStudyData.mPageInfo.get(i).mPageNo);
                mPageItems.add(new PlayListRecyclerItem(files, mStudyData.mPageInfo.get(i).mPageNo));
            }
            Log.i("", "resume time => " + CommonUtil.convMsecToMinSecMsec(mStudyData.mAudioStudyTime));
            mPageListAdapter.notifyDataSetChanged();
        } else {
            mSeekBack.setTag(0);
            mSeekFwd.setTag(1);
            mSeekBack.setEnabled(false);
            mSeekFwd.setEnabled(false);
        }

    }

    /**
     * Pads the first and last page items so that any item can be scrolled to the horizontal centre
     * of the screen; mLeftX keeps the padding for setPageIndex, which passes it to
     * scrollToPositionWithOffset.
     */
    public class OffsetItemDecoration extends RecyclerView.ItemDecoration {

        private Context ctx;
        private int mLeftX = 0;
        private boolean mHasCutout = false;

        public OffsetItemDecoration(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * 각 항목에 대한 여백(bound)을 지정하는 함수
         * @param outRect 항목에 대한 여백(bound)을 지정
         * @param view  화면 상에 그려지는 하나의 항목
         * @param parent RecyclerView
         * @param state RecyclerView 상태정보
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // page_item 요소의 레이아웃 파라미터를 가져온다.
            View item = parent.findViewById(R.id.page_item);
            // The width comes from the layout params of the first view found with the page_item
            // id, so every item is taken to share that width.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
            int itemWidth = lp.width; // 항목의 너비
            int screenWidth = (int) (getScreenWidth() / 2.0f); // 화면 너비의 절반(화면의 중앙을 기준으로)
            // Worked example: a 1080 px screen gives a half width of 540, and a 300 px item gives
            // an offset of 540 - 150 = 390.
            int leftX = screenWidth - (itemWidth / 2); // 항목을 중앙에 두기 위한 여백 계산
            int pos = parent.getChildLayoutPosition(view); // 현재 항목의 인덱스
            Log.i("", "offset pos => " + pos);
            // With soft keys and no cutout, half the soft key width is added to the offset;
            // mHasCutout is only set inside getScreenWidth, which has just run.
            if (CommonUtil.hasSoftKeys(mContext) && !mHasCutout) { // 소프트 키가 있는 경우
                leftX += CommonUtil.getSoftKeyWidth(mContext) / 2;
            }
            // mLeftX is updated for every item; setPageIndex, called at the end of each offset
            // pass, uses it to centre the current page and restyles only the holders laid out at
            // that moment.
            mLeftX = leftX;
            // Only the two end items get extra space; middle items keep their own margins.
            if (pos == 0) { // 첫번째 항목인 경우
                // 항목에 대한 왼쪽 마진을 제거
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.leftMargin = 0;
                // 계산된 만큼 왼쪽 여백 지정
                setupOutRect(outRect, leftX, true);
            } else if (pos == state.getItemCount() - 1) { // 마지막 항목인 경우
                // 항목에 대한 오른쪽 마진을 제거
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = 0;
                // 계산된 만큼 오른쪽 여백 지정
                setupOutRect(outRect, leftX, false);
            }
            ((SmartStudyActivity) ctx).setPageIndex(((SmartStudyActivity) ctx).mPageTagIndex);
        }

        /**
         * The first item gets the padding on its left, the last on its right.
         */
        private void setupOutRect(Rect outRect, int leftX, boolean isFirst) { // 왼쪽/오른쪽 영역 지정 함수
            if (isFirst)
                outRect.left = leftX; // 왼쪽 영역에 여백 추가
            else
                outRect.right = leftX; // 오른쪽 영역에 여백 추가
        }

        /**
         * Width used for centring: on API 35 and up the plain display width, on API 30 to 34 the
         * window bounds minus cutout insets, on API 28 and 29 the display width minus cutout
         * insets when root insets are available, and below API 28 the display width.
         */
        private int getScreenWidth() { // 화면의 너비를 얻는 함수, OS 버전에 따라 다르게 얻는다.
            int screenWidth = 0;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
                // Android 15 이상은 DisplayMetrics의 너비를 그대로 사용
                screenWidth = ((SmartStudyActivity) ctx).getResources().getDisplayMetrics().widthPixels;
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                // Android 11 이상인 경우 WindowMetrics 객체를 통해 현재 창 크기를 가져온다.
                WindowMetrics windowMetrics = ((SmartStudyActivity) ctx).getWindowManager().getCurrentWindowMetrics();
                WindowInsets insets = windowMetrics.getWindowInsets();
                DisplayCutout cutout = insets.getDisplayCutout();
                Rect bounds = windowMetrics.getBounds();
                if (cutout != null) { // 잘림 영역이 있을 경우 해당 너비를 제외
                    screenWidth = bounds.width() - (cutout.getSafeInsetLeft() + cutout.getSafeInsetRight());
                    mHasCutout = true;
                } else {
                    screenWidth = bounds.width();
                }
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
                // Android 9 이상인 경우 DecorView의 WindowInsets에서 잘림 영역 정보 획득
                WindowInsets insets = ((SmartStudyActivity) ctx).getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    screenWidth = ((SmartStudyActivity) ctx).getResources().getDisplayMetrics().widthPixels;
                    if (cutout != null) { // 잘림 영역이 있을 경우 해당 너비를 제외
                        screenWidth -= (cutout.getSafeInsetLeft() + cutout.getSafeInsetRight());
                        mHasCutout = true;
                    }
                } else {
                    screenWidth = ((SmartStudyActivity) ctx).getResources().getDisplayMetrics().widthPixels;
                }
            } else { // Android 9 미만인 경우 DisplayMetrics를 통해 화면의 전체 너비를 계산
                screenWidth = ((SmartStudyActivity) ctx).getResources().getDisplayMetrics().widthPixels;
            }
            return screenWidth;
        }
    }

    /**
     * Prepares the anitalk player before playback starts. A fresh study uses the first clip; when
     * resuming, the first V or VS tag at or after the saved position chooses the clip. With no
     * anitalk clips nothing is prepared.
     */
    private void setVtagView() {
        if (mStudyData.mAniTalk.size() == 0) {
            return;
        }

        int index = 0;
        boolean isSkipAnitalk = false;

        // Example: a saved position of 40000 with V tags at 10000 and 52000 picks the video index
        // of the 52000 tag.
        if (mStudyData.mAudioStudyTime > 0) {
            for (int i = 0; i < mTagEventList.size(); i++) {
                TagEventData curEventData = mTagEventList.get(i);
                // V나 VS태그만 가져옴
                if (!curEventData.getEventType().equalsIgnoreCase("V") &&
                        !curEventData.getEventType().equalsIgnoreCase("VS")) {
                    continue;
                }

                if (curEventData.getEventTime() >= mStudyData.mAudioStudyTime) {
                    index = curEventData.getVideoIndex();
                    if (curEventData.getEventType().equalsIgnoreCase("VS")) {
                        isSkipAnitalk = true;
                    }
                    break;
                }
            }
        }

        setVideoPlayer(mStudyData.mAniTalk.get(index), false);
    }

    /**
     * tag파일을 data 형식으로 변환
     */
    private void convertTagToData() {
        // TagConverter reads the tag file in the background and delivers the parsed event list to
        // mNetworkHandler as message 12.
        mTagConverter = new TagConverter(mNetworkHandler, mStudyData.mAudioTagFile);
        mTagConverter.start();
    }

    /**
     * Takes the converter's list, then in order chooses the starting anitalk, assigns page tag
     * times and highlights the starting page; setStartPage depends on the times that setPageTag
     * writes.
     */
    private void setTagEventData(Object data) {
        if (data == null) return;

        if (data instanceof ArrayList) {
            mTagEventList = (ArrayList<TagEventData>) data;
        }
        setVtagView();
        setPageTag();
        setStartPage();
    }

    /**
     * Highlights the page in which the saved position falls; index 0, the cover, is left to the
     * list's default scroll position.
     */
    private void setStartPage() {
        int type = getPageIndexFromAudioTime(mStudyData.mAudioStudyTime);
        mPageTagIndex = type;
        if (mPageTagIndex > 0) setPageIndex(mPageTagIndex);
    }

    /**
     * Copies the time of each PAGE0 or PAGE1 event onto mPageInfo in order, starting at index 1
     * because index 0 is the cover. Events between a start tag (a type containing 1) and its end
     * tag (a type containing 2) are skipped, except that R, PAGE and LG tags neither open nor
     * close a skipped span.
     */
    private void setPageTag() {
        int pageOrder = 1;
        boolean skipPage = false;
        for (int i = 0; i < mTagEventList.size(); i++) {
            TagEventData curEventData = mTagEventList.get(i);
            String eventType = curEventData.getEventType();
            if (eventType.contains("1")) {
                if (!eventType.equalsIgnoreCase("R1") &&
                        !eventType.equalsIgnoreCase("PAGE1") &&
                        !eventType.equalsIgnoreCase("LG1")) {
                    skipPage = true;
                }
            }
            if (eventType.contains("2")) {
                if (!eventType.equalsIgnoreCase("R2") &&
                        !eventType.equalsIgnoreCase("PAGE2") &&
                        !eventType.equalsIgnoreCase("LG2")) {
                    skipPage = false;
                }
            }
            // Example: S1, PAGE1, S2, PAGE1 assigns only the second PAGE1, which gets index 1.
            if (skipPage) continue;
            // 일반페이지와 학습페이지 예외처리
            if (skipPage == false && (curEventData.getEventType().equalsIgnoreCase("PAGE0") ||
                    curEventData.getEventType().equalsIgnoreCase("PAGE1"))) {
                android.util.Log.d("", "---------------mStudyData.mPageInfo.size()-" + String.valueOf(mStudyData.mPageInfo.size()));
                // More page tags than pages aborts with a toast, leaving any remaining pages at
                // their earlier times.
                if (pageOrder >= mStudyData.mPageInfo.size()) {
                    Toast.makeText(this, "학습 페이지 준비에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                StudyData.PageInfo tempPageInfo = mStudyData.mPageInfo.get(pageOrder);
                tempPageInfo.mTagTime = curEventData.getEventTime();
                Log.i("", "page tag => " + pageOrder + " time => " + CommonUtil.convMsecToMinSecMsec(tempPageInfo.mTagTime));
                pageOrder++;
            }
        }
    }

    /**
     * Returns the last page whose tag time is at or before the position; pages after the cover
     * whose time is still 0 never got a tag and are skipped. Example: times 0, 30000, 0, 90000
     * give index 1 for position 40000 and index 3 for position 95000.
     */
    private int getPageIndexFromAudioTime(int currentPosition) {
        int pageIndex = 0;
        for (int i = 0; i < mStudyData.mPageInfo.size(); i++) {
            if (i > 0 && mStudyData.mPageInfo.get(i).mTagTime == 0) {
                continue;
            }
            StudyData.PageInfo tempPageInfo = mStudyData.mPageInfo.get(i);
            if (currentPosition >= tempPageInfo.mTagTime) {
                pageIndex = i;
            }
        }
        return pageIndex;
    }

    /**
     * 메시지에 따라 학습 데이터 부여 및 학습 준비에 따른 UI변화
     */
    private void readyStudy() {
        // 학습관련 갱신 처리
        setPlayerAndRecorder();
        // Auto-ARTT studies start tag-driven; otherwise only tag types allowed with ARTT off take
        // effect, as checked in checkTagEvent and playerResume.
        mIsUseTag = mStudyData.mIsAutoArtt;
        mTotalRepeatCount = mStudyData.mRTagRepeatCnt;
        if (ServiceCommon.IS_CONTENTS_TEST) {
            mTotalRepeatCount = 1;
        }

        StudyData studyData = StudyData.getInstance();
        // Logs the session start with total seconds, the current study position in seconds and the
        // repeat settings.
        DatabaseUtil.getInstance(mContext).insertStudyLog(studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, studyData.mStudyUnitNo, studyData.mReStudyCnt,
                studyData.mCurrentStatus, CommonUtil.getCurrentDateTime(), 0, ((studyData.mAudioTotalMin * 60)), (studyData.mAudioStudyTime / 1000),
                "00", studyData.mRTagRepeatCnt, mCurRepeatCount, 0, 0, 0, 0, 0);

        // Stores the total length in whole minutes, so 754000 ms of audio gives 754 s and then 12
        // minutes.
        mStudyData.mAudioTotalMin = (int) (mVorbisPlayer.getDuration() / 1000.0) / 60;

        // Status codes S01 and S11 are written only for a fresh start at position 0.
        if (mStudyData.mAudioStudyTime == 0) {
            StudyDataUtil.setCurrentStudyStatus(this, "S01");//시작 로그 삽입
            StudyDataUtil.setCurrentStudyStatus(this, "S11");//시작 로그 삽입
        }

        // 0.5 Sec 후 학습 시작
        mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 2000, 0), 500);
    }

    /**
     * Retries every 100 ms until the Vorbis player's AudioTrack is initialised, then resumes from
     * the saved position and starts the three timer threads; each retry returns before any thread
     * is started.
     */
    private void startStudy() {
        if (mVorbisPlayer.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e("", "startStudy Retry cuz AudioTrack Uninitialized !!");
            mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 2000, 0), 100);
            return;
        }

        playerResume(mStudyData.mAudioStudyTime);
        if (!mIsStudyStart) {
            mIsStudyStart = true;
        }

        startPlayTimeUpdateThread();
        startBookCheckThread();
        startBookWarningCheckThread();
    }

    /**
     * 녹음기,재생기 초기 세팅
     */
    private void setPlayerAndRecorder() {

        // The recorder uses 44100; both objects receive mHandler, and the player's duration in
        // milliseconds sets the progress ranges and end time labels.
        mMp3Recorder = new CustomMp3Recorder(mHandler, 44100);
        mVorbisPlayer = new CustomVorbisPlayer(mHandler, mStudyData.mAudioSoundFile, mStudyData.mIsFastRewind);
        mVorbisPlayer.setOnVorbisSeekCompleteListener(this);

        // Only the visible layout's seek buttons get the player's seek touch listener.
        if (mIsPageStudy) {
            mPageSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
            mPageSeekFwd.setOnTouchListener(mVorbisPlayer.seekTouchListener);
            mPageProgress.setProgress(0);
            mPageProgress.setMax(mVorbisPlayer.getDuration());
            mPageProgress.setEnabled(false);
        }
        else {
            mSeekBack.setOnTouchListener(mVorbisPlayer.seekTouchListener);
            mSeekFwd.setOnTouchListener(mVorbisPlayer.seekTouchListener);
            mProgress.setProgress(0);
            mProgress.setMax(mVorbisPlayer.getDuration());
            mProgress.setEnabled(false);
        }
        mPlayTimeView.setText(new StringBuilder().append(CommonUtil.convMsecToMinSec(0)));
        mPlayEndTimeView.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()).toString());

        mPagePlayTimeView.setText(new StringBuilder().append(CommonUtil.convMsecToMinSec(0)));
        mPagePlayEndTimeView.setText(CommonUtil.convMsecToMinSec(mVorbisPlayer.getDuration()).toString());

        // Clearing the event type means no tag counts as active when playback first starts.
        mCurTagEventType = "";
    }

    // 저장된 학습 위치보다 10초 앞에서 재생 재개
    private void playerResume(int curPosition) {
        // Example: a saved position of 25000 ms resumes at 15000 ms, and anything under 10000 ms
        // resumes at 0.
        mCurPosition = curPosition - 10000;
        if (mCurPosition < 0) {
            mCurPosition = 0;
        }
        mVorbisPlayer.seekTo(mCurPosition / 1000.0, true);
        playerResume();
    }

    /**
     * Applies tag follow-up first (jumps to paired end tags and repeat loops), then re-enables the
     * controls and plays. The follow-up runs in auto-ARTT mode, or otherwise only when the current
     * tag type is allowed with ARTT off. While a G or LG tag is active the buttons are left as
     * they are.
     */
    private void playerResume() {
        if (mStudyData.mIsAutoArtt) {
            playerTagResume();
            mIsUseTag = true;
        } else if (TagEventData.TAG_EVENT_TYPE_ENUM.checkARTTOffType(mCurTagEventType)) {
            mIsUseTag = true;
            playerTagResume();
        }

        mPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_pause_btn_bg));
        mPagePlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_page_list_pause));
        if (!mIsGtagActive) {
            mSeekBack.setEnabled(true);
            // Backward seeking is always enabled here; forward seeking only when the study allows
            // fast rewind.
            if (mStudyData.mIsFastRewind) {
                mSeekFwd.setEnabled(true);
            } else {
                mSeekFwd.setEnabled(false);
            }
            mPageSeekBack.setEnabled(true);
            if (mStudyData.mIsFastRewind) {
                mPageSeekFwd.setEnabled(true);
            } else {
                mPageSeekFwd.setEnabled(false);
            }
            mPlay.setEnabled(true);
            mPagePlay.setEnabled(true);
            mWrite.setEnabled(true);
            mRecord.setEnabled(true);
        }
        mVorbisPlayer.play();
    }

    /**
     * Puts the controls into the stopped state and drops queued progress messages, so none of them
     * can run checkTagEvent after the pause. Write and record are left enabled while a G or LG tag
     * is active.
     */
    private void playerPauseAndStop() {
        mHandler.removeMessages(0);
        mPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play_btn_bg));
        mPagePlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_page_list_play));
        mSeekBack.setEnabled(false);
        mSeekFwd.setEnabled(false);
        mPageSeekBack.setEnabled(false);
        mPageSeekFwd.setEnabled(false);
        if (!mIsGtagActive) {
            mWrite.setEnabled(false);
            mRecord.setEnabled(false);
        }
    }

    private void playerPause() {
        mVorbisPlayer.pause();
        playerPauseAndStop();
    }

    // 페이지 목록 터치 시 사용
    private void playerPagePause() {
        mVorbisPlayer.pause();
    }

    /**
     * Final teardown of the Vorbis player: restores a muted volume, stops, resets the controls and
     * releases the player. With mVorbisPlayer null, mHandler ignores every later message.
     */
    private void playerEnd() {
        // 음소거 상태라면 볼륨 복원
        if (mIsMute) {
            mIsMute = false;
            setMuteVolume(false);
        }

        mVorbisPlayer.stop();
        playerPauseAndStop();
        mVorbisPlayer.release();
        mVorbisPlayer = null;
    }

    /**
     * Runs when the player reports the end of the audio (message 0/1001): releases the audio,
     * plays the closing sound and then speaks the completion text, and swaps the title bars and
     * player for the completion layout with its animation.
     */
    private void playerComplete() {
        playerEnd();
        guidePlay(R.raw.b_31, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(ttsManager != null){
                    ttsManager.speak(mCompletionTxt.getText().toString());
                }
            }
        });

        findViewById(R.id.ganji_titlebar).setVisibility(View.GONE);
        findViewById(R.id.new_top_bar_layout).setVisibility(View.GONE);
        findViewById(R.id.smart_study_completion_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.audio_study_ing_layout).setVisibility(View.GONE);

        ImageView imageView = (ImageView) findViewById(R.id.smart_study_end_befly);
        AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
        anim.start();
    }

    /**
     * Decides where to resume after a pause caused by a tag. For S1, W1, LS1, U1, J1, V1 and VS1
     * it jumps to the matching end tag only if that is the very next event; for popup start tags
     * it searches forward for the end tag; at R2 it loops back while passes remain. Without a
     * match the position is left where it is.
     */
    private void playerTagResume() {
        if (mIsUseTag && mCurTagEventType.length() > 0) {
            Log.d("[study]", "event type: "+mCurTagEventType);
            boolean isResume = false;

            if (mCurTagEventType.equalsIgnoreCase("S1") ||
                    mCurTagEventType.equalsIgnoreCase("W1") ||
                    mCurTagEventType.equalsIgnoreCase("LS1") ||
                    mCurTagEventType.equalsIgnoreCase("U1") ||
                    mCurTagEventType.equalsIgnoreCase("J1") ||
                    mCurTagEventType.equalsIgnoreCase("V1") ||
                    mCurTagEventType.equalsIgnoreCase("VS1")) {
                // The end tag name replaces the last character with 2, so LS1 becomes LS2.
                String nextTagEventType = mCurTagEventType.substring(0, mCurTagEventType.length() - 1) + "2";
                // mNextTagEventIndex is set to i + 1 in checkTagEvent. If the current tag is the
                // last one, there is no next event.
                TagEventData nextEventData = mNextTagEventIndex < mTagEventList.size() ? mTagEventList.get(mNextTagEventIndex) : null;
                if (nextEventData != null && nextEventData.getEventType().equalsIgnoreCase(nextTagEventType)) {
                    // 다음 이벤트가 짝이 되는 종료 태그라면 해당 위치로 이동
                    mCurPosition = nextEventData.getEventTime();
                    isResume = true;
                }
            }

            // Popups can have other events before their end tag, so the search scans onward from
            // the next index instead of checking one entry.
            if (mCurTagEventType.equalsIgnoreCase("PQ1") ||
                    mCurTagEventType.equalsIgnoreCase("PA1") ||
                    mCurTagEventType.equalsIgnoreCase("PI1") ||
                    mCurTagEventType.equalsIgnoreCase("PT1") ||
                    mCurTagEventType.equalsIgnoreCase("PR1")) {
                String nextTagEventType = mCurTagEventType.substring(0, mCurTagEventType.length() - 1) + "2";
                // 이후 이벤트 중 팝업 종료 태그를 찾음
                for (int i = mNextTagEventIndex; i < mTagEventList.size(); i++) {
                    TagEventData nextEventData = mTagEventList.get(i);
                    if (nextEventData == null || !nextEventData.getEventType().equalsIgnoreCase(nextTagEventType)) {
                        continue;
                    }

                    // 찾았다면 해당 위치로 이동 후 종료
                    mCurPosition = nextEventData.getEventTime();
                    isResume = true;
                    break;
                }
            }

            // R2 태그에서 반복 횟수가 남아 있으면 반복 구간의 시작 위치로 이동
            if (mCurTagEventType.equalsIgnoreCase("R2")) {
                // Example: with 3 passes, R2 on pass 1 moves to pass 2 and seeks back to the
                // section start; on pass 3 the count returns to 1 and playback continues. The jump
                // is muted, and R1 unmutes when the pass count is above 1.
                if (mCurRepeatStartTime > 0 && mTotalRepeatCount > mCurRepeatCount) {
                    mCurRepeatCount += 1;
                    mCurPosition = mCurRepeatStartTime;
                    setMuteVolume(true);
                    isResume = true;
                    StudyData studyData = StudyData.getInstance();

                    // Logs the new pass number.
                    DatabaseUtil.getInstance(mContext).insertStudyLog(studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, studyData.mStudyUnitNo, studyData.mReStudyCnt,
                            studyData.mCurrentStatus, CommonUtil.getCurrentDateTime(), 0, ((studyData.mAudioTotalMin * 60)), (studyData.mAudioStudyTime / 1000),
                            "00", studyData.mRTagRepeatCnt, mCurRepeatCount, 0, 0, 0, 0, 0);
                } else {
                    mCurRepeatCount = 1;
                }
            }

            if (isResume) {
                // mCurPosition is in milliseconds and the seek in seconds, so 45230 seeks to 45.23
                // s.
                mVorbisPlayer.seekTo(mCurPosition / 1000.0); // 해당 시간으로 이동 후 재생
            }
        }
    }

    /**
     * Handles one progress tick: records the position, updates the visible bar and time label and
     * checks for tag events; a position past the duration is only logged.
     */
    private void playerProgressUpdate(int position) {
        if (position != mCurPosition) {
            mCurPosition = position;
        }

        if (mCurPosition > mVorbisPlayer.getDuration()) {
            Log.e("", "mVorbisPlayer mCurPosition ee => " + CommonUtil.convMsecToMinSecMsec(mCurPosition));
        } else {
            if (mIsPageStudy) {
                mPageProgress.setProgress(mCurPosition);
                mPagePlayTimeView.setText(new StringBuilder().append(CommonUtil.convMsecToMinSec(mCurPosition)));
                // 버퍼링 처리
                if (mPageProgress.getSecondaryProgress() < mCurPosition) {
                    // Secondary progress only grows, so it marks the furthest point reached.
                    mPageProgress.setSecondaryProgress(mCurPosition);
                }
            }
            else {
                mProgress.setProgress(mCurPosition);
                mPlayTimeView.setText(new StringBuilder().append(CommonUtil.convMsecToMinSec(mCurPosition)));
                // 버퍼링 처리
                if (mProgress.getSecondaryProgress() < mCurPosition) {
                    mProgress.setSecondaryProgress(mCurPosition);
                }
            }
            checkTagEvent();
        }
    }

    /**
     * Fires at most one tag per tick. An event matches while the position is within its first 200
     * ms, so an event at 12000 matches positions 12000 to 12199; a match with the current type and
     * index is ignored, so a tag fires once even across several ticks. Shared indices are set here
     * and the event runs later through message 4. While seeking no tags fire and the current type
     * is cleared.
     */
    private void checkTagEvent() {
        if (!mVorbisPlayer.isSeeking()) {
            for (int i = 0; i < mTagEventList.size(); i++) {
                TagEventData curEventData = mTagEventList.get(i);
                String eventType = curEventData.getEventType();
                if (curEventData.getEventTime() <= mCurPosition && curEventData.getEventTime() + 200 > mCurPosition) {
                    if (mCurTagEventType.equalsIgnoreCase(eventType) && mCurTagEventIndex == i) {
                        break;
                    }
                    // ARTT OFF(사용자 임의동작) 시에는 허용된 태그만 처리
                    if (!mStudyData.mIsAutoArtt) {
                        if (!curEventData.checkARTTOffType()) {
                            break;
                        }
                    }

                    mCurTagEventIndex = curEventData.getEventIndex();
                    mCurTagEventType = eventType;
                    mNextTagEventIndex = i + 1;
                    mCurVideoIndex = curEventData.getVideoIndex();
                    mCurV1TagIndex = curEventData.getV1TagIndex();
                    mCurQuizIndex = curEventData.getQuizIndex();

                    int repeatIndex = curEventData.getRepeatIndex();
                    int repeatStartTime = curEventData.getRepeatStartTime();
                    // Entering a different repeat section starts its pass count at 1.
                    if (mCurRepeatIndex != repeatIndex) {
                        mCurRepeatCount = 1;
                    }
                    mCurRepeatIndex = repeatIndex;
                    mCurRepeatStartTime = repeatStartTime;

                    // arg1 carries the event type as an int, converted back by fromInt in
                    // mHandler, and arg2 the event time.
                    mHandler.sendMessage(mHandler.obtainMessage(4,
                            curEventData.checkEventType(), curEventData.getEventTime()));
                    break;
                }
            }
        } else {
            if (mCurTagEventType.length() > 0) {
                mCurTagEventType = "";
            }
        }
    }

    /**
     * Performs the action for one tag event. Most handlers pause playback and hand control to a
     * recorder, writer, popup or video, whose completion paths later call playerResume. In
     * contents test mode the label shows the tag and times.
     */
    private void executeTagEvent(TagEventData.TAG_EVENT_TYPE_ENUM eventType, int eventTime) {
        if (ServiceCommon.IS_CONTENTS_TEST) {
            ((TextView) findViewById(R.id.audio_study_record_mode_info)).setText(
                    mCurTagEventType
                            + " (" + CommonUtil.convMsecToMinSecMsec(eventTime) + ")  "
                            + "PlayTime (" + CommonUtil.convMsecToMinSecMsec(mCurPosition) + ")");
        }
        Log.i("", "event => " + eventType + " time => " + CommonUtil.convMsecToMinSecMsec(eventTime));
        // A negative repeat index means the event lies outside any repeat section, so the pass
        // counter is hidden.
        if (mStudyData.mIsAutoArtt && mTotalRepeatCount > 1) {
            if (mCurRepeatIndex >= 0) {
                showRepeatText(true);
            } else {
                showRepeatText(false);
            }
        }

        switch (eventType) {
            case TAG_EVENT_S0: // S0, LS0, LS1태그에 도달, 자유녹음
            case TAG_EVENT_LS0:
            case TAG_EVENT_LS1:
                // Free recording is capped at 180000 ms, three minutes.
                recordReady(true, 180000);
                break;
            case TAG_EVENT_S1: // S1태그에 정답녹음 Start시간에 도달
                // Answer recordings are capped at 20000 ms.
                recordReady(true, 20000);
                break;
            case TAG_EVENT_W0: // W0, W1태그에 도달, 쓰기 시작
            case TAG_EVENT_W1:
                writeStart();
                break;
            case TAG_EVENT_G1: // G1태그에 도달, 가이드녹음
                // The G flag is set before recordReady, so recordStart resumes the audio during
                // the recording and the controls stay as they are until G2.
                mIsGtagActive = true;
                // The cap is the larger of 20000 ms and 1.2 times the gap to a directly following
                // G2.
                int maxRecTime_G1 = getMaxRecordTime(20000, eventTime);
                recordReady(true, maxRecTime_G1);
                break;
            case TAG_EVENT_LG1: // LG1태그에 도달, 긴 가이드녹음
                mIsGtagActive = true;
                checkRecordPlayPassTagArg();
                int maxRecTime_LG1 = getMaxRecordTime(180000, eventTime);
                recordReady(true, maxRecTime_LG1);
                break;
            case TAG_EVENT_U0: // U0, U1태그에 도달, 교재 활동 팝업
            case TAG_EVENT_U1:
            {
                // The audio pauses and the textbook popup opens; mImpl is registered first so the
                // popup can call back into playback.
                playerPause();
                if (mShowPopup != null && mShowPopup.isShowing()) {
                    mShowPopup.dismiss();
                }
                ShowPopup.getInstance().setCallBackListener(mImpl);
                mShowPopup = ShowPopup.getInstance().ShowLeaningTextBook(this,
                        "교재 활동을 마치면");
                break;
            }
            case TAG_EVENT_G2: // G2태그에 도달, 가이드녹음 Stop
            case TAG_EVENT_LG2: // LG2태그에 도달, 긴 가이드녹음 Stop
                // Ignored unless a G or LG tag started this guide. It pauses, enables the popup's
                // OK text, and carries out a stop that was requested during the guide.
                if (mIsGtagActive) {
                    playerPause();
                    mIsGtagActive = false;

                    if (mShowPopup != null) {
                        TextView tv = (TextView) mShowPopup.findViewById(R.id.tv_text_ok);
                        if (tv != null) {
                            tv.setClickable(true);
                            tv.setEnabled(true);
                        }
                    }

                    if (mIsG2tagRecordEnd) {
                        recordEnd();
                    }
                }
                break;
            case TAG_EVENT_VS: // V, VS태그에 도달, 애니토크 재생
            case TAG_EVENT_V:
                startAniTalk();
                break;
            case TAG_EVENT_V1:
                startVideoPlay();
                break;
            case TAG_EVENT_VS1:
                startVideoPlay();
                break;
            case TAG_EVENT_J1: // J1 태그에 도달, 오디오 묵음 처리
                // Mutes, then pauses and resumes so playerTagResume can jump to a directly
                // following J2.
                setMuteVolume(true);
                playerPause();
                playerResume();
                break;
            case TAG_EVENT_J2: // J2 태그에 도달, 오디오 묵음 해제
                setMuteVolume(false);
                break;
            case TAG_EVENT_R1: // 반복 구간 Start시점에 도달
                // Checks the roleplay echo-skip arguments; on a repeat pass (count above 1) it
                // unmutes after the R2 jump and re-highlights the page of the event at this time.
                checkRecordPlayPassTagArg();
                if (mCurRepeatCount > 1)
                {
                    setMuteVolume(false);
                    int pageIndex;
                    TagEventData eventData = getTagType(eventTime);
                    pageIndex = eventData.getPageIndex();
                    setPageIndex(pageIndex);
                }
                break;
            case TAG_EVENT_R2: // 반복 구간 Stop시점에 도달
                checkRecordPlayPassTagArg();
                // Pausing and resuming sends R2 through playerTagResume, which either loops back
                // or lets the section end.
                playerPause();
                playerResume();
                break;
            case TAG_EVENT_PQ0: // popup quiz mode 시작
            case TAG_EVENT_PQ1:
            case TAG_EVENT_PA0: // popup activity mode 시작
            case TAG_EVENT_PA1:
            case TAG_EVENT_PI0: // popup information mode 시작
            case TAG_EVENT_PI1:
            {
                // Popups run only when the popup zip exists and the current quiz index is not in
                // the skip list; otherwise playback simply continues.
                if (isValidPopquiz())
                {
                    mIsPQtagActive = true;
                    playerPause();
                    popupWebView(eventType);
                }
                break;
            }
            case TAG_EVENT_PQ2: // PQ/PA/PI 종료
            case TAG_EVENT_PA2:
            case TAG_EVENT_PI2:
            {
                if (isValidPopquiz()) {
                    playerResume();
                }
                break;
            }
            case TAG_EVENT_PT0: // popup touch&play mode 시작
            case TAG_EVENT_PT1:
            {
                if (isValidPopquiz()) {
                    mIsPTtagActive = true;
                    playerPause();
                    popupWebView(eventType);
                }
                break;
            }
            case TAG_EVENT_PT2: // PT 종료
            {
                if (isValidPopquiz()) {
                    if (mWebViewRecordPlayer != null) { // 재생중이던 녹음 음성이 있으면 종료
                        if (mWebViewRecordPlayer.isPlaying()) {
                            mWebViewRecordPlayer.stop();
                        }
                        mWebViewRecordPlayer.release();
                        mWebViewRecordPlayer = null;
                    }
                }
                break;
            }
            case TAG_EVENT_PR0: // popup roleplay mode 시작
            case TAG_EVENT_PR1:
            {
                if (isValidPopquiz()) {
                    mIsPRtagActive = true;
                    playerPause();
                    popupWebView(eventType);
                }
                break;
            }
            case TAG_EVENT_PAGE0: // 학습 페이지 Page0태그에 도달
            case TAG_EVENT_PAGE1: // 학습 페이지 Page1태그에 도달
            case TAG_EVENT_PAGE2: // 학습 페이지 Page2태그에 도달
            {
                int pageIndex;
                // getTagType with the event's own time returns that event, whose page index is
                // then highlighted.
                TagEventData eventData = getTagType(eventTime);
                Log.i("", "event => " + eventType + " time => " + CommonUtil.convMsecToMinSecMsec(eventTime) +
                        " page => " + eventData.getPageIndex());
                pageIndex = eventData.getPageIndex();
                setPageIndex(pageIndex);
                break;
            }
            default:
                break;
        }
    }

    // 다음 종료 태그까지의 간격에 따라 최대 녹음 가능 시간 셋팅
    private int getMaxRecordTime(int maxRecordTime, int curEventTime) {
        // If there is no next event, the default is kept. It reads the same mNextTagEventIndex
        // that checkTagEvent set.
        TagEventData nextEventData = mNextTagEventIndex < mTagEventList.size() ? mTagEventList.get(mNextTagEventIndex) : null;
        // Relies on mCurTagEventType being the start tag just set by checkTagEvent, so G1 looks
        // for G2 and LG1 for LG2.
        String nextTagEventType = mCurTagEventType.substring(0, mCurTagEventType.length() - 1) + "2";
        if (nextEventData != null && nextEventData.getEventType().equalsIgnoreCase(nextTagEventType) ) {
            // 다음 이벤트가 짝이 되는 종료 태그라면,
            Log.i("", "getMaxRecordTime curEventTime => " + CommonUtil.convMsecToMinSecMsec(curEventTime) +
                    " nextEventTime() => " + CommonUtil.convMsecToMinSecMsec(nextEventData.getEventTime()));
            // Example: G1 at 60000 and G2 at 80000 give 24000, which beats 20000; for LG1 the
            // 180000 default wins unless the gap exceeds 150000.
            int customMaxRecordTime = (int) ((nextEventData.getEventTime() - curEventTime) * 1.2);
            // 태그 간격에 1.2를 곱한 값이 더 길면 그 값을 사용
            if (maxRecordTime < customMaxRecordTime) {
                maxRecordTime = customMaxRecordTime;
            }
            Log.i("", "getMaxRecordTime customMaxRecordTime => " + customMaxRecordTime + " maxRecordTime => " + maxRecordTime);
        }
        return maxRecordTime;
    }

    /**
     * Also requires the study data's popup zip to exist.
     */
    private boolean isValidPopquiz() {
        return !isSkipPopquiz() && mStudyData != null && mStudyData.mIsZipExist;
    }

    /**
     * True when the current quiz index is listed in the study's popquiz skip list.
     */
    private boolean isSkipPopquiz() {
        boolean isSkip = false;
        for (int i = 0; i < mStudyData.mPopquizSkip.size(); i++) {
            if (mCurQuizIndex == mStudyData.mPopquizSkip.get(i).mPopquizOrder) {
                isSkip = true;
                break;
            }
        }
        return isSkip;
    }

    // 태그 인자에 따른 에코 재생 생략 여부 설정
    private void checkRecordPlayPassTagArg() {
        if (mIsUseTag && mCurTagEventType.length() > 0) {
            // Reads the argument of the current event. LG1 speak-guide arguments set the one-shot
            // LG echo skip, R1 roleplay arguments open the S or G echo skip, and the matching R2
            // arguments close them.
            TagEventData curEventData = mTagEventList.get(mCurTagEventIndex);
            if (curEventData != null) {
                String eventTypeArg = curEventData.getEventTypeArg();

                if (mCurTagEventType.equalsIgnoreCase("LG1")) {
                    if (eventTypeArg.equalsIgnoreCase("01_speakguide_i") ||
                            eventTypeArg.equalsIgnoreCase("01_text(speakguide)_i") ||
                            eventTypeArg.equalsIgnoreCase("01_word(speakguide)_i")) {
                        mIsLGtagEchoPassByLGtagArg = true;
                    }
                } else if (mCurTagEventType.equalsIgnoreCase("R1")) {
                    if (eventTypeArg.equalsIgnoreCase("01_roleplay_i")) {
                        mIsStagEchoPassByRtagArg = true;
                    }
                    if (eventTypeArg.equalsIgnoreCase("01_roleplayguide_i")) {
                        mIsGtagEchoPassByRtagArg = true;
                    }
                } else if (mCurTagEventType.equalsIgnoreCase("R2")) {
                    if (eventTypeArg.equalsIgnoreCase("01_roleplay_o")) {
                        mIsStagEchoPassByRtagArg = false;
                    }
                    if (eventTypeArg.equalsIgnoreCase("01_roleplayguide_o")) {
                        mIsGtagEchoPassByRtagArg = false;
                    }
                }
            }
        }
    }

    /**
     * Places a tooltip over one of the three buttons, only when the study guide is on. Example: a
     * 900 px row, 150 px write and play buttons, a 30 px margin and a 395 px tooltip give x = 450
     * - 75 - 75 - 30 - 197 = 73 for pos 0.
     */
    private void showToolTip(String text, int pos) {
        // 학습 가이드 사용 시에만 툴팁 노출
        if (!mStudyData.mIsStudyGuide) {
            return;
        }

        int width = getResources().getDimensionPixelSize(R.dimen.dimen_395);
        if (mTooltipWidth > 0) {
            width = mTooltipWidth;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_tooltip, null);

        LinearLayout btnLayout = (LinearLayout) findViewById(R.id.audio_study_three_btn_parent_layout);
        TextView margin2 = (TextView) findViewById(R.id.audio_study_three_btn_margin2);
        TextView margin3 = (TextView) findViewById(R.id.audio_study_three_btn_margin3);

        TextView tv = (TextView) view.findViewById(R.id.tooltip_text);
        tv.setText(text);
        mParentLayout.addView(view);

        int x = 0;
        int y = 0;
        if (pos == 0) {
            // pos 0 centres left of the middle button, pos 1 on it, and any other value right of
            // it.
            x = btnLayout.getWidth() / 2 - mWrite.getWidth() / 2 - mPlay.getWidth() / 2 - margin2.getWidth() - width / 2;
        } else if (pos == 1) {
            x = btnLayout.getWidth() / 2 - width / 2;
        } else {
            x = btnLayout.getWidth() / 2 + mWrite.getWidth() / 2 + mRecord.getWidth() / 2 + margin3.getWidth() - width / 2;
        }
        y = mParentLayout.getHeight() - btnLayout.getHeight() - mTooltipHeight / 2; // 좌표를 텍스트 중심에 둠을 감안

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;

        CommonUtil.setGlobalFont(this, view);
    }

    private void hideToolTip() {
        if (findViewById(R.id.tooltip_text) != null) {
            mParentLayout.removeView(findViewById(R.id.tooltip_text));
        }
    }

    /**
     * Reads the saved position under the video's file name without its last four characters, the
     * same key onPause writes.
     */
    private void continueVideoCheck() {
        // 저장된 재생 위치가 있으면 이어보기 확인
        String path = mStudyData.mVideoFile.get(mCurV1TagIndex);
        String[] split = path.split("/");
        String title = split[split.length - 1];
        title = title.substring(0, title.length() - 4);
        mVideoStudyTime = Preferences.getVideoStudyTime(mContext, title);
        // The saved time is removed once offered, so the question is asked only once per saved
        // position, and the dialog's listener creates the player.
        if (mVideoStudyTime > 0) {
            Preferences.removeVideoStudyTime(mContext, title);
            showVideoConfirmDialog();
        } else {
            setVideoPlayer(mStudyData.mVideoFile.get(mCurV1TagIndex), mStudyData.mIsFastRewind);
        }
    }

    /**
     * Replaces any player already in the video layout; a current tag type starting with VS passes
     * isSkip as true.
     */
    private void setVideoPlayer(String path, boolean isFastRewind) {
        boolean isSkip = mCurTagEventType.startsWith("VS");
        if (((LinearLayout) findViewById(R.id.animation_study_layout)).getChildCount() > 0) {
            ((LinearLayout) findViewById(R.id.animation_study_layout)).removeAllViewsInLayout();
        }

        Log.i("", "setVideoPlayer - isFast = " + isFastRewind + ", isSkip = " + isSkip);
        mVideoPlayer = new CustomVideoPlayer(this, mHandler, path, true, isFastRewind, isSkip, false);
        ((LinearLayout) findViewById(R.id.animation_study_layout)).addView(mVideoPlayer);
    }

    /**
     * Pauses the audio and shows the anitalk for the current V or VS tag, creating the player if
     * setVtagView did not. With no network an error dialog opens whose dismissal ends the anitalk
     * and resumes; with no player at all playback resumes at once.
     */
    private void startAniTalk() {
        mHandler.removeMessages(0);
        playerPause();

        if (((LinearLayout) findViewById(R.id.animation_study_layout)).getChildCount() == 0) {
            if (mCurVideoIndex >= 0 && mStudyData.mAniTalk.size() > 0) {
                Log.i("", "Animation index => " + mCurVideoIndex + " path => "
                        + mStudyData.mAniTalk.get(mCurVideoIndex));
                setVideoPlayer(mStudyData.mAniTalk.get(mCurVideoIndex), false);
            }
        }

        if (((LinearLayout) findViewById(R.id.animation_study_layout)).getChildCount() > 0) {
            if (!CommonUtil.isAvailableNetwork(this)) {
                showAniTalkNetworkErrorDialog();
                return;
            }
            Log.i("", "Animation index => " + mCurVideoIndex + " path => "
                    + mStudyData.mAniTalk.get(mCurVideoIndex));
            findViewById(R.id.audio_study_ing_layout).setVisibility(View.GONE);
            findViewById(R.id.page_audio_study_layout).setVisibility(View.GONE);
            findViewById(R.id.ganji_titlebar).setVisibility(View.GONE);
            findViewById(R.id.new_top_bar_layout).setVisibility(View.GONE);
            findViewById(R.id.animation_study_layout).setVisibility(View.VISIBLE);
        } else {
            playerResume();
        }
    }

    /**
     * Removes the player and restores whichever study layout is in use before resuming the audio.
     */
    private void endAniTalk() {
        ((LinearLayout) findViewById(R.id.animation_study_layout)).removeAllViewsInLayout();
        findViewById(R.id.animation_study_layout).setVisibility(View.GONE);
        findViewById(R.id.ganji_titlebar).setVisibility(View.VISIBLE);
        findViewById(R.id.new_top_bar_layout).setVisibility(View.VISIBLE);

        if (mIsPageStudy) {
            findViewById(R.id.page_audio_study_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.audio_study_ing_layout).setVisibility(View.VISIBLE);
        }
        playerResume();
    }

    /**
     * Confirm continues from the saved time, cancel starts from the beginning; both go through
     * mContinueDialogDismissListener.
     */
    private void showVideoConfirmDialog() {
        if (mContext == null) return;

        mMsgBox = new MessageBox(this, 0, R.string.string_msg_movie_continue_confirm);
        mMsgBox.setConfirmText(R.string.string_common_continue);
        mMsgBox.setCancelText(R.string.string_common_begin);
        mMsgBox.setOnDialogDismissListener(mContinueDialogDismissListener);
        mMsgBox.show();
    }

    /**
     * Offers retry or OK; the choice is handled by the video player's own dismiss listener.
     */
    private void showAniTalkConfirmDialog() {
        if (mContext == null) return;

        mMsgBox = new MessageBox(this, 0, R.string.string_msg_ani_talk_confirm);
        mMsgBox.setConfirmText(R.string.string_common_retry);
        mMsgBox.setCancelText(R.string.string_common_ok);
        mMsgBox.setOnDialogDismissListener(mVideoPlayer.mDialogDismissListener);
        mMsgBox.show();
    }

    private void showAniTalkNetworkErrorDialog() {
        if (mContext == null) return;

        mMsgBox = new MessageBox(this, 0, R.string.string_msg_network_error_video_no_play);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    /**
     * Shows the player error with a name for common extra codes, so what 1 with extra -110 reads
     * "[ 1 ]" followed by the message and MEDIA_ERROR_TIMED_OUT; dismissing ends the anitalk.
     */
    private void showAniTalkNetworkErrorDialog(int what, int extra) {
        if (mContext == null) return;

        String msg = this.getString(R.string.string_msg_network_error_video_end);
        if(extra == MediaPlayer.MEDIA_ERROR_IO) { // -1004
            msg += "\nMEDIA_ERROR_IO";
        } else if(extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) { // -110
            msg += "\nMEDIA_ERROR_TIMED_OUT";
        } else if(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) { //-1010
            msg += "\nMEDIA_ERROR_UNSUPPORTED";
        } else if(extra == MediaPlayer.MEDIA_ERROR_MALFORMED) { //-1007
            msg += "\nMEDIA_ERROR_MALFORMED";
        } else {
            msg += "\n" + extra;
        }
        msg = String.format("[ %d ] %s", what, msg);

        mMsgBox = new MessageBox(this, 0, msg);
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setOnDialogDismissListener(this);
        mMsgBox.show();
    }

    /**
     * Swaps in the in-progress animation for record or write and starts it from a new thread.
     */
    private void startIngEffect(boolean isRecord) {
        Runnable runnable;
        if (isRecord) {
            runnable = recordEffectStartRunnable;
            mRecord.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_record_ing));
        } else {
            runnable = writeEffectStartRunnable;
            mWrite.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_write_ing));
        }

        mIngEffectThread = new Thread(runnable);
        mIngEffectThread.start();
    }

    /**
     * Each effect runnable returns early once mContext is null, and a failed cast or start is
     * caught and logged.
     */
    private Runnable recordEffectStartRunnable = new Runnable() {
        public void run() {
            if(mContext == null){
                return ;
            }
            try {
                ((AnimationDrawable) mRecord.getDrawable()).start();
            } catch (Exception e) {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    };

    private Runnable writeEffectStartRunnable = new Runnable() {
        public void run() {
            if(mContext == null){
                return ;
            }
            try {
                ((AnimationDrawable) mWrite.getDrawable()).start();
            } catch (Exception e) {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Interrupts the previous effect thread before starting one that stops the animation.
     */
    private void stopIngEffect(boolean isRecord) {
        if (mIngEffectThread != null) {
            mIngEffectThread.interrupt();
            mIngEffectThread = null;
        }
        mIngEffectThread = new Thread(isRecord ? recordEffectStopRunnable : writeEffectStopRunnable);
        mIngEffectThread.start();
    }

    private Runnable recordEffectStopRunnable = new Runnable() {
        public void run() {
            if(mContext == null){
                return ;
            }
            try {
                ((AnimationDrawable) mRecord.getDrawable()).stop();
            } catch (Exception e) {
                CommonUtil.writeLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    };

    private Runnable writeEffectStopRunnable = new Runnable() {
        public void run() {
            if(mContext == null){
                return ;
            }
            try {
                ((AnimationDrawable) mWrite.getDrawable()).stop();
            } catch (Exception e) {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Plays the completion animation, then after one second stops it and continues: recording goes
     * on to the echo unless a popup is active, writing calls writeComplete. The follow-up sits in
     * finally, so it runs even if stopping the animation fails.
     */
    private void completeEffect(boolean isRecord) {
        Runnable runnable;
        if (isRecord) {
            runnable = recordEffectStartRunnable;
            mRecord.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_record_complete));
        } else {
            runnable = writeEffectStartRunnable;
            mWrite.setImageDrawable(getResources().getDrawable(R.drawable.animation_list_write_complete));
        }

        mCompleteEffectThread = new Thread(runnable);
        mCompleteEffectThread.start();

        if (isRecord) {
            Runnable stopRunnable = new Runnable() {
                public void run() {
                    if(mContext == null){
                        return ;
                    }
                    if (mCompleteEffectThread != null) {
                        mCompleteEffectThread.interrupt();
                        mCompleteEffectThread = null;
                    }
                    try {
                        ((AnimationDrawable) mRecord.getDrawable()).stop();
                    } catch (Exception e) {
                        CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                        e.printStackTrace();
                    } finally {
                        if (!mIsPQtagActive && !mIsPTtagActive && !mIsPRtagActive) {
                            recordPlay();
                        }
                    }
                }
            };
            mRecord.postDelayed(stopRunnable, 1000);
        } else {
            Runnable stopRunnable = new Runnable() {
                public void run() {
                    if(mContext == null){
                        return ;
                    }
                    if (mCompleteEffectThread != null) {
                        mCompleteEffectThread.interrupt();
                        mCompleteEffectThread = null;
                    }
                    try {
                        ((AnimationDrawable) mWrite.getDrawable()).stop();
                    } catch (Exception e) {
                        CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                        e.printStackTrace();
                    } finally {
                        writeComplete();
                    }
                }
            };
            mWrite.postDelayed(stopRunnable, 1000);
        }
    }

    // 녹음 시작 알림음
    private void recordNotiPlay() {
        // Only one notification player exists at a time, so a call while it is playing is ignored;
        // if create returns null, the ding does not play and recording is not started from this
        // path.
        if (mRecordNotiPlayer == null) {
            mRecordNotiPlayer = MediaPlayer.create(getBaseContext(), R.raw.ding);
            if (mRecordNotiPlayer != null) {
                mRecordNotiPlayer.setOnCompletionListener(mRecordNotiCompletion);
                mRecordNotiPlayer.start();
            }
        }
    }

    // 녹음 시작 알림음이 끝나면 녹음 시작
    private MediaPlayer.OnCompletionListener mRecordNotiCompletion = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer arg0) {
            if(mContext == null){
                return ;
            }
            recordNotiEnd();
            // A 100 ms pause on the main thread separates the ding from the start of recording.
            SystemClock.sleep(100);
            recordStart();
        }
    };

    private void recordNotiEnd() {
        if (mRecordNotiPlayer == null) {
            return;
        }

        if (mRecordNotiPlayer.isPlaying()) {
            mRecordNotiPlayer.stop();
        }
        mRecordNotiPlayer.release();
        mRecordNotiPlayer = null;
    }

    /**
     * First stage of recording: pauses if asked, disables play and posts message 1/4000 after 100
     * ms, which shows the record popup and plays the ding; recordStart follows when the ding ends.
     * Calls during an active recording are ignored.
     */
    private void recordReady(boolean isStop, int maxRecordTime) {
        if (mMp3Recorder.isRecording()) {
            return;
        }
        mIsLeaningRecord = true;
        if (isStop && mVorbisPlayer.isPlaying()) {
            playerPause();
        }
        mPlay.setEnabled(false);
        mPagePlay.setEnabled(false);

        // Dropping every queued message 1 first means a pending show, timeout or warning from an
        // earlier recording cannot fire.
        mHandler.removeMessages(1);
        mMaxRecTime = maxRecordTime;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4000, 0), 100);
    }

    /**
     * Chooses the output file and starts the recorder. Popup recordings use a per-question path,
     * review mode overwrites the shared file, tagged recordings get a path from the current
     * event's type and time plus a log entry, and untagged ones use the shared file; any existing
     * file at the path is deleted first.
     */
    private void recordStart() {
        // During a guide tag the audio keeps playing while the student records.
        if (mIsGtagActive) {
            playerResume();
        }

        if (!mIsPQtagActive && !mIsPTtagActive && !mIsPRtagActive)
            mRecordPath = "";

        if (mIsPQtagActive || mIsPTtagActive || mIsPRtagActive) {
            if (ServiceCommon.IS_REVIEW) {
                // 리뷰시 audio_record.mp3로 덮어씀
                mRecordPath = mRecordFilePath;
            } else {
                // Clearing all three popup flags here also lets recordEnd show the listen popup
                // and echo afterwards.
                if (mPopupStudyResult == null || mPopupRecordResult.size() == 0) {
                    // 팝업 녹음 정보가 없으면 일반 녹음 경로 사용
                    Toast.makeText(this, getString(R.string.string_common_study_data_error), Toast.LENGTH_SHORT).show();
                    mIsPQtagActive = false;
                    mIsPTtagActive = false;
                    mIsPRtagActive = false;
                    if (mIsUseTag) {
                        TagEventData curEventData = mTagEventList.get(mCurTagEventIndex);
                        if (curEventData == null) {
                            mRecordPath = StudyDataUtil.getAudioRecordPath("", 0);
                        } else {
                            mRecordPath = StudyDataUtil.getAudioRecordPath(curEventData.getEventType(),
                                    curEventData.getEventTime());
                        }
                    } else {
                        mRecordPath = mRecordFilePath;
                    }
                } else {
                    mRecordPath = StudyDataUtil.getPopupRecordPath(mPopupStudyResult.mStudyOrder, mPopupStudyResult.mQuestionNo, mPopupStudyResult.mQuestionOrder);
                }
            }
        } else {
            if (ServiceCommon.IS_REVIEW) {
                mRecordPath = mRecordFilePath;
            } else {
                if (mIsUseTag) {
                    TagEventData curEventData = mTagEventList.get(mCurTagEventIndex);
                    if (curEventData == null) {
                        mRecordPath = StudyDataUtil.getAudioRecordPath("", 0);
                    } else {
                        mRecordPath = StudyDataUtil.getAudioRecordPath(curEventData.getEventType(),
                                curEventData.getEventTime());
                    }

                    StudyData studyData = StudyData.getInstance();

                    DatabaseUtil.getInstance(mContext).insertStudyLog(studyData.mCustomerNo, studyData.mProductNo, studyData.mStudyUnitCode, studyData.mStudyUnitNo, studyData.mReStudyCnt,
                            studyData.mCurrentStatus, CommonUtil.getCurrentDateTime(), 0, ((studyData.mAudioTotalMin * 60)), (studyData.mAudioStudyTime / 1000),
                            "00", 0, 0, 0, 0, 0, 0, (studyData.mAudioRecordIndex - 1));
                } else {
                    mRecordPath = mRecordFilePath;
                }
            }
        }

        File file = new File(mRecordPath);
        if (file.exists()) {
            file.delete();
        }
        mMp3Recorder.setFilePath(mRecordPath);
        mMp3Recorder.start();
        // Tagged recordings stop on their own through message 1/4004 after mMaxRecTime, and a cap
        // of 0 arms no timer; untagged recordings only get the three-minute warning.
        if (mIsUseTag) {
            // 최대 녹음 시간이 정해져 있다면
            if (mMaxRecTime > 0) {
                // 최대 녹음 시간을 넘을 경우 종료로 처리
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4004, 0), mMaxRecTime);
            }
        } else {
            // 자유 녹음이 3분을 넘으면 교재 경고 기록
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 4003, 0), 180000);
        }
    }

    /**
     * During a G or LG tag the stop is only marked and happens at G2 or LG2. Otherwise it cancels
     * queued recording messages, stops the recorder and, outside popups, waits 500 ms on the main
     * thread, shows the listen popup and goes on to the echo through popupComplete.
     */
    private void recordEnd() {
        if (mIsGtagActive) {
            mIsG2tagRecordEnd = true;
            return;
        }
        if (mMp3Recorder != null && mMp3Recorder.isRecording()) {
            // Cancels the max-time stop and the three-minute warning so neither fires after this
            // stop.
            mHandler.removeMessages(1);
            mMp3Recorder.stop();
            mIsG2tagRecordEnd = false;
            if (!mIsPQtagActive && !mIsPTtagActive && !mIsPRtagActive) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mShowPopup != null && mShowPopup.isShowing()) {
                    mShowPopup.dismiss();
                }
                mShowPopup = ShowPopup.getInstance().ShowLeaningListen(this, "잘 들어보세요.");
                popupComplete(true);
            }
        }
    }

    /**
     * True when the echo should be skipped: S1 inside a roleplay section, G2 inside a
     * roleplay-guide section, or LG2 once after a flagged LG1.
     */
    private boolean checkRecordPlayPass() {
        boolean isPass = false;

        if (mIsUseTag && mCurTagEventType.length() > 0) {
            if (mIsStagEchoPassByRtagArg && mCurTagEventType.equalsIgnoreCase("S1")) {
                isPass = true;
            }

            if (mIsGtagEchoPassByRtagArg && mCurTagEventType.equalsIgnoreCase("G2")) {
                isPass = true;
            }

            // 긴 가이드 녹음의 에코 생략은 한 번만 적용
            if (mIsLGtagEchoPassByLGtagArg && mCurTagEventType.equalsIgnoreCase("LG2")) {
                mIsLGtagEchoPassByLGtagArg = false;
                isPass = true;
            }
        }

        return isPass;
    }

    /**
     * Plays the latest recording back as an echo and does nothing while an echo is already
     * playing. The source is the shared file for review or untagged recordings and the last tagged
     * recording otherwise. A missing file or an echo skip goes straight to recordPlayEnd, which
     * resumes the audio; otherwise onPrepared starts the player.
     */
    private void recordPlay() {
        if (mRecordPlayer != null && mRecordPlayer.isPlaying()) {

        } else {
            String projectPath = "";
            if (ServiceCommon.IS_REVIEW) {
                projectPath = mRecordFilePath;
            } else {
                if (mIsUseTag) {
                    projectPath = StudyDataUtil.getAudioRecordPlayPath();
                } else {
                    projectPath = mRecordFilePath;
                }
            }

            File file = new File(projectPath);
            if (!file.exists() || checkRecordPlayPass()) {
                recordPlayEnd();
                return;
            }

            mRecord.setImageDrawable(getResources().getDrawable(R.drawable.selector_echo2_red_btn_bg));
            try {
                mRecordPlayer = new MediaPlayer();
                mRecordPlayer.reset();
                mRecordPlayer.setDataSource(projectPath);
                mRecordPlayer.setOnCompletionListener(this);
                mRecordPlayer.setOnPreparedListener(this);
                mRecordPlayer.prepare();
                int echoDuration = mRecordPlayer.getDuration();
                Log.i("", "recordPlay echoDuration => " + echoDuration);
                if (15000 <= echoDuration) {
                    setRecordPlayEndEnable();
                }
            } catch (Exception e) {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    }

    private void setRecordPlayEndEnable() {
    }

    /**
     * Ends the echo step: releases the player and echo volume, deletes the tagged recording unless
     * uploads are enabled, deletes the shared file, closes the popup, clears the recording flag
     * and resumes the audio.
     */
    private void recordPlayEnd() {
        if (mRecordPlayer != null) {
            if (mRecordPlayer.isPlaying()) {
                mRecordPlayer.stop();
            }
            mRecordPlayer.release();
            mRecordPlayer = null;

            // usb volume 처리
            releaseEchoVolume();
        }

        if (mIsUseTag && !mStudyData.mIsAudioRecordUpload) {
            File file = new File(StudyDataUtil.getAudioRecordPlayPath());
            if (file.exists()) {
                file.delete();
            }
        }

        File file = new File(mRecordFilePath);
        if (file.exists()) {
            file.delete();
        }
        if (mShowPopup != null){
            mShowPopup.dismiss();
        }
        mIsLeaningRecord = false;
        playerResume();
    }

    // 웹뷰에서 녹음된 목소리 재생 시작
    private void recordPlayWebView() {
        if (mWebViewRecordPlayer != null && mWebViewRecordPlayer.isPlaying()) {

        } else {
            String projectPath = mWebViewRecordPath;
            File file = new File(projectPath);
            // The same echo-skip rules apply here, based on the current tag type.
            if (!file.exists() || checkRecordPlayPass()) {
                recordPlayEndWebView();
                return;
            }

            try {
                mWebViewRecordPlayer = new MediaPlayer();
                mWebViewRecordPlayer.reset();
                mWebViewRecordPlayer.setDataSource(projectPath);
                mWebViewRecordPlayer.setOnCompletionListener(mWebViewRecordCompletion);
                mWebViewRecordPlayer.setOnPreparedListener(mWebViewRecordPrepared);
                mWebViewRecordPlayer.prepare();
            } catch (Exception e) {
                CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                e.printStackTrace();
            }
        }
    }

    // 웹뷰에서 녹음된 목소리 재생 종료
    private void recordPlayEndWebView() {
        if (mWebViewRecordPlayer != null) {
            if (mWebViewRecordPlayer.isPlaying()) {
                mWebViewRecordPlayer.stop();
            }
            mWebViewRecordPlayer.release();
            mWebViewRecordPlayer = null;

            // usb volume 처리
            releaseEchoVolume();
        }
    }

    /**
     * Starts playback once the popup voice player reports that it is prepared.
     */
    private MediaPlayer.OnPreparedListener mWebViewRecordPrepared = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if(mContext == null){
                return ;
            }
            mWebViewRecordPlayer.start();
        }
    };

    private MediaPlayer.OnCompletionListener mWebViewRecordCompletion = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer arg0) {
            if(mContext == null){
                return ;
            }
            recordPlayEndWebView();
        }
    };

    /**
     * Shared prepared callback for the echo player: echo volume is set before playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mRecordPlayer != null) {
            setEchoVolume();
            mRecordPlayer.start();
        }
    }

    /**
     * When the echo finishes, the popup closes and recordPlayEnd resumes the study audio.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mShowPopup != null && mShowPopup.isShowing()) {
            mShowPopup.dismiss();
        }
        recordPlayEnd();
    }

    /**
     * Pauses, locks play and shows the writing popup, and a second start while writing is ignored;
     * mImpl lets the popup end the step through writeEnd.
     */
    private void writeStart() {
        if (mIsWriting) {
            return;
        }

        if (mVorbisPlayer.isPlaying()) {
            playerPause();
        }

        mPlay.setEnabled(false);
        mPagePlay.setEnabled(false);
        mIsWriting = true;
        ShowPopup.getInstance().setCallBackListener(mImpl);
        if(mShowPopup != null && mShowPopup.isShowing()){
            mShowPopup.dismiss();
        }
        mShowPopup = ShowPopup.getInstance().ShowLeaningOk(mContext, "     쓰기를 마치면 ");
    }

    private void writeEnd() {
        if (mIsWriting) {
            popupComplete(false);
        }
    }

    private void popupComplete(boolean isRecord) {
        if (isRecord) {
            if (!mIsPQtagActive && !mIsPTtagActive && !mIsPRtagActive) {
                recordPlay();
            }
        } else {
            writeComplete();
        }
    }

    private void writeComplete() {
        if (mIsWriting) {
            // 쓰기 상태 해제
            mIsWriting = false;
            playerResume();
        }
    }

    /**
     * Saves the current position to the database and to the study data, where setVtagView,
     * setStartPage and the next resume read it; it is called from the play-time thread.
     */
    private void updatePlayTimeDB() {
        DatabaseUtil.getInstance(this).updateStudyResultAudioPlayTime(mCurPosition);
        mStudyData.mAudioStudyTime = mCurPosition;
    }

    /*
     * Timer Thread
     */
    private void startPlayTimeUpdateThread() {
        // Counts one-second sleeps and saves the position on every tenth; the loop ends when the
        // field is cleared, the thread is interrupted or mContext becomes null.
        mPlayTimeUpdateThread = new Thread("playTimeUpdateThread") {
            public void run() {
                while (mPlayTimeUpdateThread != null && !mPlayTimeUpdateThread.isInterrupted()) {
                    SystemClock.sleep(1000);
                    mPlayTimeUpdateTime += 1000;
                    if(mContext == null){
                        break;
                    }

                    // 10초마다 업데이트
                    if (10000 == mPlayTimeUpdateTime) {
                        updatePlayTimeDB();
                        mPlayTimeUpdateTime = 0;
                    }
                }
            }
        };
        mPlayTimeUpdateThread.start();
    }

    private void startBookCheckThread() {
        // Every 300 one-second sleeps, five minutes, posts message 6 to request a book check.
        mBookCheckThread = new Thread("bookCheckThread") {
            public void run() {
                while (mBookCheckThread != null && !mBookCheckThread.isInterrupted()) {
                    SystemClock.sleep(1000);
                    mBookCheckTime += 1000;
                    if(mContext == null){
                        break;
                    }

                    // 5분마다 교재 검사
                    if (300000 == mBookCheckTime) {
                        mHandler.sendEmptyMessage(6);
                        mBookCheckTime = 0;
                    }
                }
            }
        };
        mBookCheckThread.start();
    }

    private void startBookWarningCheckThread() {
        // Every 120 one-second sleeps, two minutes, posts message 7 to check the book warning
        // count.
        mBookWarningCheckThread = new Thread("bookWarningCheckThread") {
            public void run() {
                while (mBookWarningCheckThread != null && !mBookWarningCheckThread.isInterrupted()) {
                    SystemClock.sleep(1000);
                    mBookWarningCheckTime += 1000;
                    if(mContext == null){
                        break;
                    }

                    // 2분마다 교재 오류 카운트 검사
                    if (120000 == mBookWarningCheckTime) {
                        mHandler.sendEmptyMessage(7);
                        mBookWarningCheckTime = 0;
                    }
                }
            }
        };
        mBookWarningCheckThread.start();
    }

    /**
     * Leaves the smart study. Review mode just closes; otherwise the next screen is, in order,
     * exam preparation (word or sentence questions, or vanishing questions in paragraph studies),
     * dictation, movie review, or the outcome screen, and status S12 is recorded.
     */
    private void goNextStatus() {

        // The completion flag keeps a time-sync reply and a repeated press from running this
        // twice.
        if (mIsStudyComplete) {
            return;
        }

        mIsStudyComplete = true;

        if (ServiceCommon.IS_REVIEW) {
            ServiceCommon.IS_REVIEW = false;
            finish();
            return;
        }

        if (mStudyData.mWordQuestion.size() > 0 || mStudyData.mSentenceQuestion.size() > 0 || mStudyData.mIsParagraph && mStudyData.mVanishingQuestion.size() > 0) {
            startActivity(new Intent(this, ExamPreparingTitlePaperActivity.class));
        } else {
            if (mStudyData.mIsDictation && mStudyData.mDictation.size() > 0) {
                startActivity(new Intent(this, DictationTitlePaperActivity.class));
            } else if (mStudyData.mIsMovieExist) {
                startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
            } else {
                startActivity(new Intent(this, StudyOutcomeActivity.class));
            }
        }
        StudyDataUtil.setCurrentStudyStatus(this, "S12");
        finish();
    }

    /**
     * Pauses the audio and switches to the video layout for the current V1 or VS1 tag, with
     * continueVideoCheck offering to continue from a saved position; with a negative index or no
     * videos the audio resumes instead.
     */
    private void startVideoPlay() {
        mHandler.removeMessages(0);
        playerPause();

        if (mCurV1TagIndex >= 0 && mStudyData.mVideoFile.size() > 0) {
            continueVideoCheck();
            setVideoPlayer(mStudyData.mVideoFile.get(mCurV1TagIndex),
                    mStudyData.mIsFastRewind);

            findViewById(R.id.page_audio_study_layout).setVisibility(View.GONE);
            findViewById(R.id.audio_study_ing_layout).setVisibility(View.GONE);
            findViewById(R.id.ganji_titlebar).setVisibility(View.GONE);
            findViewById(R.id.new_top_bar_layout).setVisibility(View.GONE);
            findViewById(R.id.animation_study_layout).setVisibility(View.VISIBLE);
        } else {
            playerResume();
        }
    }

    /**
     * Same restore as endAniTalk, for V1 and VS1 videos.
     */
    private void endVideoPlay() {
        ((LinearLayout) findViewById(R.id.animation_study_layout)).removeAllViewsInLayout();

        findViewById(R.id.animation_study_layout).setVisibility(View.GONE);
        findViewById(R.id.ganji_titlebar).setVisibility(View.VISIBLE);
        findViewById(R.id.new_top_bar_layout).setVisibility(View.VISIBLE);

        if (mIsPageStudy) {
            findViewById(R.id.page_audio_study_layout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.audio_study_ing_layout).setVisibility(View.VISIBLE);
        }
        playerResume();
    }

    /*
     * Message Handler
     */
    private Handler mHandler = new Handler() {
        // Main-thread dispatcher for playback, recording, timer and video messages. Every message
        // is dropped once mContext is null or the Vorbis player has been released, so nothing here
        // runs after playerEnd.
        public void handleMessage(Message msg) {
            if(mContext == null){
                return ;
            }
            if(mVorbisPlayer == null){
                return;
            }
            switch (msg.what) {
                case 0: // 재생 진행 상태
                    // Message 0 codes: 1000 is progress with the position in arg2, 1001 the end of
                    // the audio, and 1100 and 1101 enable and disable fast forward while playing
                    // outside a guide tag, enabling only on the first repeat pass.
                    if (msg.arg1 == 1000) {
                        playerProgressUpdate(msg.arg2);
                    } else if (msg.arg1 == 1001) {
                        Preferences.setCurRepeatCnt(mContext, 1);
                        playerComplete();
                    } else if (msg.arg1 == 1100) {
                        if (!mIsGtagActive && mVorbisPlayer.isPlaying() && !mSeekFwd.isEnabled()) {
                            if (mCurRepeatCount == 1) {
                                mSeekFwd.setEnabled(true);
                                mPageSeekFwd.setEnabled(true);
                            }
                        }
                    } else if (msg.arg1 == 1101) {
                        if (!mIsGtagActive && mVorbisPlayer.isPlaying() && mSeekFwd.isEnabled()) {
                            mSeekFwd.setEnabled(false);
                            mPageSeekFwd.setEnabled(false);
                        }
                    }
                    break;
                case 1: // 녹음 진행 상태
                    // Message 1 codes: 4000 shows the record popup and plays the ding, 4003 adds a
                    // book warning after three minutes of free recording, and 4004 stops a
                    // recording at its cap unless a guide stop is pending.
                    if (msg.arg1 == 4000) {
                        ShowPopup popup = ShowPopup.getInstance();
                        popup.setCallBackListener(mImpl);
                        if (mShowPopup != null && mShowPopup.isShowing()) {
                            mShowPopup.dismiss();
                        }
                        mShowPopup = popup.ShowLeaningRecord(mContext, " 녹음을 마치면 ", mCurTagEventType);
                        recordNotiPlay(); // 녹음 시작 알림음
                    } else if (msg.arg1 == 4003) {
                        StudyDataUtil.addRecordBookWarning(mContext);
                    } else if (msg.arg1 == 4004) {
                        if (!mIsG2tagRecordEnd) {
                            recordEnd();
                        }
                    }
                    break;
                case 3:
                    if (msg.arg1 == 2000) {
                        startStudy();
                    }
                    break;
                case 4: // 태그 이벤트
                    // arg1 is turned back into the tag enum and arg2 is the event time.
                    executeTagEvent(TagEventData.TAG_EVENT_TYPE_ENUM.fromInt(msg.arg1), msg.arg2);
                    break;
                case 5:
                    if (mStudyData.mIsAutoArtt) {
                        StudyDataUtil.requestAppSystemLog(mContext);
                    }
                    break;
                case 6:
                    StudyDataUtil.requestStudyResultBookCheck(mContext);
                    break;
                case 7:
                    StudyDataUtil.checkBookWarning(mContext);
                    break;
                case 8: // 애니토크/동영상
                    // Message 8 codes: 6001 offers to retry an anitalk, 6002 ends the current
                    // video or anitalk, and 6003 seeks the video to the saved time.
                    if (msg.arg1 == 6001) {
                        showAniTalkConfirmDialog();
                    } else if (msg.arg1 == 6002) {
                        // 동영상(V1, VS1)과 애니토크의 종료 처리를 구분
                        if (mCurTagEventType.equals("V1") || mCurTagEventType.equals("VS1")) {
                            endVideoPlay();
                        } else {
                            endAniTalk();
                        }
                    } else if (msg.arg1 == 6003) {
                        mVideoPlayer.mPlayer.seekTo(mVideoStudyTime);
                        mVideoStudyTime = 0;
                    }
                    break;
                case 10:
                    showAniTalkNetworkErrorDialog(msg.arg1, msg.arg2); // what, extra
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private Handler mNetworkHandler = new Handler() {
        // Receives the converted tag list and the server time-sync replies; the study starts from
        // here, directly in contents test mode or after the start sync.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 12: // 태그 변환 완료
                    Log.k("timesync", "ServiceCommon.MSG_WHAT_TAG_CONVERT");
                    // The layout is built before the tag data because setStudyLayout inserts the
                    // cover entry that setPageTag then skips by starting at index 1.
                    setStudyLayout();
                    setTagEventData(msg.obj);

                    // 컨텐츠 테스트의 경우 즉시 학습 준비, 실기기 동작에서는 시간 동기화 작업 수행
                    if (ServiceCommon.IS_CONTENTS_TEST) {
                        readyStudy();
                    } else {
                        showProgressDialog(true);
                        requestServerTimeSync(REQUEST_ID_TIME_SYNC_START);
                    }
                    break;
                case 5: // the converter's tag-order warning comes here, before mHandler takes messages
                    if (mStudyData.mIsAutoArtt) {
                        StudyDataUtil.requestAppSystemLog(mContext);
                    }
                    break;
                case 200: // 서버 시간 동기화 응답
                    // The start reply syncs the clock from out1, and readyStudy runs in finally,
                    // so the study starts even if parsing fails.
                    if (msg.arg1 == REQUEST_ID_TIME_SYNC_START) {
                        Log.k("timesync", "--- S11 -----------");
                        Log.k("timesync", "Server Time : " + msg.obj.toString());
                        JSONObject response = (JSONObject) msg.obj;
                        try {
                            String serverDate = response.getString("out1"); // output
                            CommonUtil.syncServerTime(serverDate, SmartStudyActivity.this);
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } catch (ParseException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } finally {
                            showProgressDialog(false);
                            readyStudy();
                            mIsRequestEnd = true;
                            Log.k("timesync", "--------------------");
                        }
                    } else if (msg.arg1 == REQUEST_ID_TIME_SYNC_END) {
                        Log.k("timesync", "-------S12-----------");
                        Log.k("timesync", "Server Time : " + msg.obj.toString());
                        JSONObject response = (JSONObject) msg.obj;
                        try {
                            String serverDate = response.getString("out1"); // output
                            CommonUtil.syncServerTime(serverDate, SmartStudyActivity.this);
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } catch (ParseException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } finally {
                            goNextStatus();
                            mIsRequestEnd = true;
                            Log.k("timesync", "--------------------");
                        }
                    }
                    break;
                case 201: // 서버 시간 동기화 실패 시에도 학습 진행
                    if (msg.arg1 == REQUEST_ID_TIME_SYNC_START) {
                        showProgressDialog(false);
                        readyStudy();
                        mIsRequestEnd = true;
                    } else if (msg.arg1 == REQUEST_ID_TIME_SYNC_END) {
                        goNextStatus();
                        mIsRequestEnd = true;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Used by the network error dialogs; any dismissal ends the anitalk and resumes the audio.
     */
    @Override
    public void onDialogDismiss(int which, int msgboxType) {
        endAniTalk();
    }

    /**
     * Shows the time-sync loading dialog, or hides it if it is showing.
     */
    public void showProgressDialog(boolean show) {
        if (show) {
            mProgressDialog = LoadingDialog.show(this, R.string.string_common_loading,
                                                       R.string.string_common_time_sync);
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                dismissWithCheck(mProgressDialog);
            }
        }
    }

    /**
     * Dismiss 실패시 예외처리
     **/
    public void dismissWithCheck(LoadingDialog dialog) {
        // Dismisses only when the dialog's base context is not a finishing activity; other
        // contexts dismiss directly, and any exception from dismiss is swallowed.
        if (dialog != null && dialog.isShowing()) {
            Context ctx = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (ctx instanceof Activity) {
                if (!((Activity) ctx).isFinishing()) {
                    dismissWithTryCatch(dialog);
                }
            } else // it's a context
            {
                dismissWithTryCatch(dialog);
            }
        }
    }

    public void dismissWithTryCatch(LoadingDialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
        }
    }

    /**
     * After a seek, finds the tag at or before the new position. V1, VS1 and J1 are fired again
     * 100 ms later so seeking into their span still starts the video or mute, the page highlight
     * follows the tag's page, and any repeat text is hidden.
     */
    @Override
    public void OnSeekCompleteEvent(int mCurPosition, int time) {
        TagEventData eventData = getTagType(mCurPosition);
        if (eventData != null) {
            if (eventData.getEventType().equals("V1") || eventData.getEventType().equals("VS1") || eventData.getEventType().equals("J1")) {
                mCurTagEventType = eventData.getEventType();
                mCurTagEventIndex = getTagIndex(mCurPosition);
                mNextTagEventIndex = mCurTagEventIndex + 1;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(4, eventData.checkEventType(), eventData.getEventTime()), 100);
            }

            //seek 후 페이지 세팅
            int pageIndex = 0;
            pageIndex = eventData.getPageIndex();
            setPageIndex(pageIndex);
        }

        if (mIsShowRepeat) {
            showRepeatText(false);
        }
    }

    /**
     * Returns the last event at or before the position, or null before the first event or past the
     * last one. Example: events at 1000, 5000 and 9000 give the 5000 event for 6000, the 9000
     * event for 9000, and null for 500 or 12000.
     */
    private TagEventData getTagType(int currentPosition)
    {
        for(int i=0;i<mTagEventList.size();i++)
        {
            if (mTagEventList.get(i).getEventTime() > currentPosition) {
                if (i == 0)
                    return null;
                else
                    return mTagEventList.get(i - 1);
            }
            else if (mTagEventList.get(i).getEventTime() == currentPosition) {
                return mTagEventList.get(i);
            }
        }

        return null;
    }

    /**
     * Index form of the same search, except it returns 0 both before the first event and past the
     * last one. With events at 1000, 5000 and 9000, 6000 and 5000 both give 1 and 12000 gives 0.
     */
    private int getTagIndex(int curPosition) {
        for (int i = 0; i < mTagEventList.size(); i++) {
            if (mTagEventList.get(i).getEventTime() > curPosition) {
                return (i == 0) ? 0 : i - 1;
            }
        }

        return 0;
    }

    /**
     * Makes a page current: negatives become 0, the furthest page is tracked, the list scrolls
     * after 100 ms (to the start for the cover, otherwise by the decoration's offset so the page
     * is centred), and the holders currently laid out are styled, full size for the current page
     * and scaled to 90 % and faded for the rest.
     */
    private synchronized void setPageIndex(int position) {
        if (position < 0) position = 0;
        mPageTagIndex = position;

        if (mPageTagIndexMax <= mPageTagIndex) {
            mPageTagIndexMax = mPageTagIndex;
        }

        if (mStudyData.mPageInfo.size() > 0) {
            Log.i("", " setpage => " + mPageTagIndex);
            if (mPageTagIndex == 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLayoutManager.scrollToPosition(0);
                    }
                }, 100);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mLeftX stays 0 until the decoration has measured an item, so early calls
                        // do not scroll.
                        if (mDeco.mLeftX > 0) {
                            Log.i("", " why setpage => " + mPageTagIndex);
                            mLayoutManager.scrollToPositionWithOffset(mPageTagIndex, mDeco.mLeftX);
                        }
                    }
                }, 100);
            }

            for (int i = 0; i < mStudyData.mPageInfo.size(); i++) {
                PageListViewHolder viewHolder = (PageListViewHolder) mRecyclerView.findViewHolderForLayoutPosition(i);
                if (viewHolder != null) {
                    if (i == mPageTagIndex) {
                        viewHolder.mLinearLayout.setScaleX(1.0f);
                        viewHolder.mLinearLayout.setScaleY(1.0f);
                        viewHolder.mLinearLayout.setAlpha(1.0f);
                        viewHolder.mLinearLayout.setBackground(getResources().getDrawable(R.drawable.page_item_bg));
                        viewHolder.mInfo.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mLinearLayout.setScaleX(0.9f);
                        viewHolder.mLinearLayout.setScaleY(0.9f);
                        viewHolder.mLinearLayout.setAlpha(0.66f);
                        viewHolder.mLinearLayout.setBackground(getResources().getDrawable(R.drawable.page_item_white_bg));
                        viewHolder.mInfo.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows the repeat label with "2 / 3" style progress in the status bar; mIsShowRepeat lets a
     * later seek clear it.
     */
    public void showRepeatText(boolean isShow) {
        TextView tv = (TextView) findViewById(R.id.status_detail_name);
        if (isShow) {
            mIsShowRepeat = true;
            tv.setText(getString(R.string.string_audio_study_repeat_message) + " " + mCurRepeatCount + " / " + mTotalRepeatCount);
        } else {
            mIsShowRepeat = false;
            tv.setText("");
        }
    }

    // 미디어 볼륨을 절반으로 낮추거나 두 배로 높임
    private void setGtagVolume(boolean isLow) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int curSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (isLow) {
            curSystemVolume = curSystemVolume / 2;
        } else {
            curSystemVolume = curSystemVolume * 2;
        }
        // Example: volume 7 halves to 3 and 3 doubles to 6; a result of 0 is not applied.
        if (curSystemVolume > 0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curSystemVolume, 0);
    }

    /**
     * Muting saves the current music volume and sets it to 0, overwriting the saved value on each
     * mute; unmuting restores it only if that value was above 0.
     */
    private void setMuteVolume(boolean isMute) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (isMute) {
            mUserVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mIsMute = true;
        } else {
            if (mUserVolume > 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume, 0);
            }
            mIsMute = false;
        }
    }

    /**
     * isZoomEnabled: 확대 가능 여부
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setupWebView(final boolean isZoomEnabled) {
        // Configures the popup WebView each time a popup opens: script and DOM storage on, the
        // bridge exposed to pages as "bridge", file access for the local popup files, and zoom
        // only for information popups.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new AndroidBridge(), "bridge");
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setSupportZoom(isZoomEnabled);
        mWebView.getSettings().setBuiltInZoomControls(isZoomEnabled);
        mWebView.getSettings().setDisplayZoomControls(true);
        // The pinch hint is shown and faded out only when zoom is possible.
        if (isZoomEnabled) {
            mImagePinch.setVisibility(View.VISIBLE);
            CommonUtil.fadeOutAndGone(mImagePinch);
        }
        else {
            mImagePinch.setVisibility(View.GONE);
        }

        // 웹뷰 디버깅 활성화.
        WebView.setWebContentsDebuggingEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("SmartStudyActivity", "onPageFinished: "+url+" (isZoomEnabled: "+isZoomEnabled+")");
                // Zoomable pages have their viewport meta tags replaced by one allowing scaling up
                // to 5x.
                if (isZoomEnabled) {
                    // viewport를 확대 가능한 설정으로 교체
                    String javascript = "javascript:(function() { var metas = document.getElementsByTagName('meta');"
                            + "for (var i=0; i<metas.length; i++) { "
                            + " if (metas[i].getAttribute('name') == 'viewport') { metas[i].parentNode.removeChild(metas[i]); i--; }}"
                            + "var meta = document.createElement('meta');"
                            + "meta.name = 'viewport';"
                            + "meta.content = 'width=device-width, initial-scale=1.0001, maximum-scale=5.0, user-scalable=yes';"
                            + "document.getElementsByTagName('head')[0].appendChild(meta);" +
                            "})()";
                    view.loadUrl(javascript);
                }

                // 처음 로드된 페이지는 한 번 다시 읽음
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The first finished load triggers one reload after one second; the view's
                        // tag marks that it was done and is not cleared here, so later loads,
                        // including other popups, are not reloaded.
                        if (mWebView.getTag() == null) {
                            mWebView.setTag("webview");
                            mWebView.reload();
                        }
                    }
                }, 1000);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Page alerts become a native dialog that has to be confirmed before the page's
                // script continues.
                new AlertDialog.Builder(mContext).setTitle("AlertDialog")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Full-screen content from the page is shown in mTargetView with an added close
                // button in its top right corner.
                ImageButton btn = new ImageButton(mContext);
                btn.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
                FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
                btn.setLayoutParams(frameParam);
                btn.setBackgroundColor(Color.TRANSPARENT);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHideCustomView();
                    }
                });
                ((FrameLayout) view).addView(btn);
                mCustomViewCallback = callback;
                mTargetView.addView(view);
                mCustomView = view;
                mTargetView.setVisibility(View.VISIBLE);
                mTargetView.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // Hiding restores the normal layout and tells the page through the saved callback.
                if (mCustomView == null)
                    return;
                mCustomView.setVisibility(View.GONE);
                mTargetView.removeView(mCustomView);
                mCustomView = null;
                mTargetView.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
            }
        });
        mWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the WebView's bottom edge moves down, its scroll is reset to the origin,
                // except on devices matched by the three CommonUtil checks.
                if (bottom > oldBottom) {
                    if (CommonUtil.isSMT330Device() || CommonUtil.isLGDevice()
                            || CommonUtil.isYS25Device()) {
                    }
                    else {
                        mWebView.setScrollX(0);
                        mWebView.setScrollY(0);
                    }
                }
            }
        });
        // 롱클릭 방지
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Methods the popup page calls through "bridge". They run on a WebView background thread, so
     * UI, recording and playback work is posted to mWebViewHandler.
     */
    private class AndroidBridge {
        // 퀴즈 결과 전송
        @JavascriptInterface
        public void sendQuizResult(String questionNo, String type, String orgAnswer, String answer) {
            StudyData.ExamResult result = new StudyData.ExamResult();
            result.mQuestionNo = questionNo;
            result.mTagType = Integer.valueOf(type);
            // 정답 목록과 응답의 구분자 규격이 다름(띄어쓰기)
            result.mIsCorrect = orgAnswer.replaceAll(", ", ",").equals(answer) ? 1 : 0;
            result.mCustomerAnswer = answer;

            // Only the first quiz result per popup is forwarded, and popupWebView re-arms the
            // flag.
            if (mResultComplete) {
                mResultComplete = false;
                mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(3, 7000, 0, result));
            }
        }

        // 롤플레이 결과 전송, 상태값에 따라 팝업 종료 여부 구분
        @JavascriptInterface
        public void sendRolePlayResult(String questionNo, String type, String orgAnswer, String answer, String status) {
            StudyData.ExamResult result = new StudyData.ExamResult();
            result.mQuestionNo = questionNo;
            result.mTagType = Integer.valueOf(type);
            result.mCustomerAnswer = answer;
            // Status "true" saves and closes the popup (7003); anything else saves and keeps it
            // open (7002).
            if (status.equals("true")) {
                mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(3, 7003, 0, result));
            } else {
                mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(3, 7002, 0, result));
            }
        }

        // 터치앤플레이 결과 전송
        @JavascriptInterface
        public void sendTouchAndPlayResult(String questionNo, String type, String status) {
            StudyData.ExamResult result = new StudyData.ExamResult();
            result.mQuestionNo = questionNo;
            result.mTagType = Integer.valueOf(type);
            // The three-argument form sends 7001; the form with an answer sends 7004, which copies
            // the answer onto the first recorded result.
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(3, 7001, 0, result));
        }

        @JavascriptInterface
        public void sendTouchAndPlayResult(String questionNo, String type, String status, String answer) {
            StudyData.ExamResult result = new StudyData.ExamResult();
            result.mQuestionNo = questionNo;
            result.mTagType = Integer.valueOf(type);
            result.mCustomerAnswer = answer;
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(3, 7004, 0, result));
        }

        // 테스트 메시지 로그 출력
        @JavascriptInterface
        public void setTestMsg(String text) {
            Log.d("", text);
        }

        // 팝업 목소리 재생
        @JavascriptInterface
        public void startRecordPlay(String path) {
            mWebViewRecordPath = path;
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(1, 4005, 0));
        }

        // 팝업 목소리 재생 종료
        @JavascriptInterface
        public void stopRecordPlay() {
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(1, 4006, 0));
        }

        // 녹음 종료
        @JavascriptInterface
        public void stopDeviceRecord() {
            try {
                // The 500 ms sleep runs on the bridge thread before the stop message is posted.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(1, 4002, 0));
        }

        // 녹음 시작
        @JavascriptInterface
        public void startDeviceRecord(String filepath, String type, String para) {
            // Derives the question order and a maximum length from the file name. Names containing
            // "null" take the single digit after the first underscore and a length of 20; others
            // take the digits between "path" and the first dot and twice the source audio
            // duration. "x_3null" gives order 3 and "path12.mp3" gives 12; if the audio cannot be
            // prepared the length stays -1.
            int length = -1;
            int questionOrder = 0;
            int idx1 = filepath.indexOf("path");
            int idx2 = filepath.indexOf(".");
            if (filepath.contains("null")) { // 원본 음성이 없는 경우 "_" 뒤의 버튼별 인덱스를 사용
                int idx_s = filepath.indexOf("_");
                questionOrder = Integer.valueOf(filepath.substring(idx_s + 1, idx_s + 2));
                length = 20;
            } else {
                // 원본 음성 길이의 두 배를 최대 녹음 시간으로 사용
                mMediaPlayer = new MediaPlayer();
                if (mMediaPlayer != null) {
                    String projectPath = StudyData.getInstance().mPopupStudyPath + "audio/" + filepath;
                    try {
                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(projectPath);
                        mMediaPlayer.prepare();
                        length = mMediaPlayer.getDuration() * 2;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
                questionOrder = Integer.valueOf(filepath.substring(idx1 + 4, idx2));
            }
            StudyData.ExamResult result = new StudyData.ExamResult();
            result.mTagType = Integer.valueOf(type);
            result.mQuestionNo = para;
            result.mQuestionOrder = questionOrder;
            result.mMaxRecTime = length;

            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(1, 4001, 0, result));
        }

        @JavascriptInterface
        public void startSpdPlayer(String url, String rate) {
            // Passes the file and speed, parsed from text such as "1.5", to message 11/7005, which
            // starts decodeLoop on the file under the popup study path.
            AudioPlaybackRate curAudioPlaybackRate = new AudioPlaybackRate();
            curAudioPlaybackRate.mFilepath = url;
            curAudioPlaybackRate.mSpeed = Float.parseFloat(rate);
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(11, 7005, 0, curAudioPlaybackRate));
        }

        @JavascriptInterface
        public void stopSpdPlayer() {
            // 7006 sets the force-stop flag; 7007 changes the speed on the next pass and 7008
            // toggles pause.
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(11, 7006, 0));
        }

        @JavascriptInterface
        public void changeSpdPlayer(String rate) {
            AudioPlaybackRate curAudioPlaybackRate = new AudioPlaybackRate();
            curAudioPlaybackRate.mSpeed = Float.parseFloat(rate);
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(11, 7007, 0, curAudioPlaybackRate));
        }

        @JavascriptInterface
        public void pauseSpdPlayer() {
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(11, 7008, 0));
        }
        
        @SuppressWarnings("unused")
        public void setMessage(String message) {
        }
    }

    /**
     * Main-thread side of the bridge. what 1 covers popup recording (4001 start, 4002 stop and
     * report the file) and voice playback (4005, 4006); what 3 saves popup results and, except for
     * 7002, closes the popup and resumes; what 11 controls the speed player.
     */
    private final Handler mWebViewHandler = new Handler() {
        public void handleMessage(Message msg) {

            if(mContext == null){
                return ;
            }
            switch (msg.what) {
                case 1: // 웹뷰 녹음/재생
                    if (msg.arg1 == 4001) {
                        // The question info becomes the current result, is stamped with the popup
                        // order and queued before recording starts, so recordStart picks the
                        // per-question path.
                        mPopupStudyResult = (StudyData.ExamResult) msg.obj;
                        mPopupStudyResult.mStudyOrder = mPopupStudyOrder;
                        mPopupRecordResult.add(mPopupStudyResult);
                        recordStart();
                    } else if (msg.arg1 == 4002) {
                        // After stopping, the page receives the recorded file path and is told the
                        // recording finished.
                        recordEnd();
                        mPopupStudyResult = null;
                        mWebView.loadUrl("javascript:fileNameFromApp('" + mRecordPath + "')");
                        mWebView.loadUrl("javascript:recordFromApp()");
                    } else if (msg.arg1 == 4005) {
                        recordPlayWebView();
                    } else if (msg.arg1 == 4006) {
                        recordPlayEndWebView();
                    }
                    break;
                case 3: // 팝업 학습 결과
                    if (msg.arg1 == 7000) {
                        mIsPQtagActive = false;
                        mIsPTtagActive = false;
                        mIsPRtagActive = false;
                        mPopupStudyResult = (StudyData.ExamResult) msg.obj;
                        mPopupStudyResult.mStudyOrder = mPopupStudyOrder;
                        // Popups with recordings save every recorded entry; otherwise the single
                        // quiz result is saved.
                        if (mPopupRecordResult.size() > 0) {
                            StudyDataUtil.addExamResult(mPopupRecordResult);
                            mPopupRecordResult.clear();
                        } else {
                            StudyDataUtil.addExamResult(mPopupStudyResult);
                        }
                        mPopupStudyResult = null;
                        closeWebView();
                        playerResume();
                    } else if (msg.arg1 == 7001) {
                        mIsPQtagActive = false;
                        mIsPTtagActive = false;
                        mIsPRtagActive = false;
                        if (mPopupRecordResult.size() > 0) {
                            StudyDataUtil.addExamResult(mPopupRecordResult);
                            mPopupRecordResult.clear();
                        } else {
                            mPopupStudyResult = (StudyData.ExamResult) msg.obj;
                            mPopupStudyResult.mStudyOrder = mPopupStudyOrder;
                            StudyDataUtil.addExamResult(mPopupStudyResult);
                            mPopupStudyResult = null;
                        }
                        closeWebView();
                        playerResume();
                    } else if (msg.arg1 == 7004) {
                        mIsPQtagActive = false;
                        mIsPTtagActive = false;
                        mIsPRtagActive = false;
                        if (mPopupRecordResult.size() > 0) {
                            // The page's answer is copied onto the first recorded entry only, and
                            // only that entry is saved.
                            mPopupStudyResult = mPopupRecordResult.get(0);
                            mPopupStudyResult.mCustomerAnswer = ((StudyData.ExamResult) msg.obj).mCustomerAnswer;
                            StudyDataUtil.addExamResult(mPopupStudyResult);
                            mPopupRecordResult.clear();
                            mPopupStudyResult = null;
                        } else {
                            mPopupStudyResult = (StudyData.ExamResult) msg.obj;
                            mPopupStudyResult.mStudyOrder = mPopupStudyOrder;
                            StudyDataUtil.addExamResult(mPopupStudyResult);
                            mPopupStudyResult = null;
                        }
                        closeWebView();
                        playerResume();
                    } else if (msg.arg1 == 7003) {
                        mIsPQtagActive = false;
                        mIsPTtagActive = false;
                        mIsPRtagActive = false;
                        // Roleplay results copy the answer to every recorded entry and save them
                        // all.
                        addRolePlayResult((StudyData.ExamResult) msg.obj);
                        StudyDataUtil.addExamResult(mPopupRecordResult);
                        mPopupRecordResult.clear();
                        closeWebView();
                        playerResume();
                    } else if (msg.arg1 == 7002) {
                        addRolePlayResult((StudyData.ExamResult) msg.obj);
                        StudyDataUtil.addExamResult(mPopupRecordResult);
                        mPopupRecordResult.clear();
                    }
                    break;
                case 11: // 배속 재생
                    if (msg.arg1 == 7005) {
                        AudioPlaybackRate data = (AudioPlaybackRate) msg.obj;
                        mMediaPath = mStudyData.mPopupStudyPath + data.mFilepath;
                        try {
                            play();
                        } catch (IOException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        }
                    } else if (msg.arg1 == 7006) {
                        mIsForceStop = true;
                    } else if (msg.arg1 == 7007) {
                        mChangeSpd = true;
                        AudioPlaybackRate data = (AudioPlaybackRate) msg.obj;
                        mSpeed = data.mSpeed;
                    } else if (msg.arg1 == 7008) {
                        // Each 7008 flips the pause flag, so the same bridge call both pauses and
                        // resumes.
                        if (!mIsPause) {
                            mIsPause = true;
                        } else {
                            mIsPause = false;
                        }
                    } else if (msg.arg1 == 7009) {
                        // decodeLoop sends 7009 unless it stalled, and the page is told playback
                        // is over.
                        mWebView.loadUrl("javascript:endSpdPlayer(true)");
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Opens the popup for the current quiz index: logs the start, locks play, builds the page name
     * with a two-digit index and loads it from the popup study path if the file has content. PQ1
     * with index 7 loads quiz_07.html and index 12 loads quiz_12.html; with no page name the audio
     * stays paused.
     */
    public void popupWebView(TagEventData.TAG_EVENT_TYPE_ENUM popupType) {
        setupWebView(popupType == TagEventData.TAG_EVENT_TYPE_ENUM.TAG_EVENT_PI0
                || popupType == TagEventData.TAG_EVENT_TYPE_ENUM.TAG_EVENT_PI1);
        String url = "";
        mPopupStudyOrder = mCurQuizIndex;
        mResultComplete = true;

        StudyData mStudyData = StudyData.getInstance();

        DatabaseUtil.getInstance(mContext).insertStudyLog(mStudyData.mCustomerNo, mStudyData.mProductNo, mStudyData.mStudyUnitCode, mStudyData.mStudyUnitNo, mStudyData.mReStudyCnt,
                mStudyData.mCurrentStatus, CommonUtil.getCurrentDateTime(), 0, ((mStudyData.mAudioTotalMin * 60)), (mStudyData.mAudioStudyTime / 1000),
                "00", 0, 0, mPopupStudyOrder, 0, 0, 0, 0);

        mPlay.setEnabled(false);
        mPagePlay.setEnabled(false);

        switch (popupType) {
            case TAG_EVENT_PQ0:
            case TAG_EVENT_PQ1:
                url = (mCurQuizIndex < 10 ? "quiz_0" : "quiz_") + mCurQuizIndex;
                break;
            case TAG_EVENT_PA0:
            case TAG_EVENT_PA1:
                url = (mCurQuizIndex < 10 ? "activity_0" : "activity_") + mCurQuizIndex;
                break;
            case TAG_EVENT_PI0:
            case TAG_EVENT_PI1:
                url = (mCurQuizIndex < 10 ? "info_0" : "info_") + mCurQuizIndex;
                break;
            case TAG_EVENT_PT0:
            case TAG_EVENT_PT1:
                url = (mCurQuizIndex < 10 ? "touch&play_0" : "touch&play_") + mCurQuizIndex;
                break;
            case TAG_EVENT_PR0:
            case TAG_EVENT_PR1:
                url = (mCurQuizIndex < 10 ? "roleplay_0" : "roleplay_") + mCurQuizIndex;
                break;
            default:
                break;
        }

        // 팝업 파일이 비어 있지 않은지 확인
        if (!url.equals("")) {
            File file = new File(mStudyData.mPopupStudyPath + url + ".html");
            // length() is 0 for a missing file as well as an empty one, so both skip the popup and
            // resume the audio.
            boolean isExist = file.length() > 0;
            if (isExist) {
                // The shared touch sound plays first, then a per-type sound, so activity and
                // information popups play the shared sound twice.
                guidePlay(R.raw.p_signal); // 교재 터치음(공용)
                // 팝업별 이펙트음
                switch (popupType) {
                    case TAG_EVENT_PQ0:
                    case TAG_EVENT_PQ1:
                        guidePlay(R.raw.p_pop); // 퀴즈 팝업음
                        break;
                    case TAG_EVENT_PA0:
                    case TAG_EVENT_PA1:
                    case TAG_EVENT_PI0:
                    case TAG_EVENT_PI1:
                        guidePlay(R.raw.p_signal); // 교재 터치음(공용)
                        break;
                    case TAG_EVENT_PT0:
                    case TAG_EVENT_PT1:
                        guidePlay(R.raw.p_touch); // 터치앤플레이 효과음
                        break;
                    case TAG_EVENT_PR0:
                    case TAG_EVENT_PR1:
                        guidePlay(R.raw.p_role); // 롤플레이 효과음
                        break;
                    default:
                        break;
                }
                mWebView.loadUrl("file://" + mStudyData.mPopupStudyPath + url + ".html?basedir=" + mStudyData.mPopupStudyPath);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mContentView.setVisibility(View.VISIBLE);
                    }
                };
                // The popup layer becomes visible one second after loading starts.
                mWebView.postDelayed(runnable, 1000);

            } else {
                playerResume();
                return;
            }
        }
    }

    /**
     * The stop flag is cleared before the thread starts, since decodeLoop exits at once while it
     * is set.
     */
    public void play() throws IOException {
        mIsForceStop = false;
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        });
        mPlayThread.start();
    }

    /**
     * Decodes popup audio with MediaExtractor and MediaCodec and streams the PCM into an
     * AudioTrack whose rate is scaled to change speed. Each pass feeds one input sample and drains
     * one output buffer; the loop stops once end of input is queued, on force stop, or after 50
     * passes in a row without output. Completion is reported to the page unless the loop stalled.
     */
    private void decodeLoop() {
        int sampleRate;
        String mime;
        boolean sawInputEOS = false;
        int noOutputCounter = 0;
        // noOutputCounter rises on each input attempt and resets whenever the codec returns data,
        // so 50 attempts without output end the loop.
        int noOutputCounterLimit = 50;

        mExtractor = new MediaExtractor();

        try {
            mExtractor.setDataSource(mMediaPath);
        } catch (Exception e) {
            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
            return;
        }
        // Track 0 is taken as the audio track to decode.
        MediaFormat format = mExtractor.getTrackFormat(0);
        mime = format.getString(MediaFormat.KEY_MIME);

        try {
            mMediaCodec = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            return;
        }

        // 디코더 설정 및 시작 후 입출력 버퍼 획득
        mMediaCodec.configure(format, null, null, 0);
        mMediaCodec.start();
        ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // One channel plays as mono; any other count plays as stereo.
        int channelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        Log.i("spdplayer", "mime " + mime);
        Log.i("spdplayer", "sampleRate " + sampleRate);
        // setup AudioTrack output
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        // The base rate is the track's native rate, so at 44100 a speed of 0.8 plays at 35280.
        mBaserate = mAudioTrack.getPlaybackRate();
        Log.d("spdplayer", Integer.toString(mAudioTrack.getPlaybackRate()));

        Log.d("spdplayer", Integer.toString(mBaserate));
        mAudioTrack.setPlaybackRate((int) (mBaserate * mSpeed));
        mAudioTrack.play();

        // start decode loop
        mExtractor.selectTrack(0);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        final long kTimeOutUs = 10000;
        while (!sawInputEOS && noOutputCounter < noOutputCounterLimit && !mIsForceStop) {

            // read a buffer before feeding it to the decoder
            if(sawInputEOS == false){
                // Speed changes from message 7007 are applied here, on the decode thread.
                if(mChangeSpd){
                    mAudioTrack.setPlaybackRate((int) (mBaserate * mSpeed));
                    Log.d("spdplayer", Integer.toString(mAudioTrack.getPlaybackRate()));
                    mChangeSpd = !mChangeSpd;
                }
                // While paused the loop skips both feeding and draining and repeats without
                // sleeping until unpaused or stopped.
                if(mIsPause){
                    continue;
                }
                noOutputCounter++;
                mInputBufIndex = mMediaCodec.dequeueInputBuffer(kTimeOutUs);
                if (mInputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[mInputBufIndex];
                    int sampleSize = mExtractor.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0;
                    // A negative size marks end of input; an empty buffer flagged END_OF_STREAM is
                    // queued and the while condition ends the loop.
                    if (sampleSize < 0) {
                        Log.d("spdplayer", "saw input EOS.");
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = mExtractor.getSampleTime();
                    }
                    mMediaCodec.queueInputBuffer(mInputBufIndex,
                            0,
                            sampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!sawInputEOS) {
                        mExtractor.advance();
                    }
                }else{
                    Log.e("spdplayer", "inputBufIndex " + mInputBufIndex);
                }
            }
            // dequeue and handle output buffer from codec
            int outputBufIndex = mMediaCodec.dequeueOutputBuffer(info, kTimeOutUs);
            if (outputBufIndex >= 0) {
                if (info.size > 0) {
                    noOutputCounter = 0;
                }

                ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                int outSize = info.size;
                int chunkSize = outSize;
                // Each decoded buffer is copied into a new array and written to the AudioTrack,
                // which blocks in stream mode until there is room.
                final byte[] chunk = new byte[chunkSize];
                buf.get(chunk);
                ((Buffer) buf).clear();
                if (chunkSize > 0) {
                    mAudioTrack.write(chunk, 0, chunkSize);
                }
                mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
                continue;
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mMediaCodec.getOutputBuffers();
                Log.d("spdplayer", "output buffers have changed.");
                continue;
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = mMediaCodec.getOutputFormat();
                Log.d("spdplayer", "output format has changed to " + outFormat);
                continue;
            } else {
                Log.d("spdplayer", "dequeueOutputBuffer returned " + outputBufIndex);
                continue;
            }
        }
        Log.d("spdplayer", "the end...");
        // Resources are freed on the decode thread before the completion message is posted.
        releaseResources(true);
        mIsForceStop = true;
        if (noOutputCounter < noOutputCounterLimit) {
            mWebViewHandler.sendMessage(mWebViewHandler.obtainMessage(11, 7009, 0));
        }
    }

    /**
     * Frees the extractor, the codec (only when release is true) and the track, nulling each so a
     * second call does nothing.
     */
    private void releaseResources(Boolean release) {
        Log.d("spdplayer", "releaseResoutces");
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        if (mMediaCodec != null && release) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Copies the page's answer onto every recorded roleplay entry.
     */
    private void addRolePlayResult(StudyData.ExamResult result) {
        for (int t = 0; t < mPopupRecordResult.size(); t++) {
            mPopupRecordResult.get(t).mCustomerAnswer = result.mCustomerAnswer;
        }
    }

    /**
     * Clears the page's history and cache, hides the popup layer and refreshes the page list
     * adapter.
     */
    public void closeWebView() {
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearView();
        mContentView.setVisibility(View.GONE);

        if (mPageListAdapter != null) {
            mPageListAdapter.notifyDataSetChanged();
        }
    }

    private void callHiddenWebViewMethod(String name) {
    }
}
