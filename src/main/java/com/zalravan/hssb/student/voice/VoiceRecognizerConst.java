package com.zalravan.hssb.student.voice;

public interface VoiceRecognizerConst {
    boolean IS_USE_STT = true;

	/**
	 * Query string appended to the config request; keep it byte-for-byte as is.
	 */
	String STT_PARAM = "?p_nm=U0JNVVNFUi5TQk1fUEtHX0FQSS5TUF9MX0FQUF9DT05GSUc=&out1=cursor&out2=int";

    // ==========================================================================================================================================
    // 점수 조정 기능 On/Off 설정
    // IS_SCORE_FIX를 켤 경우
    //   DEFAULT_FIXED_SCORE, DEFAULT_MAX_LENGTH, DEFAULT_REC_LENGTH에 대한 값이 사용된다.
    // IS_SCORE_FIX를 끌 경우
    //   별도의 점수 조정 기능이 동작하지 않으며, 아래 설정값들은 무시된다.
    // ==========================================================================================================================================
    // 기능 키 (On / Off)
    //   true : 켜기, false : 끄기
    boolean IS_SCORE_FIX = true;    // "조정할 점수" 기능 On/Off
    // 기록 조건
    //   true : 인식된 문장 길이가 DEFAULT_REC_LENGTH 이상일 때만 점수 조정, false : 인식 길이에 상관없이 점수 조정을 한다.
    boolean IS_REC_CHECK = true;    // 인식 문장 길이 체크 기능 On/Off

    int DEFAULT_MAX_LENGTH = 30; // "IS_SCORE_FIX" 기능이 On일 때(true값) 사용되는 변수(문장 길이가 해당 값 이상일 경우에만 점수 조정 적용)
    int DEFAULT_REC_LENGTH = 10; // "IS_REC_CHECK" 기능이 On일 때(true값) 사용되는 변수(인식 문장 길이가 해당 값 이상일 경우에만 점수 조정 적용) 
    
    // "조정할 점수" * 16.6 이 실제 점수가 된다. 기본값은 6
    int DEFAULT_FIXED_SCORE = 6; // "IS_SCORE_FIX" 기능이 On일 때(true값) 사용되는 변수(조정할 점수)
    // ==========================================================================================================================================
}
