/*
 * Shows a bar of study-step labels and hides the steps that the current StudyData does not
 * provide. init records each label's layout weight, builds a bit mask of available steps with
 * getStepStatus and hands it to setStepInfo, which hides absent steps and rescales the weights of
 * the rest. setHighlights later turns the labels of chosen steps black. The layout's children are
 * read in order as each step's TextView followed by a non-text separator.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;

import java.util.ArrayList;

public class StepStatusBar extends LinearLayout {
    /**
     * One bit per step; setStepInfo and setHighlights pair bit 1<<k with the k-th step's views in
     * layout order.
     */
    public static final int STATUS_REVIEW            = 0x0001;      // 1
    public static final int STATUS_SMART_STUDY       = 0x0002;      // 2
    public static final int STATUS_EXAM_PREPARING    = 0x0004;      // 4
    public static final int STATUS_WORD_EXAM         = 0x0008;      // 8
    public static final int STATUS_SENTENCE_EXAM     = 0x0010;      // 16
    public static final int STATUS_VANISHING_EXAM    = 0x0020;      // 32
    public static final int STATUS_DICTATION         = 0x0040;      // 64
    public static final int STATUS_MOVIE_REVIEW      = 0x0080;      // 128
    public static final int STATUS_ALL               = 0x00FF;      // 255

    /**
     * Layout weights of the TextView children, in child order, taken after any shrinking in init.
     */
    private ArrayList<Float> mOrgSizes = new ArrayList<>();
    /**
     * Sum of those weights; setStepInfo scales the shown labels so their weights add up to it
     * again.
     */
    private float mOrgSum = 0.0f;

    private LinearLayout mLayout = null;

    /**
     * Steps counted by getStepStatus; each call adds to it.
     */
    private int mStatusCnt = 0;

    public StepStatusBar(Context context) {
        super(context);
        init();
    }

    public StepStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StepStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_study_status, this);

        mLayout = findViewById(R.id.learning_status_layout);
        // The empty check keeps weights from being recorded twice.
        if (mLayout != null && mOrgSizes.size() <= 0) {
            // Must run before the loop, since it sets the mStatusCnt that the shrink test reads.
            int stepInfo = getStepStatus();

            final int childCount = mLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View view = mLayout.getChildAt(i);
                if (view != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    if (view instanceof TextView) {
                        // shrink the labels when more than four steps are shown
                        if (4 < mStatusCnt) {
                            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_18));
                            // For example, a weight of 3.0 becomes 2.5.
                            params.weight = (float)(params.weight / 1.2);
                        }

                        mOrgSizes.add(params.weight);

                        mOrgSum += params.weight;
                    }
                }
            }

            setStepInfo(stepInfo);
        }
    }

    /**
     * Builds the mask from the StudyData singleton; with review, audio and word questions only, it
     * returns 1|2|4|8 = 15 and adds 4 to mStatusCnt.
     */
    public int getStepStatus() {
        int stepState = 0;

        StudyData studyData = StudyData.getInstance();

        if (studyData.mIsReviewExist) {
            stepState = STATUS_REVIEW;
            mStatusCnt++;
        }

        if (studyData.mIsAudioExist) {
            stepState = (stepState | STATUS_SMART_STUDY);
            mStatusCnt++;

            // Exam preparation counts only when audio exists and there is at least one word or
            // sentence question.
            if (studyData.mWordQuestion.size() > 0 || studyData.mSentenceQuestion.size() > 0) {
                stepState = (stepState | STATUS_EXAM_PREPARING);
                mStatusCnt++;
            }
        }

        if (studyData.mWordQuestion.size() > 0) {
            stepState = (stepState | STATUS_WORD_EXAM);
            mStatusCnt++;
        }

        if (studyData.mSentenceQuestion.size() > 0) {
            stepState = (stepState | STATUS_SENTENCE_EXAM);
            mStatusCnt++;
        }

        if (studyData.mIsParagraph) {
            if (studyData.mVanishingQuestion.size() > 0) {
                stepState = (stepState | STATUS_VANISHING_EXAM);
                mStatusCnt++;
            }
        }

        if (studyData.mIsDictation) {
            if (studyData.mDictation.size() > 0) {
                stepState = (stepState | STATUS_DICTATION);
                mStatusCnt++;
            }
        }

        if (studyData.mIsMovieExist) {
            stepState = (stepState | STATUS_MOVIE_REVIEW);
            mStatusCnt++;
        }

        return stepState;
    }

    public void setStepInfo(int stepInfo) {
        int scale = 1;
        int idx = 0;

        float sum = getNewSum(stepInfo);
        // When stepInfo is 0, sum is 0 and mul is not finite, but then no weight is assigned, so
        // mul goes unused.
        float mul = mOrgSum / sum;

        if (mLayout != null) {
            int count = mLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mLayout.getChildAt(i);

                boolean isTxtView = false;
                if (view instanceof TextView)
                    isTxtView = true;

                // scale is the bit of the step whose views are being visited; it and idx advance
                // past each non-text separator.
                int enable = (stepInfo & scale);
                if (enable > 0) {
                    if (isTxtView) {
                        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams)view.getLayoutParams();
                        layParams.weight = (mOrgSizes.get(idx) * mul);
                        view.setLayoutParams(layParams);
                    }
                    // A separator stays visible only when stepInfo has a higher bit set; with
                    // stepInfo 5 the review separator shows but the exam-preparation separator is
                    // hidden.
                    view.setVisibility(isTxtView || stepInfo >= (scale * 2) ? View.VISIBLE : View.GONE);
                } else {
                    view.setVisibility(View.GONE);
                }

                if (!isTxtView) {
                    scale = (scale * 2);
                    idx++;
                }
            }
        }
    }

    /**
     * Adds one mOrgSizes entry per set flag, taking entries in list order from the start and
     * stopping when the list runs out; for stepInfo 9 it returns mOrgSizes[0] + mOrgSizes[1].
     */
    private float getNewSum(int stepInfo) {
        float total = 0;
        int idx = 0;

        if ((stepInfo & STATUS_REVIEW) > 0 && mOrgSizes.size() > 0) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_SMART_STUDY) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_EXAM_PREPARING) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_WORD_EXAM) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_SENTENCE_EXAM) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_VANISHING_EXAM) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_DICTATION) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
            idx++;
        }

        if ((stepInfo & STATUS_MOVIE_REVIEW) > 0 && idx < mOrgSizes.size()) {
            total += mOrgSizes.get(idx);
        }

        return total;
    }

    /**
     * Only sets black; labels whose bit is clear keep their current color.
     */
    public void setHighlights(int stepInfo) {
        int scale = 1;

        if (mLayout != null) {
            int count = mLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mLayout.getChildAt(i);
                if (view != null) {
                    boolean isTxtView = false;
                    if (view instanceof TextView)
                        isTxtView = true;

                    int enable = (stepInfo & scale);
                    if (enable > 0 && isTxtView) {
                        ((TextView)view).setTextColor(getResources().getColor(R.color.color_black));
                    }

                    // Here scale advances after each TextView rather than after each separator.
                    if (isTxtView) {
                        scale = (scale * 2);
                    }
                }
            }
        }
    }
}
