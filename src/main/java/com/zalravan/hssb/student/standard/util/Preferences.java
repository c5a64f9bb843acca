package com.zalravan.hssb.student.standard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Static accessors over one private SharedPreferences file. Every getter falls back to the
 * matching DEFAULT_ constant when the context is null or the key is absent. Every setter writes
 * one key and commits synchronously.
 */
public class Preferences {
	
	private static final String LOG_TAG = "[Preferences]";
	
	private static final String NAME = "HSSB_STUDENT_STANDARD";
	
	public static final String KEY_DEVICEID = "DeviceID";						// 단말 아이디
	public static final String KEY_CUSTOMERNO = "CustomerNo";					// 회원번호
	public static final String KEY_CUSTOMER_NAME = "CustomerName";				// 이름
	public static final String KEY_EXP_DB_VERSION = "ExpDBVersion";			// 실험 DB 버전
	public static final String KEY_EXP_CODE = "ExpCode";						// 실험코드
	public static final String KEY_POPUP_CHECKED_DATE = "PopupCheckedDate";	// 팝업을 마지막으로 확인한 날짜
	
	/**
	 * 팝업을 마지막으로 확인한 날짜를 반환한다.
	 * @param context
	 * @return
	 */
	public static String getPopupCheckedDate(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_POPUP_CHECKED_DATE;
		}

