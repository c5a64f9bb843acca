/*
 * Splits a tagged sentence into ordered text pieces and groups the indexes of tagged words by a
 * numeric level. The constructor parses first, adds empty lists for any missing level from 1 to 3,
 * and only then builds mVanishingWordList, which reads those levels. A tag reads "<uN>word</u>".
 * Levels other than 1 to 3 are stored but never read into the word list.
 */
package com.zalravan.hssb.student.standard.vanishing.data;

import com.zalravan.hssb.student.standard.data.StudyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VanishingWord {

    /**
     * Computed once in the constructor; later changes to mapList do not update it.
     */
    public String[] mVanishingWordList;
    private StudyData.VanishingQuestion question;
    private ArrayList<String> strList;
    /**
     * Maps a level to the strList indexes of its tagged words, e.g. "<u1>cat</u>" stores the index
     * of "cat" under key 1.
     */
    private Map<Integer, ArrayList<Integer>> mapList;

    public VanishingWord(StudyData.VanishingQuestion question) {
        this.question = question;
        strList = new ArrayList<String>();
        mapList = new HashMap<Integer, ArrayList<Integer>>();
        parsingData(question.mSentence);
        // A level with no "<u" tag gets an empty list, so every step can read levels 1 to 3.
        for (int i = 1; i <= 3; i++) {
            if (!mapList.containsKey(i)) {
                mapList.put(i, new ArrayList<Integer>());
            }
        }
        mVanishingWordList = getVanishingWordList();
    }

    public StudyData.VanishingQuestion getVanishingQuestion() {
        return question;
    }

    public String getAudioPath() {
        return question.mSoundFile;
    }

    public String getRecodePath() {
        return question.mRecordFile;
    }

    public String getTextSentence() {
        return question.mTextSentence;
    }

    public ArrayList<String> getStrList() {
        return strList;
    }

    public Map<Integer, ArrayList<Integer>> getMapList() {
        return mapList;
    }

    public int getTotalLength() {
        return question.mTextSentence.length();
    }

    /**
     * Reads levels 1 to 3 in that order, so the words of level 1 come first. A level with no "<u"
     * tag has an empty list.
     */
    public String[] getVanishingWordList() {
        String[] wordList = new String[getVanishingWordCnt()];

        int idx = 0;
        ArrayList<Integer> list;
        for (int i = 1; i <= 3; i++) {
            list = mapList.get(i);
            for (int j = 0; j < list.size(); j++) {
                wordList[idx] = strList.get(list.get(j));
                idx++;
            }
        }
        return wordList;
    }

    /**
     * Counts the same entries that getVanishingWordList reads, so the array it sizes is filled
     * exactly.
     */
    public int getVanishingWordCnt() {
        int cnt = 0;

        ArrayList<Integer> list;
        for (int i = 1; i <= 3; i++) {
            list = mapList.get(i);
            for (int j = 0; j < list.size(); j++) {
                cnt++;
            }
        }
        return cnt;
    }

    private void parsingData(String data) {
        // For "I <u1>am</u> here" this gives "I ", which has no '>' and is plain text, and
        // "1>am</u> here".
        String[] arr = data.split("<u");

        for (int i = 0; i < arr.length; i++) {
            String s = arr[i];
            int nIdx = s.indexOf(">");

            if (nIdx == -1) {
                addTextDevider(s);
            } else {
                String keyStr = s.substring(0, nIdx);
                // Throws NumberFormatException if the text before '>' is not an integer.
                int key = Integer.parseInt(keyStr);

                String arrStr = s.substring(nIdx + 1);
                // For "1>am</u> here" this gives "am" and "> here". "am" has no '>', so it is the
                // tagged word; "> here" holds plain text after its '>'.
                String[] textArr = arrStr.split("</u");

                for (int j = 0; j < textArr.length; j++) {
                    String str = textArr[j];
                    int tIdx = str.indexOf(">");

                    if (tIdx == -1) {
                        if (mapList.containsKey(key)) {
                            // The index is read before the add below, so it points at this word.
                            mapList.get(key).add(strList.size());
                        } else {
                            ArrayList<Integer> list = new ArrayList<Integer>();
                            list.add(strList.size());
                            mapList.put(key, list);
                        }
                        strList.add(str);
                    } else {
                        String totalStr = str.substring(tIdx + 1);
                        addTextDevider(totalStr);
                    }
                }
            }
        }
    }

    /**
     * Splits on single spaces. r sums the piece lengths without the spaces, so if the text holds
     * any space, every piece gets a trailing space. "I " (total 2, r 1) adds "I ", while "ab"
     * (total 2, r 2) stays "ab".
     */
    private void addTextDevider(String str) {
        int total = str.length();
        String[] textArr = str.split(" ");
        int r = 0;
        for (int j = 0; j < textArr.length; j++) {
            String textStr = textArr[j];
            r += textStr.length();
            if (r < total) {
                textStr = textStr + " ";
            }
            strList.add(textStr);
        }

        // r is 0 only for empty or all-space text, and a lone " " is then added. For example, "
        // " splits into no pieces and adds just " ".
        if (r == 0) {
            strList.add(" ");
        }
    }

}
