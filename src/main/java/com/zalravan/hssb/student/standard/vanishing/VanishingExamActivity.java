/*
 * Runs a vanishing-cloze exam over mStudyData.mVanishingQuestion. It first syncs server time,
 * unless content-test mode is on, and then walks the questions by curIndex. For each question it
 * builds a VanishingWord and hands it to a VanishingState, which the view's player, record and
 * echo callbacks then drive. A finished step comes back through stepComplete. After a delay this
 * either advances or shows a dialog whose choice decides between the next question and a retry.
 * After the last question a second time sync runs and goNextStatus opens the next screen, while a
 * pause or a ringing call ends the exam early.
 */
package com.zalravan.hssb.student.standard.vanishing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.DictationTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.MovieReviewTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.StudyOutcomeActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.data.VanishingWord;
import com.zalravan.hssb.student.standard.vanishing.layout.VanishingView;
import com.zalravan.hssb.student.standard.vanishing.state.VanishingState;
import com.zalravan.hssb.student.standard.vanishing.state.impl.StepInit;
import com.zalravan.hssb.student.standard.vanishing.state.impl.StepRetry;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class VanishingExamActivity extends BaseStudyActivity implements
        BaseDialog.OnDialogDismissListener {
    /**
     * Delay in milliseconds between a state reporting completion and the summary step, so 3000
     * gives three seconds.
     */
    private static int STEP_COMPLETE_DELAY_TIME = 3000;
    /**
     * Dialog ids that onDialogDismiss compares to tell the confirm-only box from the box that also
     * offers retry.
     */
    private int MSGBOX_ID_STEP_COMPLETE = 0;
    private int MSGBOX_ID_STEP_COMPLETE_RETRY = 1;

    private StepStatusBar mStepStatusBar = null;
    private VanishingView mVanishingView;
    /**
     * Current step state, replaced only through changeState and set to null in finish, which is
     * why the send methods check for null.
     */
    private VanishingState mState = null;
    /**
     * Zero-based index of the question in progress, shown to the user as curIndex + 1.
     */
    private int curIndex;
    LinearLayout mStudentNameLayout = null;
    TextView mTvStudentName = null;
    /**
     * Kept so onDestroy can unregister it from the telephony service.
     */
    private PhoneStateCheckListener phoneCheckListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vanishing_cloze_main);
        mStudyData = StudyData.getInstance();
        setWidget();
        curIndex = 0;

        // In test mode the exam starts at once; otherwise readyStudy runs from mNetworkHandler
        // when request 1001 returns, whether it succeeded or failed.
        if (ServiceCommon.IS_CONTENTS_TEST) {
            readyStudy();
        } else {
            requestServerTimeSync(1001);
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCheckListener = new PhoneStateCheckListener(this);
        tm.listen(phoneCheckListener, phoneCheckListener.LISTEN_CALL_STATE);
    }

    /**
     * Reacts only to a ringing call by ending the exam the same way onPause does.
     */
    public class PhoneStateCheckListener extends PhoneStateListener {
        VanishingExamActivity mainActivity;

        PhoneStateCheckListener(VanishingExamActivity activity) {
            mainActivity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // The isFinishing check keeps a ring that arrives while the screen is already
                    // closing from starting the title screen a second time.
                    if (!isFinishing()) {
                        // With mIsReStart set, saved results are cleared and the title screen
                        // reopens with its guide message muted; without it the screen just closes.
                        if (mIsReStart) {
                            StudyDataUtil.clearVanishingResult();
                            startActivity(new Intent(mContext,
                                    VanishingTitlePaperActivity.class)
                                    .putExtra
                                            ("MuteGuideMessage",
                                                    true));
                        }
                        setFinish();
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Any pause while not already finishing, such as leaving the app, abandons the exam rather
        // than letting it resume.
        if (!isFinishing()) {
            if (mIsReStart) {
                StudyDataUtil.clearVanishingResult();
                startActivity(new Intent(this, VanishingTitlePaperActivity.class)
                        .putExtra("MuteGuideMessage", true));
            }

            setFinish();
            finish();
        }

        super.onPause();
    }

    @Override
    public void finish() {
        // Playback is released before the view and state references are dropped, so no state
        // callbacks reach a released view.
        mVanishingView.recordPlayDestroy();
        mVanishingView = null;
        mState = null;

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Passing LISTEN_NONE stops call-state callbacks into an activity that is being destroyed.
        if (phoneCheckListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
            phoneCheckListener = null;
        }
        super.onDestroy();
    }

    private void setWidget() {
        mStudentNameLayout = (LinearLayout) findViewById(R.id.student_name_layout);
        mTvStudentName = (TextView) findViewById(R.id.tv_student_name);

        ((TextView) findViewById(R.id.status_name)).setText("VIP");
        showTitlebarSettingMenu(this);
        setPreferencesCallback();

        mStepStatusBar = (StepStatusBar) findViewById(R.id.setp_statusbar);
        mStepStatusBar.setHighlights(StepStatusBar.STATUS_VANISHING_EXAM);

        mVanishingView = (VanishingView) findViewById(R.id.layout_vanishing);
        curIndex = 0;
        initStudentName();
    }

    /**
     * Shows "Hi, <name>!" with only the name colored, and returns early on a null or empty name so
     * the layout keeps its default visibility.
     */
    private void initStudentName() {
        String name = ServiceCommon.CUSTOMER_NAME;
        if (name == null || name.isEmpty())
            return;

        if (mStudentNameLayout != null && mTvStudentName != null) {
            mStudentNameLayout.setVisibility(View.VISIBLE);

            SpannableStringBuilder studentNameSpannable = new SpannableStringBuilder();
            studentNameSpannable.append("Hi, ");
            SpannableStringBuilder textSpan = new SpannableStringBuilder(name);
            // The span runs from 0 to name.length inside textSpan, and its exclusive ends keep the
            // "!" appended afterwards uncolored.
            textSpan.setSpan(new ForegroundColorSpan(Color.parseColor
                            ("#00b3c0")),
                    0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            studentNameSpannable.append(textSpan);
            studentNameSpannable.append("!");

            mTvStudentName.setText(studentNameSpannable);
        }
    }

    /**
     * The old state is destroyed before the new one runs Init, so two states are never active at
     * once.
     */
    public void changeState(VanishingState state) {
        if (mState != null) {
            mState.Destory();
        }

        state.Init();
        mState = state;
    }

    /**
     * Like the methods below it, this forwards an event to the current state and drops it once
     * finish has cleared mState.
     */
    public void sendVorbisComplete(int filterId) {
        if (mState != null)
            mState.playerComplete(filterId);
    }

    public void sendRecordComplete() {
        if (mState != null)
            mState.reocordComplete();
    }

    public void sendEchoComplete() {
        if (mState != null)
            mState.echoComplete();
    }

    public void endFiveTimeCounter() {
        if (mState != null)
            mState.endTimeCounter();
    }

    public int getCustomerNo() {
        return mStudyData.mCustomerNo;
    }

    /**
     * Posts message 3 with arg1 2002 and the fail count in arg2, so showStepComple runs three
     * seconds later on the handler.
     */
    public void stepComplete(int failCount) {

        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                        3,
                        2002, failCount),
                STEP_COMPLETE_DELAY_TIME);
    }

    /**
     * The message text is filled with the one-based question number and the total, for example 2
     * and 5 for the second of five questions.
     */
    private void showStepComple(int failCount) {
        String text = String.format(
                getString(R.string.string_vanishing_step_complete),
                curIndex + 1, String.valueOf(mStudyData.mVanishingQuestion.size()));

        // Unit codes containing "V" skip the dialog. With 5 questions, curIndex 3 moves to 4 and
        // starts 500 ms later, while curIndex 4 ends the exam through the time sync.
        if (mStudyData.mStudyUnitCode.contains("V")) {
            if (curIndex < mStudyData.mVanishingQuestion.size() - 1) {
                curIndex++;
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(3,
                                2000, 0),
                        500);
            } else {
                if(ServiceCommon.IS_CONTENTS_TEST){
                    goNextStatus();
                }else{
                    requestServerTimeSync(1002);
                }
            }
            return;
        }

        if (mContext != null) {
            // Three or more fails give a confirm-only box, which always advances; fewer fails also
            // offer a retry.
            if (failCount >= 3) {
                mMsgBox = new MessageBox(VanishingExamActivity.this,
                        0, text);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.setConfirmText(R.string.string_common_ok);
                mMsgBox.setId(MSGBOX_ID_STEP_COMPLETE);
                mMsgBox.show();
            } else {
                mMsgBox = new MessageBox(VanishingExamActivity.this,
                        0, text);
                mMsgBox.setOnDialogDismissListener(this);
                mMsgBox.setConfirmText(R.string.string_common_ok);
                mMsgBox.setCancelText(R.string.string_msg_update_retry);
                mMsgBox.setId(MSGBOX_ID_STEP_COMPLETE_RETRY);
                mMsgBox.show();
            }
        }
    }

    /**
     * Requires curIndex to be within the question list; the callers advance it only while it is
     * below size - 1.
     */
    private void startVanishingCloze() {
        VanishingWord data = new VanishingWord(
                mStudyData.mVanishingQuestion.get(curIndex));

        mVanishingView.setQuestionCnt((curIndex + 1) + "/"
                + mStudyData.mVanishingQuestion.size());
        changeState(new StepInit(VanishingExamActivity.this, mVanishingView,
                data));
        // The step text reuses the counter string that setQuestionCnt just gave the view.
        mVanishingView.setStepInfo(mVanishingView.getQuestionCnt()
                + " 학습 준비");

        // db 저장
        StudyData studyData = StudyData.getInstance();
        // Logs the question number as curIndex + 1, with audio total minutes converted to seconds
        // (×60, so 2 becomes 120) and study time converted from milliseconds to seconds (/1000).
        DatabaseUtil.getInstance(mContext).insertStudyLog(studyData.mCustomerNo,
                studyData.mProductNo, studyData.mStudyUnitCode,
                studyData.mStudyUnitNo, studyData.mReStudyCnt,
                studyData.mCurrentStatus,
                CommonUtil.getCurrentDateTime(), 0,
                studyData.mAudioTotalMin * 60,
                studyData.mAudioStudyTime / 1000, "00", 0, 0, 0, 0, 0,
                curIndex + 1, 0);

        // mIsStudyStart gates onKeyDown and onClick, so input is ignored until the first question
        // has started.
        if (!mIsStudyStart) {
            mIsStudyStart = true;
        }
    }

    @Override
    public void onDialogDismiss(int resultCode, int dialogId) {
        if (MSGBOX_ID_STEP_COMPLETE_RETRY == dialogId) {
            // The confirm choice moves to the next question. Cancel is retry and repeats the same
            // question with its retry count raised.
            if (BaseDialog.DIALOG_CONFIRM == resultCode) {
                if (curIndex < mStudyData.mVanishingQuestion.size() - 1) {
                    curIndex++;
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(3,
                                    2000, 0),
                            500);
                } else {
                    if(ServiceCommon.IS_CONTENTS_TEST){
                        goNextStatus();
                    }else{
                        requestServerTimeSync(1002);
                    }
                }
            } else if (BaseDialog.DIALOG_CANCEL == resultCode) {
                // The retry path raises mRetryCnt on the shared question object and leaves
                // curIndex unchanged, so the same question runs again through StepRetry.
                StudyData.VanishingQuestion questionData = mStudyData.mVanishingQuestion
                        .get(curIndex);
                questionData.mRetryCnt++;

                VanishingWord data = new VanishingWord(questionData);
                changeState(new StepRetry(VanishingExamActivity.this,
                        mVanishingView, data));
            }
        } else if (MSGBOX_ID_STEP_COMPLETE == dialogId) {
            // The confirm-only box advances on any result, including a dismissal.
            if (curIndex < mStudyData.mVanishingQuestion.size() - 1) {
                curIndex++;
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(3,
                                2000, 0),
                        500);
            } else {
                if(ServiceCommon.IS_CONTENTS_TEST){
                    goNextStatus();
                }else{
                    requestServerTimeSync(1002);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the first question every key, the back key included, is reported unhandled
        // without passing to super.
        if (!mIsStudyStart) {
            return false;
        }

        // Media play or pause works as a click on the record button when that button is enabled,
        // and the key is still reported unhandled.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            ImageView record = (ImageView) findViewById(R.id.vanishing_cloze_record_btn);

            if (null != record && record.isEnabled()) {
                record.performClick();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Delayed messages can arrive after the context has been cleared and are dropped here.
            if (mContext == null) {
                return;
            }

            switch (msg.what) {
                // What 3 carries the step code in arg1: 2000 starts the current question, and 2002
                // shows completion with the fail count in arg2.
                case 3:
                    int step = msg.arg1;

                    switch (step) {
                        case 2000:
                            startVanishingCloze();
                            break;

                        case 2002:
                            showStepComple(msg.arg2);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (!mIsStudyStart) {
            return;
        }

        // The click is dropped when singleProcessChecker returns true.
        if (singleProcessChecker()) {
            return;
        }

        switch (v.getId()) {
            case R.id.setting_base:
                // The settings button abandons the exam, clearing results and reopening the title
                // screen with the GoSetting and MuteGuideMessage extras.
                StudyDataUtil.clearVanishingResult();
                startActivity(new Intent(this, VanishingTitlePaperActivity.class)
                        .putExtra("GoSetting", true)
                        .putExtra("MuteGuideMessage", true));
                setFinish();
                finish();
                break;
        }
    }

    /**
     * http handler
     */
    private Handler mNetworkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int nMessage;

            // What 200 is a success carrying a JSONObject in obj, and 201 is a failure; arg1 is
            // the mode given to requestServerTimeSync, with 1001 at the start and 1002 at the end.
            switch (msg.what) {
                case 200:
                    nMessage = msg.arg1;

                    if (nMessage == 1001) {
                        Log.infoWithTag("wusi12", "--- S71 -----------");
                        Log.infoWithTag("wusi12", "Server Time : " + msg.obj.toString());

                        JSONObject jo = (JSONObject) msg.obj;
                        try {
                            CommonUtil.syncServerTime(jo.getString("out1"), VanishingExamActivity.this);
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } catch (ParseException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } finally {
                            // Because this sits in finally, the exam starts even when "out1" is
                            // missing or fails to parse, and mIsRequestEnd reopens the gate for
                            // the next request.
                            readyStudy();
                            mIsRequestEnd = true;

                            Log.infoWithTag("wusi12", "--------------------");
                        }
                    } else if (nMessage == 1002) {
                        Log.infoWithTag("wusi12", "-------S72-----------");
                        Log.infoWithTag("wusi12", "Server Time : " + msg.obj.toString());

                        JSONObject jo = (JSONObject) msg.obj;
                        try {
                            CommonUtil.syncServerTime(jo.getString("out1"), VanishingExamActivity.this);
                        } catch (JSONException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } catch (ParseException e) {
                            CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
                            e.printStackTrace();
                        } finally {
                            // The finally block always moves on to the next screen, whatever the
                            // parse outcome.
                            goNextStatus();
                            mIsRequestEnd = true;

                            Log.infoWithTag("wusi12", "--------------------");
                        }
                    }

                    break;

                // On failure the same next step runs without any clock sync.
                case 201:
                    nMessage = msg.arg1;
                    if (nMessage == 1001) {
                        readyStudy();
                        mIsRequestEnd = true;
                    } else if (nMessage == 1002) {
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
     * Allows one request at a time: a call made while mIsRequestEnd is false is dropped and is not
     * queued.
     */
    private void requestServerTimeSync(int mode) {
        if (!mIsRequestEnd) {
            return;
        }

        mIsRequestEnd = false;
        HttpJSONRequest networkHelper = new HttpJSONRequest(mContext);
        networkHelper.requestServerTimeSync(mNetworkHandler, mode);
    }

    /**
     * For "V" units the statuses RFN, S11 and S12 are recorded in that order before S71, and the
     * first question starts 500 ms later.
     */
    private void readyStudy() {
        if (mStudyData.mStudyUnitCode.contains("V")) {
            StudyDataUtil.setCurrentStudyStatus(this, "RFN");
            StudyDataUtil.setCurrentStudyStatus(this, "S11");
            StudyDataUtil.setCurrentStudyStatus(this, "S12");
        }

        StudyDataUtil.setCurrentStudyStatus(this, "S71");
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(3,
                        2000, 0), 500);
    }

    private void goNextStatus() {
        // Guards against running twice or after the screen has finished, so the next screen is
        // started only once.
        if (mIsStudyComplete || isFinishing()) {
            return;
        }

        mIsStudyComplete = true;

        // The next screen is dictation when it is enabled and has items, otherwise movie review
        // when a movie exists, otherwise the outcome screen.
        if (mStudyData.mIsDictation && mStudyData.mDictation.size() > 0) {
            startActivity(new Intent(this, DictationTitlePaperActivity.class));
        } else {
            if (mStudyData.mIsMovieExist) {
                startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
            } else {
                startActivity(new Intent(this, StudyOutcomeActivity.class));
            }
        }

        // S72 is recorded after the next screen is started and before this one finishes.
        StudyDataUtil.setCurrentStudyStatus(this, "S72");
        finish();
    }
}
