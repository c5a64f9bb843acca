/*
 * Constants shared by the recognizers, chiefly the selectable recognition back ends.
 */
package com.zalravan.recognition;

public interface VoiceRecoginzerWebConst {
    enum ASRType {
        GOOGLE,
        WHISPER,
        WIT_AI,
        AZURE,
        HYBRID, // Base 값이 Hybrid 임
    }

    String VER = "0.97";
    String BuildDate = "20260630";
}
