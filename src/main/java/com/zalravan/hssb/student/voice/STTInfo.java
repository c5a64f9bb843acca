package com.zalravan.hssb.student.voice;

/**
 * Holds STT settings received as property/value pairs; fields keep Java defaults (false, 0, null)
 * until setData assigns them.
 */
public class STTInfo {
	public boolean is_use_stt; // Speech To Text(음성 처리 인식 사용 여부)
    public boolean is_score_fix; // 문장 길이에 따른 점수조정 기능을 활용할 지
    public boolean is_rec_check; // 점수 조정 시 음성 변환된 문장 길이를 체크할 지
    public int max_length; // 인식시킬 문장의 길이가 [x]글자 이상일 경우에만 점수 조정 처리
    public int rec_length; // 음성 변환된 문장 길이가 [y]글자 이상일 경우에만 점수 조정 처리
    public int fixed_score; // 조정할 점수 (실제 점수는 값 * 16.6)
	    
    public String api_key1;
    public String api_key2;
    public String api_key3;
    public String api_key4;
    public String api_key5;
	
	public STTInfo() {}
	
	/**
	 * Null property or value is ignored. Boolean properties change only on "true" or "false" (any
	 * case); other text leaves the field as is. Numeric properties throw NumberFormatException on
	 * non-integer text.
	 */
	public void setData(String property, String value) {
		if(property == null || value == null) {
			return;
		}
		
		// Only this key is matched case-sensitively; the others use equalsIgnoreCase.
		if(property.equals("api_key1")) {
			this.api_key1 = value;
		} else if(property.equalsIgnoreCase("api_key2")) {
			this.api_key2 = value;
		} else if(property.equalsIgnoreCase("api_key3")) {
			this.api_key3 = value;
		} else if(property.equalsIgnoreCase("api_key4")) {
			this.api_key4 = value;
		} else if(property.equalsIgnoreCase("api_key5")) {
			this.api_key5 = value;
		} else if(property.equalsIgnoreCase("is_use_stt")) {
			if(value.equalsIgnoreCase("true")) {
				this.is_use_stt = true;
			} else if(value.equalsIgnoreCase("false")) {
				this.is_use_stt = false;
			}
		} else if(property.equalsIgnoreCase("is_score_fix")) {
			if(value.equalsIgnoreCase("true")) {
				this.is_score_fix = true;
			} else if(value.equalsIgnoreCase("false")) {
				this.is_score_fix = false;
			}
		} else if(property.equalsIgnoreCase("is_rec_check")) {
			if(value.equalsIgnoreCase("true")) {
				this.is_rec_check = true;
			} else if(value.equalsIgnoreCase("false")) {
				this.is_rec_check = false;
			}
		} else if(property.equalsIgnoreCase("max_length")) {
			this.max_length = Integer.parseInt(value);
		} else if(property.equalsIgnoreCase("rec_length")) {
			this.rec_length = Integer.parseInt(value);
		} else if(property.equalsIgnoreCase("fixed_score")) {
			this.fixed_score = Integer.parseInt(value);
		}
	}
}
