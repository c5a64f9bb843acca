/*
 * Turns speech-recognition responses into SpObj lists and scores how closely each recognized
 * transcript matches a reference sentence. The parsing methods each read one response format and,
 * on a JSONException, print the stack trace and return an empty, partial or zero result instead of
 * throwing. CompareSentence walks the recognized words in order against the reference words and
 * calls CompareWord for a character-pair similarity on each pair. It builds one SentenceObj per
 * alternative, with weighted, penalized and rank-scaled scores. bestScore then picks the highest
 * total_score, and vipScore can force a low total when too few keywords appear.
 */
package com.zalravan.recognition.util;

import com.zalravan.recognition.data.ScoreObj;
import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.data.SpObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParsingUtil {
    private static String TAG = ParsingUtil.class.getSimpleName();
    private static final String STR_RESULT = "result";
    private static final String STR_ALTERNATIVE = "alternative";

    /**
     * Reads only the first entry of the result array and turns each of its alternatives into an
     * SpObj, in order. If a later alternative fails to parse, the earlier ones are still returned.
     * A null input throws NullPointerException, because equals is called on it.
     */
    public static List<SpObj> JsonParsing(String strResult){
        List<SpObj> listSp = new ArrayList<SpObj>();
        if(!strResult.equals("")){
            try {
                JSONObject json = new JSONObject( strResult );
                JSONArray results = json.getJSONArray( STR_RESULT );
                JSONObject obj = results.getJSONObject( 0 );
                JSONArray alternativeArray = obj.getJSONArray( STR_ALTERNATIVE );
                for(int i=0; i<alternativeArray.length(); i++){
                    SpObj speechObj = new SpObj(alternativeArray.getJSONObject(i));
                    listSp.add(speechObj);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return listSp;
    }
    public static List<SpObj> JsonParsingWhisper(String strResult){
        List<SpObj> listSp = new ArrayList<SpObj>();
        if(!strResult.equals("")){
            try {
                JSONObject json = new JSONObject( strResult );

                // A missing language or text key throws JSONException and leaves the list empty.
                String language = json.getString("language");
                String displayText = json.getString("text");

                String checkText = "";

                // A non-English result still yields one SpObj, with an empty transcript, so a
                // successful parse always returns exactly one entry.
                if (language.equals("english")) {
                    checkText = displayText;
                }

                SpObj speechObj = new SpObj(checkText);
                listSp.add(speechObj);
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return listSp;
    }

    public static List<SpObj> JsonParsingWitAI(String strResult){
        List<SpObj> listSp = new ArrayList<SpObj>();
        if(!strResult.equals("")){
            try {
                // The body may hold several JSON chunks separated by CRLF, and only the last one
                // is parsed. For example "{a}\r\n{b}\r\n" splits into two items and {b} is used,
                // because split drops trailing empty strings. Input made only of separators splits
                // into an empty array, which the length check covers.
                String[] items = strResult.split("\r\n");

                if (items.length > 0) {
                    JSONObject json = new JSONObject( items[items.length - 1] );
                    String displayText = json.getString("text");
                    SpObj speechObj = new SpObj(displayText);

                    // Confidence is optional and stays 0.0 when speech or its confidence field is
                    // absent.
                    if (json.has("speech")) {
                        JSONObject speech = json.getJSONObject("speech");

                        if (speech.has("confidence")) {
                            double confidence = speech.getDouble("confidence");
                            speechObj.setConfidence(confidence);
                        }
                    }

                    listSp.add(speechObj);
                }
            }
            catch (Exception ex){
                // Every exception is caught here, so a malformed last chunk just gives an empty
                // list.
                ex.printStackTrace();
            }
        }
        return listSp;
    }

    public static List<SpObj> JsonParsingAzure(String strResult){
        List<SpObj> listSp = new ArrayList<SpObj>();
        if(!strResult.equals("")){
            try {
                JSONObject json = new JSONObject( strResult );
                // Only the top-level DisplayText is read, and a response without it gives an empty
                // list; getAzureRestResult also falls back to NBest.
                String displayText = json.getString("DisplayText");
                SpObj speechObj = new SpObj(displayText);
                listSp.add(speechObj);
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return listSp;
    }

    /**
     * Wraps text that is already extracted, not JSON, as one SpObj with confidence 0.0.
     */
    public static List<SpObj> getAzureResult(String azureResult){
        List<SpObj> listSp = new ArrayList<SpObj>();
        if(!azureResult.equals("")){
            try {
                SpObj speechObj = new SpObj(azureResult);
                listSp.add(speechObj);
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return listSp;
    }

    /**
     * Prefers the top-level DisplayText and falls back to the Display of the first NBest entry. It
     * returns an empty string when neither exists or the JSON cannot be parsed.
     */
    public static String getAzureRestResult(String jsonData){
        try {
            JSONObject json = new JSONObject( jsonData );
            if (json.has("DisplayText")) {
                String displayText = json.getString("DisplayText");
                return displayText;
            }
            else {
                if (json.has("NBest")) {
                    JSONArray array = json.getJSONArray("NBest");
                    if (array.length() > 0) {
                        JSONObject result = array.getJSONObject(0);
                        if (result.has("Display")) {
                            String displayText = result.getString("Display");
                            return displayText;
                        }
                    }
                }
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the AccuracyScore of the first NBest entry as a float. It returns 0 when NBest, its
     * first entry or the field is missing, or when the JSON cannot be parsed.
     */
    public static float getAzureAccuracyScore(String jsonData){
        float score = 0;
        try {
            JSONObject json = new JSONObject( jsonData );
            if (json.has("NBest")) {
                JSONArray array = json.getJSONArray("NBest");
                if (array.length() > 0) {
                    JSONObject result = array.getJSONObject(0);
                    if (result.has("AccuracyScore")) {
                        String accuracyScore = result.getString("AccuracyScore");
                        if (accuracyScore != null) {
                            score = Float.parseFloat(accuracyScore);
                        }
                    }
                }
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
        return score;
    }

    /**
     * Scores how much of the reference word the recognized word reproduces. It counts characters
     * covered by two-character pairs of the recognized word that are found, in order, in the
     * reference word, then divides by the longer length. For example, reference "cat" against
     * "cut": neither "cu" nor "ut" is found, but the first letters match (count 1) and the last
     * letters match (count 2), giving 2/3 = 66.7. The description collects a trace of every step.
     */
    public static ScoreObj CompareWord(String str_native, String str_rec){

        String useStr_Native = str_native.toLowerCase();
        String useStr_Rec = str_rec.toLowerCase();
        ScoreObj sobj = new ScoreObj(useStr_Native, useStr_Rec);
        int native_length = useStr_Native.length();
        int rec_length = useStr_Rec.length();
        List<Integer> indexArry = new ArrayList<>();
        Boolean flag = false;

        String msg = "\n"+useStr_Rec+"=?"+useStr_Native+"\n";
        // A one-character word cannot form a pair, so it scores all or nothing on exact equality,
        // e.g. "a" against "an" gives 0.
        if(native_length==1 || rec_length==1 ){
            if(useStr_Rec.equals(useStr_Native)){
                sobj.setPersent(100);
            } else {
                sobj.setPersent(0);
            }
            sobj.setDescription(msg);
            return sobj;
        } else {
            // native text left after the last matched character pair
            String remainStr = useStr_Native;
            int searchPos = 0;
            double score = 0;
            int cnt = 0;
            // Step i looks at the pair starting at i. A fully matched word of length n therefore
            // counts n-1 pairs plus the final character: "cat" against "cat" finds "ca" and "at",
            // then adds the last 't', giving 3/3 = 100.
            for(int i=0; i<rec_length; i++){
                if(i != (rec_length-1)){
                    String findStr = useStr_Rec.substring((i), (i+2));
                    msg += "\n"+findStr +"-->"+remainStr;
                    // Cutting remainStr just after the first character of the match keeps its
                    // second character, so the next overlapping pair can still be found there. It
                    // also stops any later pair from matching earlier reference text, which keeps
                    // the order.
                    if(remainStr.contains(findStr)){
                        cnt++;
                        searchPos += (remainStr.indexOf(findStr)+1);
                        indexArry.add(searchPos);
                        remainStr = remainStr.substring(remainStr.indexOf(findStr)+1);
                        flag=true;
                    } else if(flag){
                        // A miss right after a hit still counts one, for the second character of
                        // the previously matched pair.
                        cnt++;
                        indexArry.add(searchPos+1);
                        flag =false;
                    } else if(i==0 && useStr_Native.charAt(0)==useStr_Rec.charAt(0)){
                        // Only the very first pair can count a lone first-letter match, which
                        // credits a correct start even when the pair differs.
                        cnt++;
                        indexArry.add(1);
                    }
                } else {
                    // The last character is handled here and the loop always ends. It counts if
                    // the previous pair matched or, failing that, if it equals the reference
                    // word's last character.
                    String firstStr = useStr_Rec.charAt(i)+"";
                    String lastString = useStr_Native.charAt(native_length-1)+"";
                    msg += "\n" + firstStr +"-->"+lastString;
                    if(flag){
                        cnt++;
                        indexArry.add(searchPos+1);
                    } else if(remainStr.length()!=0 && useStr_Native.charAt(native_length-1)==useStr_Rec.charAt(i)){
                        cnt++;
                        indexArry.add(useStr_Native.length());
                    }
                    break;
                }
            }

            // Dividing by the longer word lowers the score for both missing and extra characters;
            // with cnt at 0 the score stays 0.
            if(cnt!=0 && (native_length>=rec_length)) {
                score = ((double) cnt / (double) native_length) * 100;
            } else if(cnt!=0 && (rec_length>native_length)){
                score = ((double) cnt / (double) rec_length) * 100;
            }

            sobj.setPersent(score);
            sobj.setDescription(msg);
            return sobj;
        }
    }
    /**
     * Builds one SentenceObj per recognition alternative z, matching recognized words to reference
     * words strictly left to right. Each accepted pair adds its similarity, weighted by the
     * reference word's share of the sentence's non-space characters, so a perfect match of every
     * word sums to 100. A transcript with more words and characters than the reference is scaled
     * down. When standard is non-zero, each later alternative loses standard percent per position.
     */
    public static List<SentenceObj> CompareSentence(String _native_sentence, List<SpObj> rec, int standard){
        List<SentenceObj> listSentence = new ArrayList<SentenceObj>();
        // minScore is the similarity needed to accept a pair, and startIndex is how many reference
        // words from startpos are tried first.
        int minScore = 60;
        int startIndex = 3;
        // The reference is normalized and re-joined with spaces, so SentenceObj's split yields the
        // same words as arry apart from case.
        String[] arry = NumberUtil.NumberCheckSpllit(StringUtil.StringReplace(_native_sentence));
        String native_sentence = StringUtil.arrayJoin(" ", arry);
        for(int z=0; z<rec.size(); z++){
            SpObj spObj = rec.get(z);
            String[] rec_arr = NumberUtil.NumberCheckSpllit(StringUtil.StringReplace(spObj.getTranscript()));
            String str_sample = StringUtil.arrayJoin(" ", rec_arr);

            SentenceObj senenceObj = new SentenceObj(native_sentence, str_sample);
            double score = 0;
            String msg = "";
            // Index in arry where the first search window for the next recognized word begins.
            int startpos = 0;
            for(int i=0; i< rec_arr.length; i++){
                // stays true unless the word matched within the first window
                Boolean keepGoing = true;
                // First pass: try the next three reference words from startpos. A pair is accepted
                // at 60 or more, or at 50 or more when either word has two letters, since two
                // two-letter words sharing only the first letter score exactly 50, e.g. "it"
                // against "is".
                for (int k = 0; k < startIndex && keepGoing; k++) {
                    // Running past the end of the reference ends the window.
                    if((k+startpos) >= arry.length) {
                        break;
                    }
                    else {
                        ScoreObj obj = CompareWord(arry[k+startpos], rec_arr[i]);
                        if (obj.getPersent() >= minScore
                                || ((obj.getStr_native().length() == 2 || obj.getStr_rec().length() == 2)&& obj.getPersent() >= 50)) {
                            // For "i like it", totalWord is 7, so a 100 percent match on "like"
                            // adds 100 × 4/7 ≈ 57.1 to score and records a point of about 57.1.
                            int totalWord = native_sentence.replaceAll("\\s","").length();
                            int currentWord = arry[k+startpos].length();
                            double currentPersent = (double)currentWord/(double)totalWord;
                            double calc = obj.getPersent() * currentPersent;
                            msg += "\n" + rec_arr[i] + "-->" + arry[k+startpos] +",점수:"+(int)((obj.getPersent() * currentPersent ))+"점("+(int)obj.getPersent()+"점)";
                            int keepLength = arry[k+startpos].length();
                            keepGoing = false;
                            obj.setPoint((double)keepLength/(double)totalWord*100);
                            obj.setTotalscore(calc);
                            obj.setWhere_native(k+startpos);
                            // Records reference index to recognized index, and moves the window
                            // just past the matched reference word.
                            senenceObj.addWhere_arr_native(k+startpos, i);
                            senenceObj.addList(obj);
                            startpos = k+startpos+1;
                            score += calc;
                        } else if(k+startpos == arry.length-1){
                            // A miss against the last reference word is stored with zeroed scores
                            // and ends the window; misses against earlier words in the window are
                            // not stored.
                            obj.setPoint(0);
                            obj.setTotalscore(0);
                            obj.setPersent(0);
                            senenceObj.addList(obj);
                            break;
                        }
                    }
                }

                // Second pass, run only if the window found nothing: scan the reference beyond the
                // window. A pair here needs strictly more than 60, and, except at the very end,
                // the next reference word must also match the next recognized word above 60. A
                // single look-alike far ahead therefore does not drag startpos forward.
                for(int k=startIndex+startpos; k < arry.length && keepGoing; k++){
                    ScoreObj obj = CompareWord(arry[k], rec_arr[i]);
                    if(obj.getPersent() > minScore ){
                        if(k<(arry.length-1) && i<(rec_arr.length-1)){
                            ScoreObj obj2 = CompareWord(arry[k+1], rec_arr[i+1]);
                            if(obj2.getPersent() > minScore){
                                int totalWord = native_sentence.replaceAll("\\s","").length();
                                int currentWord = arry[k].length();
                                double currentPersent = (double)currentWord/(double)totalWord;
                                double calc = obj.getPersent() * currentPersent;
                                msg += "\n" + rec_arr[i] + "-->" + arry[k] +",점수:"+(int)((obj.getPersent() * currentPersent ))+"점("+(int)obj.getPersent()+"점)";
                                int keepLength = arry[k].length();
                                obj.setPoint((double)keepLength/(double)totalWord*100);
                                obj.setTotalscore(calc);
                                obj.setWhere_native(k);
                                senenceObj.addWhere_arr_native(k, i);
                                senenceObj.addList(obj);
                                // The next recognized word's window starts at this reference word,
                                // so the confirmed pair at k+1 falls inside it.
                                startpos = k;
                                score += calc;
                                break;
                            }
                        }
                        else if(startpos == arry.length && k>rec_arr.length){
                            int totalWord = native_sentence.replaceAll("\\s","").length();
                            int currentWord = arry[k].length();
                            double currentPersent = (double)currentWord/(double)totalWord;
                            double calc = obj.getPersent() * currentPersent;
                            msg += "\n" + rec_arr[i] + "-->" + arry[k] +",점수:"+(int)((obj.getPersent() * currentPersent ))+"점("+(int)obj.getPersent()+"점)";
                            int keepLength = arry[k+1].length();
                            obj.setPoint((double)keepLength/(double)totalWord*100);
                            obj.setTotalscore(calc);
                            obj.setWhere_native(k);
                            senenceObj.addWhere_arr_native(k, i);
                            senenceObj.addList(obj);
                            startpos = startpos+k+1;
                            score += calc;
                            break;
                        }
                        else if(i==(rec_arr.length-1) && k==(arry.length-1)){
                            // With no next pair left to confirm, the last recognized word may
                            // match the last reference word on its own score.
                            int totalWord = native_sentence.replaceAll("\\s","").length();
                            int currentWord = arry[k].length();
                            double currentPersent = (double)currentWord/(double)totalWord;
                            double calc = obj.getPersent() * currentPersent;
                            msg += "\n" + rec_arr[i] + "-->" + arry[k] +",점수:"+(int)((obj.getPersent() * currentPersent ))+"점("+(int)obj.getPersent()+"점)";
                            int keepLength = arry[k].length();
                            obj.setPoint((double)keepLength/(double)totalWord*100);
                            obj.setTotalscore(calc);
                            obj.setWhere_native(k);
                            senenceObj.addWhere_arr_native(k, i);
                            senenceObj.addList(obj);
                            startpos = startpos+k+1;
                            score += calc;
                            break;
                        }
                    } else if(k==(arry.length-1)){
                        // A weak pair at the last reference word is stored with zeroed scores and
                        // ends the scan.
                        obj.setPoint(0);
                        obj.setTotalscore(0);
                        obj.setPersent(0);
                        senenceObj.addList(obj);
                        break;
                    }
                }

                // Once every reference word is consumed, an unmatched recognized word is stored
                // with an empty reference word to mark it as extra.
                if(startpos == arry.length && keepGoing){
                    ScoreObj obj = new ScoreObj("", rec_arr[i]);
                    senenceObj.addList(obj);
                }

            }

            // Both lengths count characters with all whitespace removed.
            double question_lenght = native_sentence.replaceAll("\\s","").length();
            double answer_lenght = senenceObj.getRec_sentence().replaceAll("\\s","").length();
            senenceObj.setTemp_score(score);

            // Extra words and characters scale the score by q/(q+excess): with a 7-character
            // reference and a 10-character answer, 90 becomes 90 × 7/10 = 63. Shorter answers are
            // not penalized here, since missing words earned nothing already.
            if((arry.length < rec_arr.length) && (question_lenght < answer_lenght)){
                senenceObj.setMinus_script("예문"+(int)question_lenght+"글자"+(rec_arr.length-arry.length)+"단어 초과"+(int)Math.abs((answer_lenght-question_lenght))+"글자 초과");
                double persentScript = question_lenght/(Math.abs((answer_lenght-question_lenght))+question_lenght);
                senenceObj.setMinus_calc(NumberUtil.PointStr2(score)+"x("+(int)question_lenght+"/"+(int)(question_lenght+ Math.abs((answer_lenght-question_lenght)))+")="+(int)(score*persentScript));
                score = score*persentScript;
                msg += "\n" + " 감점된 점수{[점수 x 일치율]=["+NumberUtil.PointStr2(senenceObj.getTemp_score())+"x"+NumberUtil.PointStr2(persentScript)+"]}";
            }

            msg += "\n"+" 총점:"+(int)score+"(100점 만점)"+"\n"+"\n";
            senenceObj.setDescription(msg);
            senenceObj.setScore(score);
            // With standard 5, the third alternative (z = 2) keeps 90 percent, so 80 becomes 72;
            // score keeps the value from before this step. When standard is 0, rank stays 0 and
            // total_score equals score. Beyond 100/standard alternatives the factor turns
            // negative.
            if (standard != 0) {
                int rankScore = 100 - (standard * z);
                score = score * ((double)rankScore/(double)100);
                senenceObj.setRank(z + 1);
            }
            senenceObj.setRank_persent(100 - (standard * z));
            senenceObj.setTotal_score(score);
            listSentence.add(senenceObj);
        }

        return listSentence;
    }

    /**
     * Returns the entry with the highest total_score. Because the comparison is <=, a tie goes to
     * the later entry. An empty list, or one whose totals are all negative, returns a fresh
     * SentenceObj with total_score 0 and null word arrays.
     */
    public static SentenceObj bestScore(List<SentenceObj> _list){
        SentenceObj parserObj = new SentenceObj();
        for(SentenceObj so : _list){
            if(parserObj.getTotal_score() <= so.getTotal_score()){
                parserObj = so;
            }
        }
        return parserObj;
    }

    /**
     * Forces total_score to 2 when half or fewer of the keywords are found among the recognized
     * words, and otherwise returns the object unchanged. _obj must come from the two-string
     * SentenceObj constructor, since only that constructor sets the recognized word array.
     */
    public static SentenceObj vipScore(SentenceObj _obj, String[] _keyword) {
        ArrayList<String> list = new ArrayList<String>();
        double pos = 0;
        double resultWords = 0;
        double count = _keyword.length;

        Collections.addAll(list, _obj.getRec_sentence_array());

        // A recognized word that reaches 60 against a keyword is removed, so no other keyword can
        // reuse it. One keyword may still claim several words, so resultWords can exceed the
        // keyword count.
        for (int idx = 0; idx < _keyword.length; ++idx) {
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                ScoreObj obj = ParsingUtil.CompareWord(_keyword[idx],
                        iterator.next());

                // The similarity is truncated first, so 59.9 counts as a miss.
                if ((int) obj.getPersent() >= 60) {
                    iterator.remove();
                    resultWords++;
                }
            }
        }

        // Four keywords with two found gives 0.5, and 50 <= 50 triggers the override. An empty
        // keyword array gives 0/0 = NaN, which fails the comparison and leaves the score alone.
        pos = resultWords / count;

        if (pos * 100 <= 50)
            _obj.setTotal_score(2);

        return _obj;
    }
}
