package com.zalravan.recognition.util;

/**
 * Text helpers for scoring a spoken answer against its sentence.
 */
public class StringUtil {

    /**
     * Keeps the words of a sentence: punctuation other than apostrophes becomes a space, and the
     * spaces are folded into one, so "Hello, world!" gives "Hello world".
     */
    public static String StringReplace(String text) {
        if (text == null) {
            return "";
        }
        // The curly apostrophe becomes a plain one first, so "don’t" keeps it and matches "don't".
        return text.replace('\u2019', '\'')
                .replaceAll("[^\\p{L}\\p{N}' ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /** True when the sentence is one word. */
    public static boolean isSingleWord(String sentence) {
        String words = StringReplace(sentence);
        // An empty sentence, or one of punctuation alone, is not a single word.
        return words.length() > 0 && !words.contains(" ");
    }

    public static String arrayJoin(String separator, String[] words) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }
}
