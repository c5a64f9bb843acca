/*
 * Shows per-sentence study results in a RecyclerView. Each row has the question number on a
 * correct or incorrect icon, plus the correct answer text with the words the user's answer lacks
 * colored. onBindViewHolder hands each SentenceResult to the ViewHolder's bind, which sets the
 * icon and the text through setResultText. After layout, bind shrinks the text by 2 sp when it
 * wraps to more than one line. Rows are inflated from word_list_item, and the start divider is
 * always hidden.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import java.util.ArrayList;

public class StudyResultsSentenceAdapter extends RecyclerView.Adapter<StudyResultsSentenceAdapter.ViewHolder>  {

    private Context mContext;
    private ArrayList<StudyData.SentenceResult> sentenceResultList;

    public StudyResultsSentenceAdapter(ArrayList<StudyData.SentenceResult> sentenceList, Context context) {
        sentenceResultList = sentenceList;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.word_list_item, parent, false);

        CommonUtil.setSizeLayout (mContext, itemView);

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StudyData.SentenceResult sentResult = sentenceResultList.get(position);

        holder.bind(mContext, sentResult);
    }

    @Override
    public int getItemCount() {
        return sentenceResultList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        TextView itemText;
        View itemStartDivider;

        public ViewHolder(View view)  {
            super(view);

            numberText = (TextView) view.findViewById(R.id.item_number);
            itemText = (TextView) view.findViewById(R.id.item_text);
            itemStartDivider = view.findViewById(R.id.item_start_divider);

        }
        public void bind(Context context, StudyData.SentenceResult result ) {
            String number = String.valueOf(result.mQuestionOrder);
            Drawable resultIcon;

            // A mIsCorrect of 3 or more selects the correct icon; the same threshold picks gray
            // over red in setResultText.
            if(result.mIsCorrect >= 3) {
                resultIcon = ContextCompat.getDrawable(context, R.drawable.img_result_correct);
            } else {
                resultIcon = ContextCompat.getDrawable(context, R.drawable.img_result_incorrect);
            }

            itemStartDivider.setVisibility(View.GONE);
            setResultText(context, result);
            numberText.setText(number);
            numberText.setBackground(resultIcon);

            // A one-element array lets the Runnable below change the size, since captured locals
            // must be effectively final.
            final float[] defaultTextSizeSp = {14};
            final boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

            // Posted so it runs after itemText has been laid out with the new text, when
            // getLineCount reflects wrapping. On a large screen a two-line answer gets 23 sp, and
            // on a phone a one-line answer gets 14 sp.
            itemText.post(new Runnable() {
                @Override
                public void run() {
                    if(isTablet) {
                        defaultTextSizeSp[0] = 25;
                    }
                    if (itemText.getLineCount() > 1) {
                        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultTextSizeSp[0] - 2);
                    } else {
                        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultTextSizeSp[0]);
                    }
                }
            });

            // The font is loaded from assets again on every bind.
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/nanumsquareroundeb.ttf");
            numberText.setTypeface(customFont);
            itemText.setTypeface(customFont);

        }

        private void setResultText(Context context, StudyData.SentenceResult result) {
            String correctAnswerText = result.mCorrectAnswer;
            String customerAnswerText = result.mCustomerAnswer;
            int isCorrect = result.mIsCorrect;

            final String answerTextSplitPatternString = "\\s+";

            // Both answers are split on runs of whitespace, so words are compared without regard
            // to spacing.
            String[] correctAnswerTexts = correctAnswerText.split(answerTextSplitPatternString);
            String[] customerAnswerTexts = customerAnswerText.split(answerTextSplitPatternString);

            int[] correctAnswerStartIndexes = new int[correctAnswerTexts.length];

            // Finds where each word starts in the original string, searching after the end of the
            // previous word so that a repeated word maps to its own occurrence; for "to go to" the
            // starts are 0, 3 and 6.
            int startIndex = 0;
            for (int i=0; i<correctAnswerTexts.length; i++) {
                startIndex = correctAnswerText.indexOf(correctAnswerTexts[i], startIndex);
                correctAnswerStartIndexes[i] = startIndex;
                startIndex = startIndex + correctAnswerTexts[i].length();
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(correctAnswerText);

            int customerAnswerSearchStartIndex = 0;
            for (int i = 0; i < correctAnswerTexts.length; i++) {
                String correctWord = correctAnswerTexts[i];
                boolean matchFound = false;
                for (int j = customerAnswerSearchStartIndex; j < customerAnswerTexts.length; j++) {
                    String customerWord = customerAnswerTexts[j];
                    if (correctWord.compareToIgnoreCase(customerWord) == 0) {
                        matchFound = true;
                        customerAnswerSearchStartIndex = j + 1;
                        break;
                    }
                }

                if (matchFound == false) {
                    // Change the styling for incorrect words
                    int spanStartIndex = correctAnswerStartIndexes[i];

                    // The span runs to the next word's start, so it also covers the whitespace
                    // after the word, and the last word's span runs to the end of the text. In the
                    // example above, like is colored from 2 to 7, including its trailing space.
                    int spanEndIndex;
                    if (i + 1 >= correctAnswerTexts.length) {
                        spanEndIndex = correctAnswerText.length();
                    } else {
                        spanEndIndex = correctAnswerStartIndexes[i+1];;
                    }
                    if (isCorrect >= 3) {
                        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_study_result_text_gray)), spanStartIndex, spanEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_study_result_text_red)), spanStartIndex, spanEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            itemText.setText(builder);
        }
    }
}
