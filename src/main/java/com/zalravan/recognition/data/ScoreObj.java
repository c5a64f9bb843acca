/*
 * Holds the result of comparing one reference word with one recognized word. It keeps the two
 * words, a 0 to 100 similarity in persent and a trace in description, all filled by CompareWord.
 * When CompareSentence accepts the pair, it also sets the word's weight in point, its weighted
 * contribution in totalscore and its reference index in where_native. A missed pair instead gets
 * zeroed scores. The no-argument constructor leaves both words null.
 */
package com.zalravan.recognition.data;

public class ScoreObj {
    private String description = "";
    /**
     * Similarity from 0 to 100: CompareWord gives 100 or 0 when either word is one character long,
     * and otherwise matched characters divided by the longer word's length, times 100.
     */
    private double persent =0.0;
    private String str_native;
    private String str_rec;
    /**
     * Reference word length as a percentage of the reference sentence's non-space characters, e.g.
     * 4 of 7 gives about 57.1; set to 0 for a miss.
     */
    private double point = 0.0;
    /**
     * persent scaled by that share, so a 100 percent match on a 4-of-7 word adds about 57.1 to the
     * sentence score.
     */
    private double totalscore = 0.0;
    /**
     * Index into the reference word array; it stays 0 for misses, so 0 alone does not prove a
     * match at the first word.
     */
    private int where_native = 0;

    public ScoreObj(){}
    public ScoreObj(String str_native, String str_rec){
        this.str_native = str_native;
        this.str_rec = str_rec;
    }

    public int getWhere_native() {
        return where_native;
    }

    public void setWhere_native(int where_native) {
        this.where_native = where_native;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public double getPersent() {
        return persent;
    }
    public void setPersent(double persent) {
        this.persent = persent;
    }
    public String getStr_native() {
        return str_native;
    }
    public void setStr_native(String str_native) {
        this.str_native = str_native;
    }
    public String getStr_rec() {
        return str_rec;
    }
    public void setStr_rec(String str_rec) {
        this.str_rec = str_rec;
    }

    public double getPoint() {
        return point;
    }

    public void setPoint(double point) {
        this.point = point;
    }

    public double getTotalscore() {
        return totalscore;
    }

    public void setTotalscore(double totalscore) {
        this.totalscore = totalscore;
    }

    @Override
    public String toString() {
        return "ScoreObj [description=" + description + ", persent=" + persent + ", str_native=" + str_native
                + ", str_rec=" + str_rec + ", " + " point=" + point + ", totalscore=" + totalscore + ", where_native="
                + where_native + "]";
    }
}
