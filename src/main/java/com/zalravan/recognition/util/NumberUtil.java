package com.zalravan.recognition.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Number helpers for scoring a spoken answer against its sentence.
 */
public class NumberUtil {

    private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};

    /**
     * A 0 - 100 score as a level of 0 - 6, one level each 16.6 points (VoiceRecognizerConst: a
     * fixed level 6 is the score 6 * 16.6), halves rounded up; 3 and above is a pass.
     */
    public static int Half6(double score) {
        double bounded = Math.max(0, Math.min(100, score));
        // Scores outside 0 - 100 are clipped first, so 120 gives 6. 41 gives 2.46, which is 2, a
        // fail; 42 gives 2.52, which is 3, a pass.
        return (int) Math.round(bounded * 6 / 100.0);
    }

    public static String PointStr2(double value) {
        // Locale.US keeps a dot as the decimal mark whatever the device's language.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Splits a sentence into its words, writing numbers below 10000 out in words, so that "3
     * apples" and "three apples" compare alike.
     */
    public static String[] NumberCheckSpllit(String sentence) {
        List<String> words = new ArrayList<String>();
        for (String word : sentence.trim().split("\\s+")) {
            // An empty or blank sentence splits into a single empty word, which is skipped, so it
            // gives an empty array.
            if (word.length() == 0) {
                continue;
            }
            // Only 1 to 4 digits are written out; "12345" or "3.5" stay as they are. "007" parses
            // to 7 and gives "seven".
            if (word.matches("[0-9]{1,4}")) {
                for (String part : toWords(Integer.parseInt(word)).split(" ")) {
                    words.add(part);
                }
            } else {
                words.add(word);
            }
        }
        return words.toArray(new String[0]);
    }

    private static String toWords(int n) {
        if (n < 20) {
            return ONES[n];
        }
        if (n < 100) {
            return TENS[n / 10] + (n % 10 != 0 ? " " + ONES[n % 10] : "");
        }
        if (n < 1000) {
            return ONES[n / 100] + " hundred" + (n % 100 != 0 ? " " + toWords(n % 100) : "");
        }
        // 9999 gives "nine thousand nine hundred ninety nine", and each of those words becomes its
        // own entry.
        return toWords(n / 1000) + " thousand" + (n % 1000 != 0 ? " " + toWords(n % 1000) : "");
    }
}
