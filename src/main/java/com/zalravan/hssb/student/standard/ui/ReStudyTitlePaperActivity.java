/*
 * Shows an intro ("title paper") screen before one of three review-restudy activities: audio, word
 * or sentence, chosen by the targetActivity intent extra. onCreate checks that the shared
 * StudyData is valid and picks the layout for the mode. From the review question counts it fills
 * or hides the step badges and starts the guide audio and an upload sync. Once the window has
 * focus, onWindowFocusChanged stretches two progress lines between on-screen markers; mFirstId,
 * set in onCreate, chooses the left anchor. Tapping go_next or releasing a media play/pause key
 * calls goNextStatus, which opens the chosen activity and finishes this one.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;

public class ReStudyTitlePaperActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Log tag used by the sync handler's result messages.
     */
    private static final String	TAG = "[ReStudyTitlePaperActivity]";

    private Button mConfirmBtn = null;
    private StudyData mStudyData = null;
    /**
     * Restudy mode from the targetActivity extra: 0 audio (also the default), 1 word, 2 sentence;
     * it picks the layout, guide audio, label and next activity.
     */
    private int mTargetActivity = 0;
    /**
     * View id used as the left anchor of the progress lines; -1 means use first_point, or
     * current_here when the layout has no first_point.
     */
    private int mFirstId = -1;

    LinearLayout mStudentNameLayout = null;
    TextView mTvStudentName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the GoSetting extra, the settings screen is started on top, but this activity still
        // builds its own screen underneath.
        if (getIntent().getBooleanExtra("GoSetting", false)) {
            Intent intent = new Intent(this, NewSettingActivity.class);
            startActivity(intent);
        }
        // Only shows the invalid-data dialog; onCreate carries on building the screen either way.
        checkValidStatus();
        StudyData data = StudyData.getInstance();

        mTargetActivity = getIntent().getIntExtra("targetActivity", 0);

        // Builds the book thumbnail URL from series and real book numbers, e.g. series 3, book 12
        // gives SERVER_URL + "images/books/main/3_12.jpg", and keeps it in a static shared field.
        ServiceCommon.TODAY_STUDY_THUMNAIL = ServiceCommon.SERVER_URL + "images/books/main/" + String.format("%d_%d.jpg", data.mSeriesNo, data.mRealBookNo);

        if (data != null) {
            // Both counts come from the review question lists and drive which badges appear; a
            // zero count hides that step.
            int wordCount = data.mReviewWordQuestion.size();
            int sentCount = data.mReviewSentenceQuestion.size();

            if (mTargetActivity == 0) {
                setContentView(R.layout.new_restudy_audio_title_paper);
                // A zero count hides the badge's grandparent row, so the count view must sit two
                // levels below a LinearLayout or the cast throws ClassCastException.
                if (wordCount > 0) {
                    ((TextView) findViewById(R.id.word_count))
                            .setText(String.valueOf(wordCount));
                    ((TextView) findViewById(R.id.word_count))
                            .setBackground(getResources().getDrawable(
                                    R.drawable.img_cover_chapter_alert));
                } else {
                    ((TextView) findViewById(R.id.word_count)).setText("");
                    ((TextView) findViewById(R.id.word_count)).setBackground(
                            getResources().getDrawable(R.drawable.img_cover_chapter_off));

                    ((LinearLayout)findViewById(R.id.word_count).getParent().getParent()).setVisibility(View.GONE);
                }
                if (sentCount > 0) {
                    ((TextView) findViewById(R.id.sentence_count))
                            .setText(String.valueOf(sentCount));
                    ((TextView) findViewById(R.id.sentence_count))
                            .setBackground(getResources().getDrawable(
                                    R.drawable.img_cover_chapter_alert));
                } else {
                    ((TextView) findViewById(R.id.sentence_count)).setText("");
                    ((TextView) findViewById(R.id.sentence_count)).setBackground(
                            getResources().getDrawable(R.drawable.img_cover_chapter_off));

                    ((LinearLayout)findViewById(R.id.sentence_count).getParent().getParent()).setVisibility(View.GONE);
                }
            } else if (mTargetActivity == 1) {
                setContentView(R.layout.new_restudy_word_title_paper);

                // With neither body text nor body video, the body step is hidden and the animated
                // marker becomes the progress line's left anchor.
                if (!data.mReviewIsBodyExist && !data.mReviewISBodyVideoExist) {
                    mFirstId = R.id.befly_moving;
                    ((ImageView) findViewById(R.id.first_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_off));
                    ((LinearLayout)findViewById(R.id.first_point).getParent().getParent()).setVisibility(View.GONE);
                } else {
                    ((ImageView) findViewById(R.id.first_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
                }

                if (sentCount > 0) {
                    ((TextView) findViewById(R.id.sentence_count))
                    .setText(String.valueOf(sentCount));
                    ((TextView) findViewById(R.id.sentence_count))
                            .setBackground(getResources().getDrawable(
                                    R.drawable.img_cover_chapter_alert));
                } else {
                    ((TextView) findViewById(R.id.sentence_count)).setText("");
                    ((TextView) findViewById(R.id.sentence_count)).setBackground(
                            getResources().getDrawable(R.drawable.img_cover_chapter_off));
                    ((LinearLayout)findViewById(R.id.sentence_count).getParent().getParent()).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.count_badge))
                        .setText(String.valueOf(wordCount));
            } else if (mTargetActivity == 2) {
                setContentView(R.layout.new_restudy_sentence_title_paper);

                // Sentence mode anchors the line at first_point when the body step exists;
                // otherwise the word step or, failing that, the current marker is used.
                if (!data.mReviewIsBodyExist && !data.mReviewISBodyVideoExist) {
                    ((ImageView) findViewById(R.id.first_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_off));
                    ((LinearLayout)findViewById(R.id.first_point).getParent().getParent()).setVisibility(View.GONE);
                } else {
                    ((ImageView) findViewById(R.id.first_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
                    mFirstId = R.id.first_point;
                }

                ((TextView) findViewById(R.id.word_count)).setText("");

                if (wordCount > 0) {
                    if (mFirstId == -1) {
                        mFirstId = R.id.word_count;
                    }
                    ((TextView) findViewById(R.id.word_count)).setBackground(getResources()
                            .getDrawable(R.drawable.img_cover_chapter_complete));

                } else {
                    if (mFirstId == -1) {
                        mFirstId = R.id.current_here;
                    }
                    ((TextView) findViewById(R.id.word_count)).setBackground(getResources()
                            .getDrawable(R.drawable.img_cover_chapter_off));
                    ((LinearLayout)findViewById(R.id.word_count).getParent().getParent()).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.count_badge)).setText(String
                        .valueOf(sentCount));
            }

            // Loads the thumbnail built above into the last marker, with a default book image as
            // the placeholder.
            CommonUtil.downloadImage(mContext, ServiceCommon.TODAY_STUDY_THUMNAIL,
                    (ImageView) findViewById(R.id.last_point),
                    R.drawable.book_thumbnail_default, false, true);
        }

        // Every layout used here must give befly_moving an AnimationDrawable, or this cast fails.
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) findViewById(R.id.befly_moving))
                .getDrawable();
        anim.start();

        // The MuteGuideMessage extra suppresses the spoken guide; any mode other than 0 or 1 falls
        // to the sentence guide.
        if (!getIntent().getBooleanExtra("MuteGuideMessage", false)) {
            if (mTargetActivity == 0) {
                setGuideMsg(R.raw.b_11);
            } else if (mTargetActivity == 1) {
                setGuideMsg(R.raw.b_12);
            } else {
                setGuideMsg(R.raw.b_20);
            }
        }
        // mStudyData must be set before setReStudyStatusEnable, which reads the product name from
        // it.
        mStudyData = StudyData.getInstance();
        setReStudyStatusEnable();

        // request an upload sync
        mSyncHandler.sendEmptyMessage(222);

        FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_ReStudyTitlePaperActivity));

        // Looked up after setContentView; layouts without the name row leave these null and
        // initStudentName returns early.
        mStudentNameLayout = (LinearLayout)findViewById(R.id.student_name_layout);
        mTvStudentName = (TextView)findViewById(R.id.tv_student_name);
        initStudentName();
    }

    private void initStudentName() {

        // Missing or empty customer name leaves the greeting row in its layout default state.
        String studentName = ServiceCommon.CUSTOMER_NAME;
        if (studentName == null || studentName.isEmpty())
            return;
        if (mStudentNameLayout == null || mTvStudentName == null)
            return;

        mStudentNameLayout.setVisibility(View.VISIBLE);

        // Builds "Hi, <name>!", coloring only the name; e.g. a four-letter name gets a span from 0
        // to 4.
        SpannableStringBuilder fullString = new SpannableStringBuilder();
        fullString.append("Hi, ");

        SpannableStringBuilder nameString = new SpannableStringBuilder(studentName);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the following "!" from taking the name's color.
        nameString.setSpan(
                new ForegroundColorSpan(Color.parseColor("#00b3c0")),
                0, studentName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        fullString.append(nameString);
        fullString.append("!");

        mTvStudentName.setText(fullString);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media play/pause keys act as the confirm button: press shows the pressed state here,
        // release navigates in onKeyUp; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (mConfirmBtn != null) {
                mConfirmBtn.setPressed(true);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (mConfirmBtn != null) {
                mConfirmBtn.setPressed(false);
            }
            // Navigation fires on key-up, so holding the key does not repeat it.
            goNextStatus();
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The click is ignored whenever singleProcessChecker() returns true.
        if (singleProcessChecker())
            return;

        switch (v.getId()) {
            case R.id.go_next: {
                goNextStatus();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Positions are read only once the window has focus, when the views have been laid out and
        // report real screen coordinates and widths.
        if (hasFocus) {
            View current = findViewById(R.id.current_here);

            int[] locations = new int[2];
            int firstX = 0, lastX = 0, currentX = 0;

            View view = findViewById(R.id.study_length);
            View first = findViewById(R.id.first_point);
            View last = findViewById(R.id.last_point);
            View white = findViewById(R.id.white_line);

            // Layouts without a first_point marker start the lines at the current marker.
            if(first == null) {
                first = current;
            }

            // If any required marker is missing, the lines keep their layout sizes.
            if(first == null || last == null || current == null || white == null) {
            } else {
                if(mFirstId != -1) {
                    first = findViewById(mFirstId);
                }
                first.getLocationOnScreen(locations);
                firstX = locations[0];

                current.getLocationOnScreen(locations);
                currentX = locations[0];

                last.getLocationOnScreen(locations);
                lastX = locations[0];

                if(view != null) {
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) view
                            .getLayoutParams();
                    // Both lines start at the anchor's horizontal center; e.g. anchor at x=100
                    // with width 40 gives leftMargin 120.
                    params1.leftMargin = firstX + (first.getWidth() / 2);
                    // Width reaches the current marker's center; with current at x=300, width 60
                    // and leftMargin 120, width = 300 - 120 + 30 = 210, ending at x=330.
                    params1.width = currentX - params1.leftMargin + (current.getWidth() / 2);
                    view.setLayoutParams(params1);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) white
                        .getLayoutParams();
                params.leftMargin = firstX + (first.getWidth() / 2);
                // The white line uses the same start but runs to the center of the last
                // (thumbnail) marker.
                params.width = lastX - params.leftMargin + (last.getWidth() / 2);
                white.setLayoutParams(params);
            }
        }
    }

    private void setWordRestudyDisable() {
    }

    private void setAudiodRestudyDisable() {
    }

    private void setSentenceRestudyDisable() {
    }

    /**
     * Starts the activity for the current mode and always finishes this screen; any other mode
     * value just finishes it.
     */
    private void goNextStatus() {
        if (mTargetActivity == 0) {
            Intent intent = new Intent(this, AudioReStudyActivity.class);
            startActivity(intent);
        } else if (mTargetActivity == 1) {
            Intent intent = new Intent(this, WordReStudyActivity.class);
            startActivity(intent);
        } else if (mTargetActivity == 2) {
            Intent intent = new Intent(this, SentenceReStudyActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Wires the go_next button, shows the review product name and sets the mode's activity label.
     */
    private void setReStudyStatusEnable() {
        ((Button) findViewById(R.id.go_next)).setOnClickListener(this);

        ((TextView) findViewById(R.id.book_name)).setText(mStudyData.
                mReviewProductName);
        if (mTargetActivity == 0) {
            setWordRestudyDisable();
            setSentenceRestudyDisable();
            ((TextView) findViewById(R.id.active_name)).setText("본문 듣기");
        } else if (mTargetActivity == 1) {
            setAudiodRestudyDisable();
            setSentenceRestudyDisable();
            ((TextView) findViewById(R.id.active_name)).setText("단어 보충");
        } else if (mTargetActivity == 2) {
            setAudiodRestudyDisable();
            setWordRestudyDisable();
            ((TextView) findViewById(R.id.active_name)).setText("문장 보충");
        }
    }

    private void checkValidStatus() {
        StudyData data = StudyData.getInstance();
        // Treats a missing StudyData or a zero customer or product number as an invalid session.
        if (data == null || data.mCustomerNo == 0 || data.mProductNo == 0) {
            showInvaliddDialog();
        }
    }

    private void showInvaliddDialog() {
        // The dialog cannot be cancelled, and dismissing it through confirm runs
        // sendLogOutEvent2().
        mMsgBox = new MessageBox(this, 0,
                getString(R.string.string_msg_invalid_close_app));
        mMsgBox.setConfirmText(R.string.string_common_confirm);
        mMsgBox.setCancelable(false);
        mMsgBox.setOnDialogDismissListener(new BaseDialog.OnDialogDismissListener() {
            @Override
            public void onDialogDismiss(int resultCode, int id) {
                sendLogOutEvent2();
            }
        });
        mMsgBox.show();
    }

    // 업로드
    public Handler mSyncHandler = new Handler() {
        // 222 starts an upload; 220 and 221 are only logged as upload success or failure.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 220:
                    Log.e(TAG, "MSG_DATABASE_UPLOAD_SYNC_SUCCESS");
                    break;

                case 221:
                    Log.e(TAG, "MSG_DATABASE_UPLOAD_SYNC_FAIL");
                    break;

                case 222:
                    syncUploadDatabaseTable();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 업로드
    public void syncUploadDatabaseTable() {
        // Uploads only when a network is available; offline, the request is dropped and nothing
        // here retries it.
        if (CommonUtil.isAvailableNetwork(mContext, false)) {
            // The handler is passed in, so DatabaseSync can report back through it; the two flags
            // are passed through as given.
            new DatabaseSync(this).uploadSyncStart(mSyncHandler, true, false);
        }
    }
}
