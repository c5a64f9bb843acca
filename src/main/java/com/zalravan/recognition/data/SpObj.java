/*
 * Holds one recognition alternative: its transcript text and a confidence that stays 0.0 unless
 * set. The JSON constructor reads confidence only when the object has more than one key. An object
 * carrying just a transcript therefore parses, while extra keys without a confidence make it throw
 * JSONException.
 */
package com.zalravan.recognition.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SpObj {
    private String transcript = null;
    private double confidence = 0.0;

    public SpObj(){

    }
    public SpObj(JSONObject _obj) throws JSONException {
        this.transcript = _obj.getString("transcript");
        if(_obj.length() != 1) this.confidence = _obj.getDouble("confidence");
    }
    public SpObj(String transcript) throws JSONException {
        this.transcript = transcript;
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

    @Override
    public String toString() {
        return "SpObj [transcript=" + transcript + ", confidence=" + confidence + "]";
    }

}