		// Returns the default when nothing has been saved yet, so a caller cannot tell "never
		// checked" apart from a stored value equal to the default.
		return pref.getString(KEY_POPUP_CHECKED_DATE, DEFAULT_POPUP_CHECKED_DATE);
	}
	
	/**
	 * 팝업을 마지막으로 확인한 날짜를 저장한다.
	 * @param context
	 * @param date
	 * @return
	 */
	public static boolean setPopupCheckedDate(Context context, String date) 
	{
		SharedPreferences pref = getPref(context);
		try 
		{
			Editor editor = pref.edit();
			editor.putString(KEY_POPUP_CHECKED_DATE, date);
			// commit() writes synchronously on the calling thread. The returned true only means no
			// exception was thrown.
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}

		return false;
	}
	
	private static final String DEFAULT_DEVICEID = "";
	private static final int DEFAULT_CUSTOMERNO = 0;
	private static final String DEFAULT_CUSTOMER_NAME = "";
	private static final String DEFAULT_EXP_DB_VERSION = "";
	private static final String DEFAULT_EXP_CODE = "";
	private static final String DEFAULT_POPUP_CHECKED_DATE = "";

	
	public static final String KEY_USE_DATA_NETWORK = "UseDataNetwork";	// 데이터 네트워크 사용 여부
	public static final String KEY_USE_AGREE = "UseAgree";					// 사용자 약관 동의
	public static final String KEY_IS_SHOWN_USE_AGREE = "IsShownUseAgree";	// 사용자 약관 팝업을 출력했는지 여부
	public static final String KEY_DOWNLOAD_ON_DATA_NETWORK = "DownloadOnUseDataNetwork";	// 데이터 네트워크 사용 시 다운로드 여부
	public static final String KEY_ALLOW_DOWNLOADING_OF_STUDYING = "AllowDownloadingOfStudying";	// 학습중일때 다운로드 허용 여부
	
	private static final boolean DEFAULT_USE_DATA_NETWORK = true;			// 데이터 네트워크 사용
	private static final boolean DEFAULT_USE_AGREE = false;					// 사용자 약관 미동의
	private static final boolean DEFAULT_IS_SHOWN_USE_AGREE = false;		// 사용자 약관 안보여준 상태
	private static final boolean DEFAULT_DOWNLOAD_ON_DATA_NETWORK = true;	// 데이터 네트워크 사용 다운로드
	private static final boolean DEFAULT_ALLOW_DOWNLOADING_OF_STUDYING = false;		// 학습중일때 다운로드 허용 여부
	

	public static final String KEY_USE_PUSH_MESSAGE = "UsePushMessage";           // 푸시 메시지 사용 여부
	public static final String KEY_USE_ALARM_MESSAGE = "UseAlarmMessage";       // 알람 사용 여부 
	
	private static final boolean DEFAULT_USE_PUSH_MESSAGE = true;           // 푸시 메시지사용
	private static final boolean DEFAULT_USE_ALARM_MESSAGE = true;       	// 알람 사용

	public static final String KEY_GCM_REGISTRATIONID = "GCMRegistrationId";	// GCM Registration Id

	private static final String DEFAULT_GCM_REGISTRATIONID = "";				// GCM Registration Id
	
	public static final String KEY_CREATED_SHORTCUT = "CreatedShortCut";		// 바로가기를 생성했는지 여부

	private static final boolean DEFAULT_CREATED_SHORTCUT = false;				// 바로가기 생성 여부
	
	public static final String KEY_STUDY_ECHO_VOLUME = "StudyEchoVolume";		// 학습 에코 음량 설정값
	
	private static final int DEFAULT_STUDY_ECHO_VOLUME = 0;					// 기본 에코 음량

	public static final String KEY_SERVER_REQUEST_SUCCESS = "ServerRequestSuccess";		// 서버연결여부
	
	private static final boolean DEFAULT_SERVER_REQUEST_SUCCESS = false;					// 기본 서버연결여부
	
	public static final String KEY_SYNC_SUCCESS = "SyncSuccess";		// 서버연결여부(한번도 성공한 경우가 없는지)
	
	/**
	 * Unlike the other status flags, this defaults to true, so a fresh install reads as a
	 * successful sync until false is stored.
	 */
	private static final boolean DEFAULT_SYNC_SUCCESS = true;					// 기본 서버연결여부
	
	public static final String KEY_NETWORK_TYPE = "NetworkType";		// 사용중인 네트워크 정보
	
	/**
	 * -1 is returned when no network type has ever been stored, or when the context is null.
	 */
	private static final int DEFAULT_NETWORK_TYPE = -1;					// 사용중인 네트워크 정보
	
	public static final String KEY_WIFI_LEVEL = "WifiLevel";		// WiFi 신호강도
	
	private static final int DEFAULT_WIFI_LEVEL = 0;					// WiFi 신호강도
	
	public static final String KEY_LOGIN_CNT = "LoginCnt";		// 로그인 회수
	
	private static final int DEFAULT_LOGIN_CNT = 0;					// 로그인 회수
	
	public static final String KEY_OFFLINE_STUDY_CNT = "OfflineStudyCnt";		// 인터넷 끊겼을때 학습회수
	
	private static final int DEFAULT_OFFLINE_STUDY_CNT = 0;					// 인터넷 끊겼을때 학습회수
	
	public static final String KEY_SHOW_GUIDE = "ShowGuide";		// 가이드를 다시 표시할 것인지
	
	private static final boolean DEFAULT_SHOW_GUIDE = true;					// 가이드를 다시 표시할 것인지
	
	public static final String KEY_SHOW_LEARNING_GUIDE = "ShowLearningGuide";		// 학습하기 가이드를 다시 표시할 것인지
	
	private static final boolean DEFAULT_SHOW_LEARNING_GUIDE = true;					// 학습하기 가이드를 다시 표시할 것인지
	
	public static final String KEY_SHOW_USER_GUIDE = "ShowUserGuide";		// 사용자 가이드를 다시 표시할 것인지
	
	private static final boolean DEFAULT_SHOW_USER_GUIDE = true;					// 사용자 가이드를 다시 표시할 것인지
	
	public static final String KEY_SHOW_LEARNING_GUIDE_FOR_PAGE_STUDY = "ShowLearningGuideForPageStudy";		// 진단평가 페이지학습에 대한 가이드를 다시 표시할 것인지
	
	private static final boolean DEFAULT_SHOW_LEARNING_GUIDE_FOR_PAGE_STUDY = true;					// 진단평가 페이지학습에 대한 가이드를 다시 표시할 것인지
	
	public static final String ShowNoti_MODE = "show_noti";
	
	private static String isShowNoti = "";
	
	public static final String KEY_STUDYING = "Studying";						// 현재 학습중인지 여부
	private static final boolean DEFAULT_STUDYING = false;						// 학습중 여부
	
	public static final String KEY_CUR_REPEAT_CNT = "CurRepeatCnt";            // 현재수행중인 반복학습회수
	/**
	 * The repeat count starts at 1 while the repeat index below starts at 0.
	 */
	private static final int DEFAULT_CUR_REPEAT_CNT = 1;          //현재수행중인 반복학습회수	
	public static final String KEY_CUR_REPEAT_INDEX = "CurRepeatIndex";        // 현재수행중인 반복학습 index			
	private static final int DEFAULT_CUR_REPEAT_INDEX = 0;      // 현재수행중인 반복학습 index
	public static final String KEY_VID_SPEED = "VidSpeed";        // 동영상 재생속도
	/**
	 * The default playback speed is 1.0 when no speed has been saved.
	 */
	private static final float DEFAULT_VID_SPEED = 1.0f;      // 동영상 재생속도
	
	/**
	 * 준비되 SharedPreferences 객체를 반환한다.
	 * @param context
	 * @return
	 */
	public static SharedPreferences getPref(Context context) 
	{
		if (context != null) 
		{
			// MODE_PRIVATE keeps the file readable only by this app. Every accessor in this class
			// uses the same NAME, so all keys live in one file.
			return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		}

		// A null context yields null, and each caller must handle that. Getters return their
		// default, and setters end up in their catch block.
		return null;
	}
	
	/**
	 * DEVICE ID를 가져온다.
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_DEVICEID;
		}
		
		return pref.getString(KEY_DEVICEID, DEFAULT_DEVICEID);
	}
	
	/**
	 * 고유번호를 가져온다.
	 * @param context
	 * @return
	 */
	public static int getCustomerNo(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_CUSTOMERNO;
		}
		
		// Returns 0 when no customer number has been stored or the context is null.
		return pref.getInt(KEY_CUSTOMERNO, DEFAULT_CUSTOMERNO);
	}
	
	/**
	 * 이름을 가져온다.
	 * @param context
	 * @return
	 */
	public static String getCustomerName(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_CUSTOMER_NAME;
		}
		
		return pref.getString(KEY_CUSTOMER_NAME, DEFAULT_CUSTOMER_NAME);
	}
	
	/**
	 * 데이터 네트워크 사용 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getUseDataNetwork(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_USE_DATA_NETWORK;
		}
		
		return pref.getBoolean(KEY_USE_DATA_NETWORK, DEFAULT_USE_DATA_NETWORK);
	}
	
	/**
	 * 데이터 네트워크 사용 여부를 가져온다.
	 * @param pref
	 * @return
	 */
	public static boolean getUseDataNetwork(SharedPreferences pref) 
	{
		if (pref == null) 
		{
			return DEFAULT_USE_DATA_NETWORK;
		}
		
		return pref.getBoolean(KEY_USE_DATA_NETWORK, DEFAULT_USE_DATA_NETWORK);
	}
	
	public static boolean setDeviceId(Context context, String deviceId) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			// With a null context, getPref returns null and edit() throws NullPointerException.
			// That exception is caught below, so the method returns false instead of crashing.
			Editor editor = pref.edit();
			editor.putString(KEY_DEVICEID, deviceId);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean setCustomerNo(Context context, int customerNo) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_CUSTOMERNO, customerNo);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean setCustomerName(Context context, String customerName) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putString(KEY_CUSTOMER_NAME, customerName);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 실험 DB 버전을 가져온다.
	 * @param context
	 * @return
	 */
	public static String getExpDBVersion(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_EXP_DB_VERSION;
		}

		return pref.getString(KEY_EXP_DB_VERSION, DEFAULT_EXP_DB_VERSION);
	}
	
	/**
	 * 실험 DB 버전을 저장한다.
	 * @param context
	 * @param expDBVersion
	 * @return
	 */
	public static boolean setExpDBVersion(Context context, String expDBVersion) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putString(KEY_EXP_DB_VERSION, expDBVersion);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 실험 코드를 가져온다.
	 * @param context
	 * @return
	 */
	public static String getExpCode(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_EXP_CODE;
		}

		return pref.getString(KEY_EXP_CODE, DEFAULT_EXP_CODE);
	}
	
	/**
	 * 실험 코드를 저장한다.
	 * @param context
	 * @param expCode
	 * @return
	 */
	public static boolean setExpCode(Context context, String expCode) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putString(KEY_EXP_CODE, expCode);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	// 데이터 네트워크 사용 여부를 저장한다.
	public static boolean setUseDataNetwork(Context context, boolean isAgree) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_USE_DATA_NETWORK, isAgree);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 사용자 약관을 보여줬는지 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getIsShowUseAgree(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_IS_SHOWN_USE_AGREE;
		}

		// Defaults to false, so the terms popup counts as not shown until setIsShowUseAgree stores
		// true.
		return pref.getBoolean(KEY_IS_SHOWN_USE_AGREE, DEFAULT_IS_SHOWN_USE_AGREE);
	}
	
	/**
	 * 사용자 약관 동의 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getUseAgree(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_USE_AGREE;
		}

		// Defaults to false, so the terms count as not agreed until setUseAgree stores true.
		return pref.getBoolean(KEY_USE_AGREE, DEFAULT_USE_AGREE);
	}
	
	/**
	 * 사용자 약관을 보여주고 나면 true로 설정한다.
	 * @param context
	 * @param isAgree
	 * @return
	 */
	public static boolean setIsShowUseAgree(Context context, boolean isAgree) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_IS_SHOWN_USE_AGREE, isAgree);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}

	
	/**
	 * 약관 동의 여부를 저장한다.
	 * @param context
	 * @param isAgree
	 * @return
	 */
	public static boolean setUseAgree(Context context, boolean isAgree) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_USE_AGREE, isAgree);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	

	/**
	 * 데이터 네트워크 사용에서 다운로드 여부를 가져온다.
	 * @param pref
	 * @return
	 */
	public static boolean getDownloadOnDataNetwork(SharedPreferences pref) 
	{
		if (pref == null) 
		{
			return DEFAULT_DOWNLOAD_ON_DATA_NETWORK;
		}

		return pref.getBoolean(KEY_DOWNLOAD_ON_DATA_NETWORK, DEFAULT_DOWNLOAD_ON_DATA_NETWORK);
	}
	
	/**
	 * 데이터 네트워크 사용에서 다운로드 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getDownloadOnDataNetwork(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_DOWNLOAD_ON_DATA_NETWORK;
		}

		return pref.getBoolean(KEY_DOWNLOAD_ON_DATA_NETWORK, DEFAULT_DOWNLOAD_ON_DATA_NETWORK);
	}
	
	/**
	 * 데이터 네트워크 사용에서 다운로드 여부를 저장한다.
	 * @param context
	 * @param isDownload
	 * @return
	 */
	public static boolean setDownloadOnDataNetwork(Context context, boolean isDownload) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_DOWNLOAD_ON_DATA_NETWORK, isDownload);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 데이터 네트워크 사용에서 다운로드 여부를 저장한다.
	 * @param pref
	 * @param isDownload
	 * @return
	 */
	public static boolean setDownloadOnDataNetwork(SharedPreferences pref, boolean isDownload) 
	{
		// This overload checks for null before the try, so a null pref returns false without
		// printing a stack trace.
		if (pref == null) 
		{
			return false;
		}
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_DOWNLOAD_ON_DATA_NETWORK, isDownload);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 학습중일때 다운로드 허용 여부를 가져온다.
	 * @param pref
	 * @return
	 */
	public static boolean getAllowDownloadingOfStudying(SharedPreferences pref) 
	{
		if (pref == null) 
		{
			return DEFAULT_ALLOW_DOWNLOADING_OF_STUDYING;
		}

		// Defaults to false, so downloading during study is off until it is enabled.
		return pref.getBoolean(KEY_ALLOW_DOWNLOADING_OF_STUDYING, DEFAULT_ALLOW_DOWNLOADING_OF_STUDYING);
	}
	
	/**
	 * 학습중일때 다운로드 허용 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getAllowDownloadingOfStudying(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_ALLOW_DOWNLOADING_OF_STUDYING;
		}

		return pref.getBoolean(KEY_ALLOW_DOWNLOADING_OF_STUDYING, DEFAULT_ALLOW_DOWNLOADING_OF_STUDYING);
	}
	
	/**
	 * 학습중일때 다운로드 허용 여부를 저장한다.
	 * @param context
	 * @param isAgree
	 * @return
	 */
	public static boolean setAllowDownloadingOfStudying(Context context, boolean isAgree) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_ALLOW_DOWNLOADING_OF_STUDYING, isAgree);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * 푸시 메시지 사용 여부
	 * @param context
	 * @return
	 */
	public static boolean getUsePushMessage(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_USE_PUSH_MESSAGE;
		}

		return pref.getBoolean(KEY_USE_PUSH_MESSAGE, DEFAULT_USE_PUSH_MESSAGE);
	}
	
	
	/**
	 * 푸시 메시지 사용 여부
	 * @param context
	 * @param isUse
	 * @return
	 */
	public static boolean setUsePushMessage(Context context, boolean isUse) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_USE_PUSH_MESSAGE, isUse);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * 알람 사용 여부
	 * @param context
	 * @return
	 */
	public static boolean getUseAlarmMessage(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_USE_ALARM_MESSAGE;
		}

		return pref.getBoolean(KEY_USE_ALARM_MESSAGE, DEFAULT_USE_ALARM_MESSAGE);
	}
	
	/**
	 * 알람 사용 여부
	 * @param context
	 * @param isUse
	 * @return
	 */
	public static boolean setUseAlarmMessage(Context context, boolean isUse) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_USE_ALARM_MESSAGE, isUse);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * 현재 학습중인지 여부를 가져온다.
	 * @param pref
	 * @return
	 */
	public static boolean getStudying(SharedPreferences pref) 
	{
		if (pref == null) 
		{
			return DEFAULT_STUDYING;
		}

		// Defaults to false when the study flag has never been written.
		return pref.getBoolean(KEY_STUDYING, DEFAULT_STUDYING);
	}
	
	/**
	 * 현재 학습중인지 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getStudying(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_STUDYING;
		}

		return pref.getBoolean(KEY_STUDYING, DEFAULT_STUDYING);
	}
	
	/**
	 * 현재 학습중인지 여부를 저장한다.
	 * @param context
	 * @param isStudying
	 * @return
	 */
	public static boolean setStudying(Context context, boolean isStudying) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_STUDYING, isStudying);
			editor.commit();

			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * GCM Registration Id를 가져온다.
	 * @param context
	 * @return
	 */
	public static String getGCMRegistrationId(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_GCM_REGISTRATIONID;
		}

		return pref.getString(KEY_GCM_REGISTRATIONID, DEFAULT_GCM_REGISTRATIONID);
	}
	
	/**
	 * GCM Registration Id를 저장한다.
	 * @param context
	 * @param registrationId
	 * @return
	 */
	public static boolean setGCMRegistrationId(Context context, String registrationId) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putString(KEY_GCM_REGISTRATIONID, registrationId);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * 바로가기를 생성적은 있는지 여부를 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean isCreatedShortCut(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_CREATED_SHORTCUT;
		}

		return pref.getBoolean(KEY_CREATED_SHORTCUT, DEFAULT_CREATED_SHORTCUT);
	}
	
	/**
	 * 바로가기를 생성적은 있는지 여부를 저장한다.
	 * @param context
	 * @param isCreated
	 * @return
	 */
	public static boolean setCreatedShortCut(Context context, boolean isCreated) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_CREATED_SHORTCUT, isCreated);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 학습중 에코 음량 조절
	 * @param context
	 * @param echoVolume
	 * @return
	 */
	public static boolean setStudyEchoVolume(Context context, int echoVolume) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			// The volume is snapped before storing, so only 0, 10, 20 or 40 reach the file through
			// this method.
			editor.putInt(KEY_STUDY_ECHO_VOLUME, correctEchoVolume(echoVolume));
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	

	/**
	 * 학습중 에코 음량을 가져온다.
	 * @param context
	 * @return
	 */
	public static int getStudyEchoVolume(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref== null) 
		{
			return DEFAULT_STUDY_ECHO_VOLUME;
		}
		
		// The value is snapped again on read, so a raw value written under this key by other code
		// still comes back as one of the four steps.
		return correctEchoVolume(pref.getInt(KEY_STUDY_ECHO_VOLUME, DEFAULT_STUDY_ECHO_VOLUME));
	}	
	
	/**
	 * 서버연결 여부를 반환한다.
	 * @param pref
	 * @return
	 */
	public static boolean getServerRequestSuccess(SharedPreferences pref) 
	{
		if (pref == null) 
		{
			return DEFAULT_SERVER_REQUEST_SUCCESS;
		}

		return pref.getBoolean(KEY_SERVER_REQUEST_SUCCESS, DEFAULT_SERVER_REQUEST_SUCCESS);
	}
	
	/**
	 * 서버연결 여부를 반환한다.
	 * @param context
	 * @return
	 */
	public static boolean getServerRequestSuccess(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_SERVER_REQUEST_SUCCESS;
		}

		return pref.getBoolean(KEY_SERVER_REQUEST_SUCCESS, DEFAULT_SERVER_REQUEST_SUCCESS);
	}
	
	/**
	 * 서버연결 여부를 저장한다.
	 * @param context
	 * @param isServerSuccess
	 * @return
	 */
	public static boolean setServerRequestSuccess(Context context, boolean isServerSuccess) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_SERVER_REQUEST_SUCCESS, isServerSuccess);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * 서버연결 여부를 반환한다.(한번도 성공한 경우가 없는가를 의미한다.)
	 * @param context
	 * @return
	 */
	public static boolean getSyncSuccess(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_SYNC_SUCCESS;
		}

		return pref.getBoolean(KEY_SYNC_SUCCESS, DEFAULT_SYNC_SUCCESS);
	}
	
	/**
	 * 서버연결 여부를 저장한다.(한번도 성공한 경우가 없는가를 의미한다.)
	 * @param context
	 * @param isServerSuccess
	 * @return
	 */
	public static boolean setSyncSuccess(Context context, boolean isServerSuccess) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_SYNC_SUCCESS, isServerSuccess);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	
	/**
	 * 사용중인 네트워크 정보를 저장한다.
	 * @param context
	 * @param nType
	 */
	public static void setNetworkType(Context context, int nType) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_NETWORK_TYPE, nType);
			editor.commit();

			
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * 사용중인 네트워크 정보를 반환한다.
	 * @param context
	 * @return
	 */
	public static int getNetworkType(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_NETWORK_TYPE;
		}

		return pref.getInt(KEY_NETWORK_TYPE, DEFAULT_NETWORK_TYPE);
	}
	
	
	/**
	 * 네트워크 신호 강도를 저장한다.
	 * @param context
	 * @param nLevel
	 */
	public static void setWifiSignalLevel(Context context, int nLevel) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_WIFI_LEVEL, nLevel);
			editor.commit();

			
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * 네트워크 신호 강도를 반환한다.
	 * @param context
	 * @return
	 */
	public static int getWifiSignalLevel(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_WIFI_LEVEL;
		}

		return pref.getInt(KEY_WIFI_LEVEL, DEFAULT_WIFI_LEVEL);
	}
	
	/**
	 * 네트워크 신호 강도를 반환한다.
	 * @param pref
	 * @return
	 */
	public static int getWifiSignalLevel(SharedPreferences pref) 
	{
		if (pref == null)
		{
			return DEFAULT_WIFI_LEVEL;
		}

		return pref.getInt(KEY_WIFI_LEVEL, DEFAULT_WIFI_LEVEL);
	}
	
	
	/**
	 * 로그인 회수를 저장한다.
	 * @param context
	 * @param nCnt
	 */
	public static void setLoginCnt(Context context, int nCnt) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_LOGIN_CNT, nCnt);
			editor.commit();

			
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * 로그인 회수를 반환한다.
	 * @param context
	 * @return
	 */
	public static int getLoginCnt(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_LOGIN_CNT;
		}

		return pref.getInt(KEY_LOGIN_CNT, DEFAULT_LOGIN_CNT);
	}
	
	/**
	 * 인터넷이 끊겼을 때 학습회수를 저장한다.
	 * @param context
	 * @param nCnt
	 */
	public static void setOfflineStudyCnt(Context context, int nCnt) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_OFFLINE_STUDY_CNT, nCnt);
			editor.commit();

			
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * 인터넷이 끊겼을 때 학습회수를 반환한다.
	 * @param context
	 * @return
	 */
	public static int getOfflineStudyCnt(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_OFFLINE_STUDY_CNT;
		}

		return pref.getInt(KEY_OFFLINE_STUDY_CNT, DEFAULT_OFFLINE_STUDY_CNT);
	}
	
	/**
	 * 가이드를 다시 표시할 것인지를 저장한다.
	 * @param context
	 * @param isShow
	 * @return
	 */
	public static boolean setShowGuide(Context context, boolean isShow) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_SHOW_GUIDE, isShow);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * 학습하기 가이드를 다시 표시할 것인지를 저장한다.
	 * @param context
	 * @param isShow
	 * @return
	 */
	public static boolean setShowLearningGuide(Context context, boolean isShow) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_SHOW_LEARNING_GUIDE, isShow);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 사용자 가이드를 다시 표시할 것인지를 저장한다.
	 * @param context
	 * @param isShow
	 * @return
	 */
	public static boolean setShowUserGuide(Context context, boolean isShow) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_SHOW_USER_GUIDE, isShow);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * 가이드를 다시 표시할 것인지 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getShowGuide(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_SHOW_GUIDE;
		}

		return pref.getBoolean(KEY_SHOW_GUIDE, DEFAULT_SHOW_GUIDE);
	}
	
	/**
	 * 학습하기 가이드를 다시 표시할 것인지 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getShowLearningGuide(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_SHOW_LEARNING_GUIDE;
		}
		
		return pref.getBoolean(KEY_SHOW_LEARNING_GUIDE, DEFAULT_SHOW_LEARNING_GUIDE);
	}
	
	/**
	 * 사용자 가이드를 다시 표시할 것인지 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getShowUserGuide(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_SHOW_GUIDE;
		}
		
		return pref.getBoolean(KEY_SHOW_USER_GUIDE, DEFAULT_SHOW_LEARNING_GUIDE);
	}
	
	/**
	 * 진단평가 페이지학습에 대한 가이드를 다시 표시할 것인지를 저장한다.
	 * @param context
	 * @param isShow
	 * @return
	 */
	public static boolean setShowLearningGuideForPageStudy(Context context, boolean isShow) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putBoolean(KEY_SHOW_LEARNING_GUIDE_FOR_PAGE_STUDY, isShow);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * 진단평가 페이지학습에 대한 가이드를 다시 표시할 것인지 가져온다.
	 * @param context
	 * @return
	 */
	public static boolean getShowLearningGuideForPageStudy(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_SHOW_LEARNING_GUIDE_FOR_PAGE_STUDY;
		}

		return pref.getBoolean(KEY_SHOW_LEARNING_GUIDE_FOR_PAGE_STUDY, DEFAULT_SHOW_LEARNING_GUIDE_FOR_PAGE_STUDY);
	}
	
	
	
	
	/**
	 * Stores the mode string under ShowNoti_MODE. A null context makes this return false.
	 */
	public static boolean setShowNoti(Context context, String showMode) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putString(ShowNoti_MODE, showMode);
			editor.commit();
			
			return true;
		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
		return false;
	}	
	
	/**
	 * 알림 표시 모드를 가져온다.
	 * @param context
	 * @return
	 */
	public static String getIsShowNoti(Context context)
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return "";
		}
		
		// Falls back to the isShowNoti field when the show_noti key is absent. With a null
		// context, the empty literal is returned instead.
		return pref.getString(ShowNoti_MODE, isShowNoti);
	}
	
	/**
	 * 영상의 마지막 멈춘 시간을 저장한다.
	 * @param context
	 * @param hash_key
	 * @param studyTime
	 */
	public static void setVideoStudyTime(Context context, String hash_key, int studyTime) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			// hash_key shares this file with every fixed KEY_ constant, so it must not equal any
			// of them or it will overwrite that setting.
			editor.putInt(hash_key, studyTime);
			editor.commit();

		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 영상의 마지막 멈춘 시간을 반환한다.
	 * @param context
	 * @param hash_key
	 * @return
	 */
	public static int getVideoStudyTime(Context context, String hash_key)
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return 0;
		}

		// Returns 0 when nothing is stored for this key. SharedPreferences throws
		// ClassCastException if the key holds a non-int value, and that exception is not caught
		// here.
		return pref.getInt(hash_key, 0);
	}
	
	/**
	 * 영상의 마지막 멈춘 시간을 삭제한다.
	 * @param context
	 * @param hash_key
	 */
	public static void removeVideoStudyTime(Context context, String hash_key) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			// Removing a key that is not present leaves the file unchanged.
			editor.remove(hash_key);
			editor.commit();

		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Stores the repeat count as given, with no range check.
	 */
	public static void setCurRepeatCnt(Context context, int repCnt) 
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_CUR_REPEAT_CNT, repCnt);
			editor.commit();

		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
	}
	
	
	public static int getCurRepeatCnt(Context context)	
	{
		SharedPreferences pref = getPref(context);
		if (pref == null)
		{
			return DEFAULT_CUR_REPEAT_CNT;
		}

		return pref.getInt(KEY_CUR_REPEAT_CNT, DEFAULT_CUR_REPEAT_CNT);
		
	}
	
	/**
	 * Stores the repeat index as given, with no range check.
	 */
	public static void setCurRepeatIndex(Context context, int repIdx)
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putInt(KEY_CUR_REPEAT_INDEX, repIdx);
			editor.commit();

		} catch (Exception e) 
		{
			
			e.printStackTrace();
		}
		
	}
	
	
	public static int getCurRepeatIndex(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_CUR_REPEAT_INDEX;
		}
		
		return pref.getInt(KEY_CUR_REPEAT_INDEX, DEFAULT_CUR_REPEAT_INDEX);
	}
	
	
	/**
	 * Any float is accepted and stored unchanged.
	 */
	public static void setVidSpeed(Context context, float speed)
	{
		SharedPreferences pref = getPref(context);
		
		try 
		{
			Editor editor = pref.edit();
			editor.putFloat(KEY_VID_SPEED, speed);
			editor.commit();
			
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
	}
	

	public static float getVidSpeed(Context context) 
	{
		SharedPreferences pref = getPref(context);
		if (pref == null) 
		{
			return DEFAULT_VID_SPEED;
		}
		
		return pref.getFloat(KEY_VID_SPEED, DEFAULT_VID_SPEED);
	}
	
	/**
	 * 설정된 음량을 형식에 맞게 정보를 맞춤한다.
	 * @param value
	 * @return
	 */
	public static int correctEchoVolume(int value) 
	{
		// Snaps any volume to one of four steps: up to 5 gives 0, 6 to 15 gives 10, 16 to 25 gives
		// 20, anything larger gives 40. For example 12 becomes 10, 26 becomes 40, and a negative
		// value becomes 0. The bounds are inclusive.
		if (value <= 5)
		{
			return 0;
		} else if (value <= 15) 
		{
			return 10;
		} else if (value <= 25) 
		{
			return 20;
		} else 
		{
			return 40;
		}
	}
}
