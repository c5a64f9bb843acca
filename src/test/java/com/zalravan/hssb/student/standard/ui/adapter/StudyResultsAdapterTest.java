/*
 * Binds the two result adapters to a FrameLayout parent one position at a time and turns what they
 * show into strings that are easy to compare. For sentences, missed() lists each
 * ForegroundColorSpan in the answer text with its colour name. The test uses a score of 2, which
 * gives red marks, and a score of 4, which gives gray. For words, each cell is flattened to its
 * divider, number, word and badge, and badge() tells the correct image from any other.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rows of the results: which words of a sentence were missed, the badges, the word grid. */
@RunWith(RobolectricTestRunner.class)
public class StudyResultsAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sentenceRowMarksTheMissedWordsRedOrGrayByItsScore() {
        ArrayList<StudyData.SentenceResult> results = new ArrayList<StudyData.SentenceResult>();
        // Trace of the first sentence. The correct words are matched in order against "you want
        // orange". "Do" misses, "you" and "want" match, "an" misses, and "orange?" misses because
        // its question mark stays on it.
        results.add(sentence(1, 2, "Do you want an orange?", "you want orange"));
        results.add(sentence(2, 4, "I like apples.", "I LIKE"));
        StudyResultsSentenceAdapter adapter = new StudyResultsSentenceAdapter(results, context);

        StudyResultsSentenceAdapter.ViewHolder wrong = bind(adapter, 0);
        // matched in order, case aside; a missed word's colour runs to the next word
        assertEquals("[Do ]red [an ]red [orange?]red", missed(wrong.itemText.getText()));
        // The number shown is the question order, and the first row hides its start divider.
        assertEquals("1", wrong.numberText.getText().toString());
        assertEquals(View.GONE, wrong.itemStartDivider.getVisibility());

        StudyResultsSentenceAdapter.ViewHolder right = bind(adapter, 1);
        // At a score of 4 the missed word is still marked, but in gray.
        assertEquals("[apples.]gray", missed(right.itemText.getText()));
    }

    @Test
    public void wordGridShowsAtLeastEightCellsTheRightOnesBadged() {
        ArrayList<StudyData.WordQuestion> words = new ArrayList<StudyData.WordQuestion>();
        ArrayList<StudyData.WordResult> results = new ArrayList<StudyData.WordResult>();
        for (String word : new String[] {"apple", "orange", "Really?"}) {
            StudyData.WordQuestion question = new StudyData.WordQuestion();
            question.mQuestion = word;
            question.mQuestionOrder = words.size() + 1;
            words.add(question);
            StudyData.WordResult result = new StudyData.WordResult();
            result.mIsCorrect = !word.equals("orange");
            results.add(result);
        }
        StudyResultsWordAdapter adapter = new StudyResultsWordAdapter(words, results, context);
        // Three words still give eight cells, and the five cells after the words are blank
        // padding.
        assertEquals(8, adapter.getItemCount());

        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created for each position so that no state carries over from the
            // cell before.
            StudyResultsWordAdapter.ViewHolder cell = adapter.onCreateViewHolder(new FrameLayout(context), 0);
            adapter.onBindViewHolder(cell, i);
            // Each cell becomes a "|" when its divider shows, then its number and word, then a
            // badge only when the number has a background.
            cells.append(cell.itemStartDivider.getVisibility() == View.VISIBLE ? "|" : "")
                    .append(cell.numberText.getText()).append(cell.itemText.getText())
                    .append(cell.numberText.getBackground() == null ? "" : badge(cell.numberText.getBackground())).append(' ');
        }
        // two columns: the divider opens the right one
        assertEquals("1apple(o) |2orange(x) 3Really?(o) |  |  | ", cells.toString());
    }

    private StudyResultsSentenceAdapter.ViewHolder bind(StudyResultsSentenceAdapter adapter, int position) {
        StudyResultsSentenceAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static StudyData.SentenceResult sentence(int order, int score, String correct, String said) {
        StudyData.SentenceResult result = new StudyData.SentenceResult();
        result.mQuestionOrder = order;
        result.mIsCorrect = score;
        result.mCorrectAnswer = correct;
        result.mCustomerAnswer = said;
        return result;
    }

    /**
     * Colours other than the two result colours are printed as their int value, so an unexpected
     * colour shows up in the failure message.
     */
    private String missed(CharSequence text) {
        StringBuilder out = new StringBuilder();
        Spanned spanned = (Spanned) text;
        for (ForegroundColorSpan span : spanned.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            int colour = span.getForegroundColor();
            out.append(out.length() > 0 ? " " : "").append('[')
                    .append(text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span))).append(']')
                    .append(colour == ContextCompat.getColor(context, R.color.color_study_result_text_red) ? "red"
                            : colour == ContextCompat.getColor(context, R.color.color_study_result_text_gray) ? "gray" : colour);
        }
        return out.toString();
    }

    /**
     * Drawables are compared through Robolectric's record of the resource they were created from.
     * Any background other than the correct image counts as (x).
     */
    private String badge(android.graphics.drawable.Drawable background) {
        android.graphics.drawable.Drawable correct = ContextCompat.getDrawable(context, R.drawable.img_result_correct);
        return org.robolectric.Shadows.shadowOf(background).getCreatedFromResId()
                == org.robolectric.Shadows.shadowOf(correct).getCreatedFromResId() ? "(o)" : "(x)";
    }
}
