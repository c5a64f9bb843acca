package com.zalravan.hssb.student.standard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

/**
 * The app's global settings: the paths under the app's storage, the addresses of the servers it
 * calls, the mode flags and the logged-in customer.
 */
public class ServiceCommon {

	/**
	 * The host of every server the app calls: this machine, where the stand-in server of stubs/
	 * listens (plain HTTP on SERVER_URL, HTTPS for the notices on SECURE_SERVER_URL).
	 */
	public static final String SERVER_URL = "http://localhost:18090/";
	public static final String SECURE_SERVER_URL = "https://localhost:18443/";

	// 서버 주소 (setServerUrl에서 설정한다)
	public static String STUDY_SERVER_URL = "";
	/**
	 * These stay empty until setServerUrl runs. A request built from them before that has only a
	 * path and no host.
	 */
	public static String PM_SERVER_URL = "";
	public static String EXPERIENCE_SERVER_URL = "";
	public static String UPLOAD_SERVER_URL = "";
	public static String NOTIFICATION_URL = "";
	public static String URGENT_NOTIFICATION_URL = "";
	public static String EXP_DB_SERVER_PATH = "";
	public static String storageConnectionString = "";

	// 저장 경로: 외부 저장소의 앱 디렉토리 (CommonUtil.getExternalFilesDir가 만든다)
	public static String STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Built once, when the class loads. Assigning STORAGE_PATH later does not move APP_PATH or any
	 * path built from it.
	 */
	private static final String APP_PATH = STORAGE_PATH + "/Android/data/com.zalravan.hssb.student.standard/files/";
	/**
	 * Each path below is also computed once from the field above it. Changing CONTENTS_PATH later
	 * leaves STUDY_CONTENT_PATH and the others where they were.
	 */
	public static String CONTENTS_PATH = APP_PATH + "contents/";
	public static String STUDY_CONTENT_PATH = CONTENTS_PATH + "study/";
	public static String THUMBNAIL_PATH = CONTENTS_PATH + "thumbnail/";
	public static String AUDIO_RECORD_PATH = CONTENTS_PATH + "audio_record/";
	public static String EXAM_RECORD_PATH = CONTENTS_PATH + "exam_record/";
	public static String EXAM_RECORD_UPLOAD_PATH = CONTENTS_PATH + "upload/";
	public static String STANDARD_LOG_PATH = CONTENTS_PATH + "log/";
	public static String DB_PATH = APP_PATH + "database/hssb_standard.db";
	public static String DB_BACK_UP_PATH = APP_PATH + "database/backup/";
	public static String EXP_DB_DIR_PATH = APP_PATH + "experience/";
	public static String EXP_DB_PATH = EXP_DB_DIR_PATH + "study_exp.db";

	/** The database asset copied to DB_PATH on the first start. */
	public static String DB_FILE = "hssb_standard.db";

	// 모드
	public static boolean IS_EXP = false;				// 체험하기 (체험 DB 사용)
	public static boolean IS_EXPERIENCES = false;		// 체험판 빌드
	public static boolean IS_REVIEW = false;			// 설정의 복습 학습
	public static boolean IS_CONTENTS_TEST = false;		// 콘텐츠 검수
	public static boolean IS_BLOB = false;				// 녹음 파일을 Blob 저장소로 업로드
	public static boolean IS_LAUNCHER = false;			// 런처에서 실행
	public static boolean IS_GUIDE_SHOWN = false;
	public static boolean IS_SOFTKEY = false;
	public static boolean isEndApp = false;

	// 로그인 회원
	public static int CUSTOMER_NO = 0;
	public static String CUSTOMER_ID = "";
	public static String CUSTOMER_PW = "";
	public static String CUSTOMER_NAME = "";
	public static String DEVICE_ID = "";
	/**
	 * Read once, when the class loads.
	 */
	public static String MODEL_NAME = Build.MODEL;

	public static String EXPERIENCE_CODE = "";
	public static int EXP_PROGRAM_INDEX = 0;
	public static String TODAY_STUDY_THUMNAIL = "";

	/** The recorder's current input level, 0 - 100. */
	public static int RECORD_VOLUME = 0;

	// 동일 URL 반복 요청 검사
	public static String previousUrl = "";
	public static long previousUrlTime = 0;
	public static int sameUrlCount = 0;

	/**
	 * Fills every server address from SERVER_URL and SECURE_SERVER_URL. context is not read.
	 * Calling it again gives the same values.
	 */
	public static void setServerUrl(Context context) {
		STUDY_SERVER_URL = SERVER_URL + "study/gateway.do";
		PM_SERVER_URL = SERVER_URL + "pm/";
		EXPERIENCE_SERVER_URL = SERVER_URL + "experience/";
		UPLOAD_SERVER_URL = SERVER_URL + "upload/record.do";
		NOTIFICATION_URL = SECURE_SERVER_URL + "notice/notice.html";
		URGENT_NOTIFICATION_URL = SECURE_SERVER_URL + "notice/urgent.html";
		EXP_DB_SERVER_PATH = SERVER_URL + "experience/study_exp.db";
		// The blob endpoint is built from SERVER_URL, so it follows that host and its plain-HTTP
		// protocol.
		storageConnectionString = "DefaultEndpointsProtocol=http;AccountName=hssbrecord;"
				+ "AccountKey=aHNzYi1zdGFuZC1pbi1ibG9iLWtleQ==;BlobEndpoint=" + SERVER_URL + "blob/hssbrecord";
	}
}
