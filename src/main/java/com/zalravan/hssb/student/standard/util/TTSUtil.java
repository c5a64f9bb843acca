/*
 * Builds one of five Korean encouragement messages, chosen at random, around a study title drawn
 * in a fixed color.
 */
package com.zalravan.hssb.student.standard.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class TTSUtil {

    public static SpannableStringBuilder getSmartStudyCompleteText(String studyTitle) {
        SpannableStringBuilder styledStudyTitle = new SpannableStringBuilder(studyTitle);
        int color = Color.parseColor("#00b3c0");
        int start = 0;
        int end = studyTitle.length();
        // EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge of the title uncolored, and
        // appending the styled builder carries its span into the message.
        styledStudyTitle.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        // Math.random() is in [0,1), so truncating the product gives 0 to 4, e.g. 0.93 * 5 = 4.65
        // becomes 4, which the default branch handles.
        int messageIdx = (int) (Math.random() * 5);
        switch (messageIdx) {
        case 0:
            messageBuilder.append(styledStudyTitle).append(", 잘 따라오고 있는 거야?\n조금 더 힘내자!");
            break;
        case 1:
            messageBuilder.append("좋아, ").append(styledStudyTitle).append("!\n힘내서 끝까지 해보자!");
            break;
        case 2:
            messageBuilder.append(styledStudyTitle).append(", 잘했어!\n다음 단계로 넘어가볼까?");
            break;
        case 3:
            messageBuilder.append(styledStudyTitle).append(", 잘 하고 있어! 파이팅!");
            break;
        default:
            messageBuilder.append(styledStudyTitle).append(", 오, 잘하는데!\n남은 학습도 기대할게!");
            break;
        }
        return messageBuilder;
    }

}
