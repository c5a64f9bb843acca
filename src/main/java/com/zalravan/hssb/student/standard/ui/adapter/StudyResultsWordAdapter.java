/*
 * Shows word study results in a RecyclerView. Each WordQuestion is paired with the WordResult at
 * the same index to show the question text and its number on a correct or incorrect icon. The list
 * is padded to at least eight rows, with blank rows past the last question. A start divider is
 * shown on every odd position, whether the row is real or blank.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

public class StudyResultsWordAdapter extends RecyclerView.Adapter<StudyResultsWordAdapter.ViewHolder>  {

    private Context mContext;
    private ArrayList<StudyData.WordQuestion> wordQuestionList;
    private ArrayList<StudyData.WordResult> wordResultList;

    public StudyResultsWordAdapter(ArrayList<StudyData.WordQuestion> wordList, ArrayList<StudyData.WordResult> resultList, Context context) {
        wordQuestionList = wordList;
        wordResultList = resultList;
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
        String resultText="";
        String resultNumber="";
        Drawable resultIcon;
        int dividerVisibility;

        // Filler row: empty strings and a null background clear whatever a recycled holder showed
        // before.
        if(position >= wordQuestionList.size()) {
            dividerVisibility = ((position % 2) == 0 ? View.GONE : View.VISIBLE);
            resultIcon = null;

            resultText = "";
            resultNumber = "";
        } else {
            StudyData.WordQuestion wordQuestion = wordQuestionList.get(position);
            // Assumes wordResultList has an entry for every question index, since results are
            // paired by position and not looked up by question.
            StudyData.WordResult wordResult = wordResultList.get(position);

            resultText = wordQuestion.mQuestion;
            resultNumber = String.valueOf(wordQuestion.mQuestionOrder);

            boolean isCorrect = wordResult.mIsCorrect;

            if(isCorrect) {
                resultIcon = ContextCompat.getDrawable(mContext, R.drawable.img_result_correct);
            } else {
                resultIcon = ContextCompat.getDrawable(mContext, R.drawable.img_result_incorrect);
            }

            // Positions 0, 2 and 4 hide the divider and 1, 3 and 5 show it, the same rule as for
            // filler rows.
            dividerVisibility = ((position % 2) == 0 ? View.GONE : View.VISIBLE);
        }

        holder.itemStartDivider.setVisibility(dividerVisibility);
        holder.itemText.setText(resultText);
        holder.numberText.setText(resultNumber);
        holder.numberText.setBackground(resultIcon);

        // The font is loaded from assets again on every bind.
        Typeface customFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/nanumsquareroundeb.ttf");
        holder.numberText.setTypeface(customFont);
        holder.itemText.setTypeface(customFont);
    }

    @Override
    public int getItemCount() {
        // always show at least 8 rows
        if(wordQuestionList.size() < 8) {
            return 8;
        } else {
            return wordQuestionList.size();
        }
    }

    /**
     * Holds the number, text and divider views that onBindViewHolder sets directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        TextView itemText;
        View itemStartDivider;

        public ViewHolder(View view) {
            super(view);

            numberText = (TextView) view.findViewById(R.id.item_number);
            itemText = (TextView) view.findViewById(R.id.item_text);
            itemStartDivider = view.findViewById(R.id.item_start_divider);
        }
    }
}
