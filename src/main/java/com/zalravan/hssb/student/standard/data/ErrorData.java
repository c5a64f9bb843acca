/*
 * Keeps one app-wide record of the last error as a numeric code and a short message. Every
 * setErrorMsg call overwrites both values. getErrorMsg and getErrorCode read back whatever was
 * stored most recently, so a later error replaces an earlier one.
 */
package com.zalravan.hssb.student.standard.data;

public class ErrorData {

	public static final int ERROR_UNKNOWN = 1;								// 작업중 발생한 에러

	public static final int ERROR_NOT_AVAILABLE_NETWORKS = 100;				// 네트워크를 사용할 수 없는 상태
	public static final int ERROR_NOT_AVAILABLE_NETWORKS2 = 101;

	public static final int ERROR_UPLOAD_SYNC = 102;						// 업로드 실패
	public static final int ERROR_DOWNLOAD_SYNC = 103;						// 다운로드 실패
	public static final int ERROR_HTTP_REQUEST = 104;						// Http Request 요청 실패

	public static final int ERROR_HTTP_FILE_UPLOAD = 105;					// 파일 업로드 오류
	public static final int ERROR_HTTP_FILE_DOWNLOAD = 106;				// 파일 다운로드 오류
	public static final int ERROR_HTTP_FILE_NOT_FOUND = 107;				// 잘못된 파일 경로

	public static String mLogForm = "";

	private static ErrorData mErrorData;
	/**
	 * Until the first setErrorMsg call, getErrorCode returns ERROR_UNKNOWN and getErrorMsg returns
	 * "[1] ".
	 */
	private static int mErrorCode = ERROR_UNKNOWN;
	private static String mErrorMsg = "";

	public static String mRecentLog = "";

	/**
	 * Stores only the exception text before its first colon, so "java.io.IOException: timeout"
	 * becomes "java.io.IOException"; text with no colon is kept whole.
	 */
	public static void setErrorMsg(int errorCode, Exception e) {
		
		String msg = e.toString();
		if(msg != null) {
			int pos = msg.indexOf(":");
			if(pos == -1)
				setErrorMsg(errorCode,  msg);
			else {
				msg = msg.substring(0, pos);
				setErrorMsg(errorCode,  msg);
			}
		} else {
			setErrorMsg(errorCode,  msg);
		}
	}
	
	public static void setErrorMsg(int errorCode, String errorMsg) {
		
		if (mErrorData == null) {
			mErrorData = new ErrorData();
		}

		mErrorCode = errorCode;
		mErrorMsg = errorMsg;
	}

	public static String getErrorMsg() {

		if (mErrorData == null) {
			mErrorData = new ErrorData();
		}
		
		// With code 104 and message "java.io.IOException", this returns "[104]
		// java.io.IOException".
		return String.format("[%d] %s", mErrorCode, mErrorMsg);
	}

	public static int getErrorCode() {
		return mErrorCode;
	}
}
