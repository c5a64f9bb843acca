/*
 * Scores recognised answers against their sentences using plain strings, with no recognizer
 * involved. scored() normalises the sentence with StringUtil.StringReplace, compares it with a
 * single heard transcript through ParsingUtil.CompareSentence and keeps the best result. level()
 * maps that result's total score onto the 0 - 6 scale with NumberUtil.Half6. The vanishing-answer
 * case passes a scored result on to vipScore.
 */
package com.zalravan.recognition.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.data.SpObj;

import java.util.Collections;

import org.junit.Test;

/**
 * How a recognised answer is scored against its sentence (ParsingUtil with StringUtil and
 * NumberUtil), as the recognizers do it: the best of the transcripts, as a level 0 - 6 of which 3
 * and above is right.
 */
public class ParsingUtilTest {

    private static SentenceObj scored(String sentence, String heard) throws Exception {
        return ParsingUtil.bestScore(ParsingUtil.CompareSentence(StringUtil.StringReplace(sentence),
                Collections.singletonList(new SpObj(heard)), 5));
    }

    private static int level(String sentence, String heard) throws Exception {
        return NumberUtil.Half6(scored(sentence, heard).getTotal_score());
    }

    @Test
    public void theSentenceSaidIsRightWhateverItsCaseAndPunctuation() throws Exception {
        assertEquals(6, level("Do you want an orange?", "do you want an orange"));
        // A right single quotation mark heard in place of the apostrophe still scores the top
        // level.
        assertEquals(6, level("I don't like it.", "I don\u2019t like it"));
        // The reported sentence loses its question mark but keeps its capitals.
        assertEquals("Do you want an orange", scored("Do you want an orange?", "Do you want an orange?").getRec_sentence());
    }

    @Test
    public void numbersSaidAsDigitsCountAsTheirWords() throws Exception {
        assertEquals(6, level("I have three apples.", "I have 3 apples."));
        assertEquals(6, level("She is twenty-four.", "She is 24."));
    }

    @Test
    public void missingOrExtraWordsCostTheirShareOfTheLetters() throws Exception {
        // The sentence has 2+3+4+2+6 = 17 letters, and "orange" covers 6 of them, so the total is
        // 600/17, about 35.3, which gives level 2.
        assertEquals(100 * 6 / 17.0, scored("Do you want an orange?", "orange").getTotal_score(), 0.01);
        assertEquals(2, level("Do you want an orange?", "orange"));
        // "big" found past the first words scores on its own letters, then "apple" on its own
        assertEquals(100 * 8 / 17.0, scored("We can see big apples.", "big apple").getTotal_score(), 0.01);
        // eleven letters heard among 29: the score is cut to 11/29
        assertEquals(100 * 11 / 29.0, scored("I like apples.", "I like apples and bananas very much").getTotal_score(), 0.01);
        assertEquals(0, level("I like apples.", ""));
    }

    @Test
    public void aVanishingAnswerMissingHalfTheVanishedWordsIsWrong() throws Exception {
        String sentence = "I like red apples. They are sweet.";
        String[] vanished = {"like", "red", "apples", "sweet"};
        assertEquals(6, NumberUtil.Half6(ParsingUtil.vipScore(scored(sentence, sentence), vanished).getTotal_score()));
        // Of the four vanished words, this answer keeps "like" and "sweet" but not "red" or
        // "apples". Its plain score reaches level 3 or more, yet vipScore brings the total down to
        // level 0.
        SentenceObj half = scored(sentence, "I like green pears. They taste sweet.");
        assertTrue(NumberUtil.Half6(half.getScore()) >= 3);
        assertEquals(0, NumberUtil.Half6(ParsingUtil.vipScore(half, vanished).getTotal_score()));
    }

    @Test
    public void aSingleWordGoesToTheWordRecognizer() {
        assertTrue(StringUtil.isSingleWord("Really?"));
        assertTrue(StringUtil.isSingleWord("don\u2019t"));
        assertFalse(StringUtil.isSingleWord("I like apples."));
        // Punctuation alone doesn't count as a word, while "Really?" does despite its mark.
        assertFalse(StringUtil.isSingleWord("?"));
    }
}
