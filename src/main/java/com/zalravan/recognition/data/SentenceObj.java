/*
 * Holds one recognized transcript scored against a reference sentence: both sentences, their
 * lowercased space-split word arrays, the per-word ScoreObj list and the scores derived from them.
 * CompareSentence creates it with the two-string constructor and adds word results through addList
 * and addWhere_arr_native. It then stores the unpenalized sum in temp_score, the penalized sum in
 * score and the rank-scaled value in total_score. bestScore ranks by total_score, and vipScore
 * reads the recognized word array and may overwrite total_score. The JSON constructor fills only
 * transcript and confidence, as SpObj does.
 */
package com.zalravan.recognition.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SentenceObj {

    /**
     * Set only by the JSON constructor or setTranscript; the two-string constructor leaves it
     * null.
     */
    private String transcript = null;
    private double confidence = 0.0;
    /**
     * Stays null until addList or setListScore is called, so an object with no recognized words
     * returns null from getListScore.
     */
    private List<ScoreObj> listScore = null;

    // ScoreObj 정리
    private String description = "";
    /**
     * Score after the extra-length penalty but before rank scaling.
     */
    private double score = 0.0;

    private String native_sentence = "";
    private String rec_sentence = "";

    /**
     * Both keep this default text unless CompareSentence applies its extra-length penalty, which
     * replaces them with the explanation and the arithmetic.
     */
    private String minus_script = "없음";
    private String minus_calc = "없음";

    /**
     * Sum of the weighted word scores before any penalty.
     */
    private double temp_score = 0.0;
    /**
     * Final value that bestScore ranks by; it may be scaled down by rank, and vipScore may
     * overwrite it with 2.
     */
    private double total_score = 0.0;

    /**
     * 1-based position of the alternative, set only when a non-zero rank step is given;
     * rank_persent is the percentage of the score kept at that position.
     */
    private int rank = 0;
    private int rank_persent = 0;

    // 원문에서 몇번재 인덱스로 매칭 되었는지
    Map<Integer, Integer> where_arr_native = new HashMap<Integer, Integer>();

    // splite
    private String[] native_sentence_array;
    /**
     * Both arrays are set only by the two-string constructor and are null otherwise; the sentence
     * setters do not rebuild them.
     */
    private String[] rec_sentence_array;


    public SentenceObj(){

    }
    public SentenceObj(String native_sentence, String rec_sentence){
        this.native_sentence = native_sentence;
        this.rec_sentence = rec_sentence;
        // Splitting on a single space turns repeated spaces into empty words, e.g. "a  b" gives a,
        // an empty string, then b.
        native_sentence_array = native_sentence.toLowerCase().split(" ");
        rec_sentence_array = rec_sentence.toLowerCase().split(" ");
    }

    public SentenceObj(JSONObject _obj) throws JSONException {
        this.transcript = _obj.getString("transcript");
        // An object with only one key is taken to have no confidence, leaving 0.0. With more keys,
        // confidence must be present or JSONException is thrown.
        if(_obj.length() != 1) this.confidence = _obj.getDouble("confidence");
    }

    public String[] getNative_sentence_array() {
        return native_sentence_array;
    }

    public String[] getRec_sentence_array() {
        return rec_sentence_array;
    }

    /**
     * @return the where_arr_native
     */
    public Map<Integer, Integer> getWhere_arr_native() {
        return where_arr_native;
    }

    /**
     * @param where_arr_native the where_arr_native to set
     */
    public void addWhere_arr_native(Integer index, Integer where_arr_native) {
        // Keyed by reference word index, so matching the same reference word again replaces the
        // recognized index stored earlier.
        this.where_arr_native.put(index, where_arr_native);
    }

    /**
     * @return the rank_persent
     */
    public int getRank_persent() {
        return rank_persent;
    }

    /**
     * @param rank_persent the rank_persent to set
     */
    public void setRank_persent(int rank_persent) {
        this.rank_persent = rank_persent;
    }

    /**
     * @return the rank
     */
    public int getRank() {
        return rank;
    }

    /**
     * @param rank the rank to set
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * @return the total_score
     */
    public double getTotal_score() {
        return total_score;
    }

    /**
     * @param total_score the total_score to set
     */
    public void setTotal_score(double total_score) {
        this.total_score = total_score;
    }

    /**
     * @return the minus_calc
     */
    public String getMinus_calc() {
        return minus_calc;
    }

    /**
     * @param minus_calc the minus_calc to set
     */
    public void setMinus_calc(String minus_calc) {
        this.minus_calc = minus_calc;
    }

    /**
     * @return the temp_score
     */
    public double getTemp_score() {
        return temp_score;
    }

    /**
     * @param temp_score the temp_score to set
     */
    public void setTemp_score(double temp_score) {
        this.temp_score = temp_score;
    }

    /**
     * @return the minus_script
     */
    public String getMinus_script() {
        return minus_script;
    }

    /**
     * @param minus_script the minus_script to set
     */
    public void setMinus_script(String minus_script) {
        this.minus_script = minus_script;
    }

    public void setListScore(List<ScoreObj> listScore) {
        this.listScore = listScore;
    }

    /**
     * @return the native_sentence
     */
    public String getNative_sentence() {
        return native_sentence;
    }

    /**
     * @param native_sentence the native_sentence to set
     */
    public void setNative_sentence(String native_sentence) {
        this.native_sentence = native_sentence;
    }

    /**
     * @return the rec_sentence
     */
    public String getRec_sentence() {
        return rec_sentence;
    }

    /**
     * @param rec_sentence the rec_sentence to set
     */
    public void setRec_sentence(String rec_sentence) {
        this.rec_sentence = rec_sentence;
    }


    public String getTranscript() {
        return transcript;
    }
    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }
    public double getConfidence() {
        return confidence;
    }
    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
    public List<ScoreObj> getListScore() {
        return listScore;
    }
    public void addList(ScoreObj _score) {
        // Creates the list on the first add.
        if(listScore == null) this.listScore = new ArrayList<ScoreObj>();
        this.listScore.add(_score);
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public double getScore() {
        return score;
    }
    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SentenceObj [native_sentence=" + native_sentence + ", rec_sentence=" + rec_sentence
                + ", total_score=" + total_score + "]");
        return sb.toString();
    }
}
