/*
 * Builds the server URLs and local file paths for a study unit's media, and uses them to find
 * which files still need downloading and how much of a unit is already on the device. The
 * download-list methods return a Hashtable from server URL to local path and add an entry only
 * when the local file is missing, so a caller can fetch each pair and call again. The percent
 * methods walk the same local paths and count files present against files expected from database
 * counts, returning 0 to 100. The path getters, getVTag, mkdirs and the file helpers are shared by
 * all of these.
 */
package com.zalravan.hssb.student.standard.util;

import android.content.Context;
import android.net.Uri;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ContentsUtil {
	private static final String TAG = "[ContentsUtil]";
	
	
	// 다운로드 받을 URL
	public static String			CONTENT_URL			= ServiceCommon.SERVER_URL + "smartbefly/contents/study/%d/%d/%d_%d_%d";
	/**
	 * Server postfixes pair with local ones: text-suffixed files such as ".yda.txt" and ".tag.txt"
	 * are saved without ".txt", while the video and mp3 postfixes are used unchanged on both
	 * sides. Patterns holding %d are appended to a prefix and then passed to String.format, e.g.
	 * "_p_%d.yda" with 3 gives "_p_3.yda".
	 */
	private static final String	ANITALK_POSTFIX		= "_%d.mp4";
	public static final String	AUDIO_POSTFIX		= ".yda.txt";
	private static final String	BODY_POSTFIX		= "_b.yda.txt";
	private static final String	BODY_VIDEO_POSTFIX	= "_b.mp4";
	private static final String	MOVIE_POSTFIX		= "_1.mp4";
	private static final String	SENTENCE_POSTFIX	= "_p_%d.yda.txt";
	private static final String	VIDEO_LOCAL_POSTFIX	= "_v_%d.mp4";
	private static final String	DICTATION_POSTFIX	= "_d_%d.yda.txt";
	private static final String	WORD_POSTFIX		= ".mp3";
	private static final String VANISHING_POSTFIX	= "_vc_%d.yda.txt"; 
	
	
	/**
	 * Word audio is fetched from one flat folder by word alone, but saved under the unit's own
	 * folder via WORD_LOCAL_PATH.
	 */
	private static final String	WORD_URL			= ServiceCommon.SERVER_URL + "smartbefly/contents/word/";
	public static final String	TAG_POSTFIX			= ".tag.txt";

	public static final String	TAG_LOCAL_POSTFIX	= ".tag";
	public static final String	POPUPSTUDY_POSTFIX	= ".zip";
	public static final String	AUDIO_LOCAL_POSTFIX	= ".yda";
	public static final String	BODY_LOCAL_POSTFIX	= "_b.yda";
	private static final String	SENTENCE_LOCAL_POSTFIX	= "_p_%d.yda";
	private static final String	VANISHING_LOCAL_POSTFIX	= "_vc_%d.yda";
	private static final String	DICTATION_LOCAL_POSTFIX	= "_d_%d.yda";
	
	// 액션수행후 만들어지는 로컬 파일 경로
	private static final String	CONTENT_LOCAL_PATH	= ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d/";

	// 다운로드 받은 로컬파일 경로와 이름
	public static final String	DIRECTORY_POSTFIX		= "/";
	/**
	 * Takes series, book and unit, then the same three again: the first three pick the folder and
	 * the last three form the file stem. For series 3, book 2, unit 15 this gives
	 * STUDY_CONTENT_PATH + "3/2/15/3_2_15", matching CONTENT_URL's ".../3/2/3_2_15"; every
	 * per-unit getter here formats it with the arguments in that order.
	 */
	public static final String	CONTENT_LOCAL_FILE_PREFIX	= ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d/%d_%d_%d";
	/**
	 * Same folder as CONTENT_LOCAL_PATH, so word mp3 files sit beside the unit's other content.
	 */
	private static final String	WORD_LOCAL_PATH			= ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d/";	
	

	/**
	 * Page images are filed by series and page number; PAGE_POSTFIX takes series, page, a type
	 * string and a number, e.g. "3_12_S_0.jpg".
	 */
	public static final String	PAGE_LOCAL_PATH			= ServiceCommon.THUMBNAIL_PATH + "%d/%d/";	
	public static String		PAGE_URL				= ServiceCommon.SERVER_URL + "smartbefly/contents/page/%d/%d/";
	public static final String	PAGE_POSTFIX			= "%d_%d_%s_%d.jpg";

	/**
	 * The third field is the string unit code, not a number. Like CONTENT_URL and PAGE_URL this
	 * field is not final, so whatever value it holds at call time is the one formatted.
	 */
	public static String	CONTENT_POPUP_URL			= ServiceCommon.SERVER_URL + "smartbefly/contents/studyExt/HomeStudy/%d/%d/%s";
	
	// 액션수행후 만들어지는 로컬 파일 경로
	public static final String	CONTENT_LOCAL_POPUP_PATH	= ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d/%d_%d_%d/";
	/**
	 * Identical to CONTENT_LOCAL_FILE_PREFIX; CONTENT_LOCAL_POPUP_PATH is this stem plus "/", the
	 * directory the download checks accept in place of the zip.
	 */
	public static final String	CONTENT_LOCAL_POPUP_FILE_PREFIX	= ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d/%d_%d_%d";
	

	/**
	 * 다운로드 받아야 할 페이지 이미지 목록 (URL -> 로컬 경로)
	 */
	public static Map<String, String> getDownloadPageList(Context context, DatabaseData.DownloadStudyUnit mDownloadStudyUnit, int iPageNo) {
		// Only page rows for this series, page and unit are considered; with no rows the returned
		// map is empty and not even the type "S", number 0 image is requested.
		DatabaseUtil mDatabaseUtil = DatabaseUtil.getInstance(context);
		Map<String, String> mPageList = new Hashtable<String, String>();
		String sTempUrl = String.format(PAGE_URL, mDownloadStudyUnit.mSeriesNo, iPageNo);
		String sTempPath = String.format(PAGE_LOCAL_PATH, mDownloadStudyUnit.mSeriesNo, iPageNo);
		ArrayList<StudyData.PageInfo> sPageInfoList =mDatabaseUtil.selectPageInfo(mDownloadStudyUnit.mSeriesNo, iPageNo, mDownloadStudyUnit.mStudyUnitNo);
		if(sPageInfoList.size() > 0){
			// Whenever rows exist, the type "S", number 0 image is listed first, then one image
			// per row.
			String sFileName =String.format(PAGE_POSTFIX, mDownloadStudyUnit.mSeriesNo, iPageNo, "S", 0 );
			String sPageFile =  sTempPath + sFileName;
			if(isFileExist(sPageFile) == false){
				// The value check stops a second entry for the same local path; it is a linear
				// scan of the map's values.
				if(mPageList.containsValue(sPageFile) == false){
					mPageList.put(sTempUrl + sFileName, sPageFile);
				}
			}			
			
			// Rows sharing type and number build the same file name and path, so they yield a
			// single entry.
			for( int i = 0 ;i<sPageInfoList.size(); i++){
				StudyData.PageInfo mPageInfo = sPageInfoList.get(i);
				sFileName = String.format(PAGE_POSTFIX, mDownloadStudyUnit.mSeriesNo, iPageNo, mPageInfo.mType, mPageInfo.mPageNo );
				sPageFile = sTempPath + sFileName;
				if(isFileExist(sPageFile) == false){
					if(mPageList.containsValue(sPageFile) == false){
						mPageList.put(sTempUrl + sFileName, sPageFile);
					}
				}
			}
		}
		
		
		return mPageList;
	}
	/**
	 * Which kinds of file are listed depends on the unit's flags and counts; mWordQuestionList
	 * must not be null since its size is read. Because keys are URLs, two kinds that built the
	 * same URL would keep only the later path.
	 */
	public static Map<String, String> getDownloadContentList(DatabaseData.DownloadStudyUnit mDownloadStudyUnit) {
		Map<String, String> mContentList = new Hashtable<String, String>();

		// For series 3, book 2, unit 15 the base URL ends in "study/3/2/3_2_15", to which each
		// kind's postfix is appended.
		String sTempUrl = String.format(CONTENT_URL, mDownloadStudyUnit.mSeriesNo, mDownloadStudyUnit.mBookNo,
				mDownloadStudyUnit.mSeriesNo, mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo);



		String sPopupUrl = String.format(CONTENT_POPUP_URL, mDownloadStudyUnit.mSeriesNo, mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitCode );
		
		
		
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, mDownloadStudyUnit.mSeriesNo,
				mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo, mDownloadStudyUnit.mSeriesNo,
				mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo);
		
		
		//워드 파일 저장 경로
		String sTempWordPath = String.format(WORD_LOCAL_PATH, mDownloadStudyUnit.mSeriesNo,
				mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo );

		String sFileName = "";
		String sFileUrl = "";
		
		// 1. 태그파일
		sFileName = sTempPath + TAG_LOCAL_POSTFIX;
		// The video count is read from the local tag file, so videos are listed only once the tag
		// exists: on a first call with CDN audio and no tag, only the tag is queued, and a later
		// call after it is saved adds the videos. When mIsCdnAudio is false the else branch runs
		// with no tag file, getVTag returns 0 and no videos are listed.
		if (isFileExist(sFileName) == false && mDownloadStudyUnit.mIsCdnAudio == true) {
			mContentList.put(sTempUrl + TAG_POSTFIX, sFileName);
		}else{
			int iVTag = getVTag(sFileName);
			for (int i = 1; i <= iVTag; i++) {
				// 2. 비디오 영상
				sFileName = String.format(sTempPath + VIDEO_LOCAL_POSTFIX, i);
				if (isFileExist(sFileName) == false) {
					sFileUrl = String.format(sTempUrl + VIDEO_LOCAL_POSTFIX, i);
					mContentList.put(sFileUrl, sFileName);
				}
			}
		}
		// 3. 원본 음성
		sFileName = sTempPath + AUDIO_LOCAL_POSTFIX;
		// The same CDN-audio flag gates the original audio, fetched as ".yda.txt" and saved as
		// ".yda".
		if (isFileExist(sFileName) == false && mDownloadStudyUnit.mIsCdnAudio == true) {
			mContentList.put(sTempUrl + AUDIO_POSTFIX, sFileName);
		}
		
		// 4. 본문 음성
		if(mDownloadStudyUnit.mIsCdnBFile == true){
			sFileName = sTempPath + BODY_LOCAL_POSTFIX;
			
			if (isFileExist(sFileName) == false) {
				mContentList.put(sTempUrl + BODY_POSTFIX, sFileName);
			}
		}
		// 5. 본문 동영상
		if(mDownloadStudyUnit.mIsCdnVideoFile){
			sFileName = sTempPath + BODY_VIDEO_POSTFIX;
			if (isFileExist(sFileName) == false) {
				mContentList.put(sTempUrl + BODY_VIDEO_POSTFIX, sFileName);
			}
		}
		
		
		// 6. 문장분리
		for (int i = 1; i <= mDownloadStudyUnit.mSentenceQuestionCnt; i++) {
			sFileName = String.format(sTempPath + SENTENCE_LOCAL_POSTFIX, i);
			if (isFileExist(sFileName) == false) {
				mContentList.put(String.format(sTempUrl + SENTENCE_POSTFIX, i), sFileName);
			}
		}
		
		// 7. 빈칸 채우기
		for (int i = 1; i <= mDownloadStudyUnit.mVanishingQuestionCnt; i++) {
			sFileName = String.format(sTempPath + VANISHING_LOCAL_POSTFIX, i);
			if (isFileExist(sFileName) == false) {
				mContentList.put(String.format(sTempUrl + VANISHING_POSTFIX, i), sFileName);
			}
		}

		// 8. 단어앱.
		for (int i = 0; i < mDownloadStudyUnit.mWordQuestionList.size(); i++) {
			String sWord = mDownloadStudyUnit.mWordQuestionList.get(i);
			// This word-to-file-name mapping is repeated in getUnitContentDownlaodPercent and
			// getWordFilePath and must stay the same in all three, or saved files will not be
			// found. Example: "don’t" becomes "don`t", stored as sTempWordPath + "don`t.mp3" and
			// fetched from WORD_URL + "don`t.mp3".
			sWord = sWord.replace("?", "^");
			sWord = sWord.replaceAll("\u2019", "`");
			sFileName = sTempWordPath  + sWord + WORD_POSTFIX;
			if (isFileExist(sFileName) == false) {
				mContentList.put(WORD_URL + sWord + WORD_POSTFIX, sFileName);
			}
		}
		
		// 9. 받아쓰기
		if(mDownloadStudyUnit.mDictationCnt != 99){
			for (int i = 1; i <= mDownloadStudyUnit.mDictationCnt; i++) {
				sFileName = String.format(sTempPath + DICTATION_LOCAL_POSTFIX, i);
				if (isFileExist(sFileName) == false) {
					mContentList.put(String.format(sTempUrl + DICTATION_POSTFIX, i), sFileName);
				}
			}
		}
		

		if(mDownloadStudyUnit.mIsCdnZip == true){
			
			sFileName = sTempPath + POPUPSTUDY_POSTFIX;
			// The directory with the same stem as the zip, the same path getPopupContentsPath
			// returns.
			String sDirPath = sTempPath + DIRECTORY_POSTFIX;
			// Every occurrence of "5880" anywhere in the popup URL is replaced with "5881" before
			// ".zip" is appended; getDownloadSmartStudyContentList does the same swap.
			sPopupUrl = sPopupUrl.replaceAll("5880", "5881");
			
			// Either the zip or its directory counts as present, the same rule the percent methods
			// apply.
			if (isFileExist(sFileName) == false && isFileExist(sDirPath) == false) {
				mContentList.put(sPopupUrl + POPUPSTUDY_POSTFIX, sFileName);
			}
		}
		
		
			
		return mContentList;
	}
	
	
	/**
	 * 태그 파일과 비디오 영상만 다운로드 목록에 넣는 Version
	 */
	public static Map<String, String> getExtraDownloadContentList(DatabaseData.DownloadStudyUnit mDownloadStudyUnit) {
		// Repeats only steps 1 and 2 of getDownloadContentList: the tag when missing and CDN audio
		// is set, otherwise the missing videos counted from the local tag file.
		Map<String, String> mContentList = new Hashtable<String, String>();

		String sTempUrl = String.format(CONTENT_URL, mDownloadStudyUnit.mSeriesNo, mDownloadStudyUnit.mBookNo,
				mDownloadStudyUnit.mSeriesNo, mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo);

		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, mDownloadStudyUnit.mSeriesNo,
				mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo, mDownloadStudyUnit.mSeriesNo,
				mDownloadStudyUnit.mBookNo, mDownloadStudyUnit.mStudyUnitNo);

		String sFileName = "";
		String sFileUrl = "";
		
		// 1. 태그파일
		sFileName = sTempPath + TAG_LOCAL_POSTFIX;
		if (isFileExist(sFileName) == false && mDownloadStudyUnit.mIsCdnAudio == true) {
			mContentList.put(sTempUrl + TAG_POSTFIX, sFileName);
		} else {
			int iVTag = getVTag(sFileName);
			for (int i = 1; i <= iVTag; i++) {
				// 2. 비디오 영상
				sFileName = String.format(sTempPath + VIDEO_LOCAL_POSTFIX, i);
				if (isFileExist(sFileName) == false) {
					sFileUrl = String.format(sTempUrl + VIDEO_LOCAL_POSTFIX, i);
					mContentList.put(sFileUrl, sFileName);
				}
			}
		}
	
		return mContentList;
	}	
	
	
	// Review 음성앱 다운로드를 위한 파일 목록 조사.
	public static Map<String, String> getDownloadSmartStudyContentList(DatabaseData.ReviewStudyAudio mReviewStudyAudio,
			DatabaseData.ReviewStudyAudioUnit mReviewStudyAudioUnit) {
		// Series and book come from the review audio record, while unit number and code come from
		// the unit record.
		Map<String, String> mContentList = new Hashtable<String, String>();

		String sTempUrl = String
				.format(CONTENT_URL, mReviewStudyAudio.mSeriesNo, mReviewStudyAudio.mBookNo,
						mReviewStudyAudio.mSeriesNo, mReviewStudyAudio.mBookNo, mReviewStudyAudioUnit.mStudyUnitNo);

		String sPopupUrl = String
				.format(CONTENT_POPUP_URL, mReviewStudyAudio.mSeriesNo, mReviewStudyAudio.mBookNo, mReviewStudyAudioUnit.mStudyUnitCode);

		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, mReviewStudyAudio.mSeriesNo,
				mReviewStudyAudio.mBookNo, mReviewStudyAudioUnit.mStudyUnitNo, mReviewStudyAudio.mSeriesNo,
				mReviewStudyAudio.mBookNo, mReviewStudyAudioUnit.mStudyUnitNo);

		String sFileName = "";
		String sFileUrl = "";
		
		// 1. 태그파일
		sFileName = sTempPath + TAG_LOCAL_POSTFIX;
		// Unlike getDownloadContentList, the tag and the original audio here are requested without
		// checking any CDN flag.
		if (isFileExist(sFileName) == false) {
			mContentList.put(sTempUrl + TAG_POSTFIX, sFileName);
		} else {
			int iVTag = getVTag(sFileName);
			for (int i = 1; i <= iVTag; i++) {
				// 2. 비디오 영상
				sFileName = String.format(sTempPath + VIDEO_LOCAL_POSTFIX, i);
				if (isFileExist(sFileName) == false) {
					sFileUrl = String.format(sTempUrl + VIDEO_LOCAL_POSTFIX, i);
					mContentList.put(sFileUrl, sFileName);
				}
			}
		}
		// 3. 원본 음성
		sFileName = sTempPath + AUDIO_LOCAL_POSTFIX;
		if (isFileExist(sFileName) == false) {
			mContentList.put(sTempUrl + AUDIO_POSTFIX, sFileName);
		}

		if (mReviewStudyAudioUnit.mIsCdnZip == true) {

			sFileName = sTempPath + POPUPSTUDY_POSTFIX;
			String sDirPath = sTempPath + DIRECTORY_POSTFIX;
			sPopupUrl = sPopupUrl.replaceAll("5880", "5881");

			if (isFileExist(sFileName) == false && isFileExist(sDirPath) == false) {
				mContentList.put(sPopupUrl + POPUPSTUDY_POSTFIX, sFileName);
			}
		}

		return mContentList;
	}

	// /////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////
	// //////////////////// 단원에 대한 전부 다운로드 여부 확인을
	// 위한 함수 복사/붙여 넣기 때문에.. 주의 메소드 수정시 getDownloadContentList()
	// 와 꼭 동일처리 되어야 함!!
	// /////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////
	public static int getUnitContentDownlaodPercent(Context context, int iStudyNo, int iSeriesNo, int iBookNo,
			int iPageNo, int iUnitNo, String sUnitCode, int []iCount) {
		// Counts files present against files expected for one unit, covering the kinds
		// getDownloadContentList lists plus the page images getDownloadPageList lists. Expected
		// counts come from the database rather than from a DownloadStudyUnit; when iCount is not
		// null it receives the totals.
		DatabaseUtil mDatabaseUtil = DatabaseUtil.getInstance(context);
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iUnitNo, iSeriesNo, iBookNo,
				iUnitNo);

		String sTempPagePath = String.format(PAGE_LOCAL_PATH, iSeriesNo, iPageNo);
		String sTempPageUrl = String.format(PAGE_URL, iSeriesNo, iPageNo);
		
		//워드 파일 저장 경로
		String sTempWordPath = String.format(WORD_LOCAL_PATH, iSeriesNo, iBookNo, iUnitNo);
		

		String sFileName = "";

		int iTotoalSize = 0;
		int iDownlaodedSize = 0;
		int iVTag = 0;

		
		//0. Tag & Vedio
		if(isFileExist(sTempPath + TAG_LOCAL_POSTFIX)){
			iDownlaodedSize ++;

			// iVTag stays 0 when the tag file is missing, so no videos are expected yet.
			iVTag = getVTag(sTempPath + TAG_LOCAL_POSTFIX);
			
			for (int i = 1; i <= iVTag; i++) {
				// 2. 비디오 영상
				sFileName = String.format(sTempPath + VIDEO_LOCAL_POSTFIX, i);
				if (isFileExist(sFileName)) {
					iDownlaodedSize++;
				}
			}
		}
		
		//1. 원글 오디오 
		sFileName = sTempPath + AUDIO_LOCAL_POSTFIX;
		if (isFileExist(sFileName) == true) {
			iDownlaodedSize += 1;
		}
		
		// 본문 음성
		boolean sIsVideoBody = mDatabaseUtil.isExistBody(iStudyNo, sUnitCode);
		if (sIsVideoBody) {
			iTotoalSize += 1;
			sFileName = sTempPath + BODY_LOCAL_POSTFIX;
			if (isFileExist(sFileName) == true) {
				iDownlaodedSize += 1;
			}
		}
		// 본문 동영상
		boolean sIsBodyVideo = mDatabaseUtil.isExistBodyVideo(iStudyNo, sUnitCode);
		if(sIsBodyVideo) {
			iTotoalSize += 1;
			sFileName = sTempPath + BODY_VIDEO_POSTFIX;
			if (isFileExist(sFileName) == true) {
				iDownlaodedSize += 1;
			}
		}


		
		// 6. 문장분리
		int iSentenceQuestionCount = mDatabaseUtil.selectSentenceQuestionCount(iStudyNo, sUnitCode);
		
		
		for (int i = 1; i <= iSentenceQuestionCount; i++) {
			iTotoalSize += 1;
			sFileName = String.format(sTempPath + SENTENCE_LOCAL_POSTFIX, i);
			if (isFileExist(sFileName) == true) {
				iDownlaodedSize += 1;
			}
		}
		
		// 7. 빈칸채우기
		int iVanishingQuestionCount = mDatabaseUtil.selectVanishingQuestionCount(iStudyNo, sUnitCode);
		for (int i = 1; i <= iVanishingQuestionCount; i++) {
			iTotoalSize += 1;
			sFileName = String.format(sTempPath + VANISHING_LOCAL_POSTFIX, i);
			if (isFileExist(sFileName) == true) {
				iDownlaodedSize += 1;
			}
		}

		
		// 8. 단어앱
		ArrayList<String> mWordQuestionList = mDatabaseUtil.selectWordQuestionWordList(iStudyNo, sUnitCode);
		for (int i = 0; i < mWordQuestionList.size(); i++) {
			iTotoalSize += 1;
			String sWord = mWordQuestionList.get(i);
			sWord = sWord.replace("?", "^");
			sWord = sWord.replaceAll("\u2019", "`");
			sFileName = sTempWordPath + sWord + WORD_POSTFIX;
			if (isFileExist(sFileName) == true) {
				iDownlaodedSize += 1;
			}
		}
		
		// 9. 받아쓰기
		int iDictationCount = mDatabaseUtil.selectDictationCount(iStudyNo, sUnitCode);
		for (int i = 1; i <= iDictationCount; i++) {
			iTotoalSize += 1;
			sFileName = String.format(sTempPath + DICTATION_LOCAL_POSTFIX, i);
			if (isFileExist(sFileName) == true) {
				iDownlaodedSize += 1;
			}
		}
		// 12. 팝업용 컨텐츠
		
		boolean sIsExistZip = mDatabaseUtil.isExistZip(iStudyNo, sUnitCode);
		if(sIsExistZip){
			iTotoalSize += 1;
			
			sFileName = sTempPath + POPUPSTUDY_POSTFIX;
			String sDirPath = sTempPath + DIRECTORY_POSTFIX;
	
			// Either the zip or its extracted directory counts as one downloaded item.
			if (isFileExist(sFileName) == true || isFileExist(sDirPath) == true) {
				iDownlaodedSize += 1;
			}
		}
		
		//Page 패턴...
		int iPageSize = 0;
		// Mirrors getDownloadPageList for the same series, page and unit, with an added null check
		// on the row list.
		ArrayList<StudyData.PageInfo> sPageInfoList = mDatabaseUtil.selectPageInfo(iSeriesNo, iPageNo, iUnitNo);
		if( sPageInfoList!= null && sPageInfoList.size() > 0){
			Map<String, String> mPageList = new Hashtable<String, String>();
			String sPageFile = "";

			sFileName =String.format(PAGE_POSTFIX, iSeriesNo, iPageNo, "S", 0);
			sPageFile =  sTempPagePath + sFileName;
			
			if(isFileExist(sPageFile) == true){
				iDownlaodedSize += 1;
			}

			// Starts at 1 for the type "S", number 0 image; each distinct row file name adds one,
			// so two rows with different names give 3 expected images.
			iPageSize = 1;
			for( int i = 0 ;i<sPageInfoList.size(); i++){
				StudyData.PageInfo mPageInfo = sPageInfoList.get(i);
				sFileName = String.format(PAGE_POSTFIX,  iSeriesNo, iPageNo, mPageInfo.mType, mPageInfo.mPageNo );
				sPageFile = sTempPagePath + sFileName;
				
				// The map holds file names as values, so this check skips rows that repeat a name
				// already counted.
				if(!mPageList.containsValue(sFileName) ){
					mPageList.put(sTempPageUrl + sFileName, sFileName);
					iPageSize++;
					if(isFileExist(sPageFile) == true){
						iDownlaodedSize += 1;
					}
				}
			}
			iTotoalSize  += iPageSize;
		}

		// 태그 + 원글 오디오, 비디오 영상
		iTotoalSize += (mDatabaseUtil.isExistAudio(iStudyNo, sUnitCode) ? 2 : 0) + iVTag;

		// Truncates toward zero: 7 of 9 gives 77.7, returned as 77.
		int iContentDownlaodPercent = (int) (((double) iDownlaodedSize / (double) iTotoalSize) * 100);

		Log.e(TAG, "contentDownlaodPercent :  " + iContentDownlaodPercent);
		
		// iCount must have at least two slots: index 0 gets the total, index 1 the downloaded
		// count.
		if(iCount != null){
			iCount[0] = iTotoalSize;
			iCount[1] = iDownlaodedSize;
		}
		
		// Equal counts return 100, including the case where both are 0.
		if( iTotoalSize == iDownlaodedSize) return 100;
		else
			return iContentDownlaodPercent;
	}
	
	// /////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////
	// 스마트 스터디 단원에 대한 전부 다운로드 여부 확인을 -> 다운로드 퍼센트 계산 위한 함수
	// /////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////
	public static int getUnitSmartStudyContentDownlaodPercent(Context context, int iStudyNo, int iSeriesNo, int iBookNo,
			int iPageNo, int iUnitNo, String sUnitCode) {
		// A smaller version of the unit percent: it counts only the tag, videos, original audio,
		// popup zip and page images, and has no iCount output.
		DatabaseUtil mDatabaseUtil = DatabaseUtil.getInstance(context);
		
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iUnitNo, iSeriesNo,	iBookNo, iUnitNo);
		String sTempPagePath = String.format(PAGE_LOCAL_PATH, iSeriesNo, iPageNo);
		String sTempPageUrl = String.format(PAGE_URL, iSeriesNo, iPageNo);
		
		String sFileName = "";
		int iTotoalSize = 0;
		int iDownlaodedSize = 0;
		int iVTag = 0;

		//0. Tag & Vedio
		if(isFileExist(sTempPath + TAG_LOCAL_POSTFIX)){
			
			iDownlaodedSize ++;

			iVTag = getVTag(sTempPath + TAG_LOCAL_POSTFIX);
			
			for (int i = 1; i <= iVTag; i++) {
				// 2. 비디오 영상
				sFileName = String.format(sTempPath + VIDEO_LOCAL_POSTFIX, i);
				if (isFileExist(sFileName)) {
					iDownlaodedSize++;
				}
			}
		}
		
		//1. 원글 오디오 
		sFileName = sTempPath + AUDIO_LOCAL_POSTFIX;
		if (isFileExist(sFileName)) {
			iDownlaodedSize += 1;
		}
		
		// 태그 + 원글 오디오, 비디오 영상
		iTotoalSize  += (mDatabaseUtil.isExistAudio(iStudyNo, sUnitCode) ? 2 : 0) + iVTag;

		// 12. 팝업용 컨텐츠
		
		boolean sIsExistZip = mDatabaseUtil.isExistZip(iStudyNo, sUnitCode);
		if(sIsExistZip){
			iTotoalSize += 1;
			
			sFileName = sTempPath + POPUPSTUDY_POSTFIX;
			String sDirPath = sTempPath + DIRECTORY_POSTFIX;
	
			if (isFileExist(sFileName) == true || isFileExist(sDirPath) == true) {
				iDownlaodedSize += 1;
			}
		}

		
		//Page 패턴..
		int iPageSize = 0;
		ArrayList<StudyData.PageInfo> sPageInfoList = mDatabaseUtil.selectPageInfo(iSeriesNo, iPageNo, iUnitNo);
		if( sPageInfoList!= null && sPageInfoList.size() > 0){
			Map<String, String> mPageList = new Hashtable<String, String>();
			String sPageFile = "";
			
			sFileName =String.format(PAGE_POSTFIX, iSeriesNo, iPageNo, "S", 0);
			sPageFile =  sTempPagePath + sFileName;
			
			if(isFileExist(sPageFile) == true){
				iDownlaodedSize += 1;
			}
			
			iPageSize = 1;
			for( int i = 0 ;i<sPageInfoList.size(); i++){
				StudyData.PageInfo mPageInfo = sPageInfoList.get(i);
				sFileName = String.format(PAGE_POSTFIX,  iSeriesNo, iPageNo, mPageInfo.mType, mPageInfo.mPageNo );
				sPageFile = sTempPagePath + sFileName;
				
				if(!mPageList.containsValue(sFileName) ){
					mPageList.put(sTempPageUrl + sFileName, sFileName);
					iPageSize++;
					if(isFileExist(sPageFile) == true){
						iDownlaodedSize += 1;
					}
				}
			}
			iTotoalSize  += iPageSize;
		}

		
		int iContentDownlaodPercent = (int) (((double) iDownlaodedSize / (double) iTotoalSize) * 100);
		Log.e(TAG, "getUnitSmartStudyContentDownlaodPercent :  " + iContentDownlaodPercent);
		
		if( iTotoalSize == iDownlaodedSize) return 100;
		else
			return iContentDownlaodPercent;
	}
	

	/**
	 * 음성용 Content 파일 (_b.yda)
	 */
	public static ArrayList<String> getUnitContentListYda(int seriesno, int bookno, int unitno) {
		// Returns only the local body-audio path, with its ".yda" extension kept.
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, seriesno, bookno, unitno, seriesno, bookno, unitno);
		ArrayList<String> mContentList = new ArrayList<String>();

		mContentList.add(sTempPath + "_b.yda");
		return mContentList;
	}
	

	/**
	 * The main audio is chosen by two flags: without is_micon it is the ".yda" original; with
	 * is_micon and is_alkon it is "_b.yda"; with is_micon alone neither is added.
	 */
	public static ArrayList<String> getUnitContentListYda(int seriesno, int bookno, int unitno, int sentencecount,
			int questioncount, boolean is_micon, boolean is_alkon) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, seriesno, bookno, unitno, seriesno, bookno, unitno);
		ArrayList<String> mContentList = new ArrayList<String>();

		// is_micon also gates the dictation files below, while sentence files are always listed.
		if (!is_micon) {
			// 본문
			mContentList.add(sTempPath + AUDIO_LOCAL_POSTFIX);
		} else if (is_alkon) {
			mContentList.add(sTempPath + "_b.yda");
		}

		// 문장
		for (int i = 1; i <= sentencecount; i++) {
			mContentList.add(String.format(sTempPath + SENTENCE_LOCAL_POSTFIX, i));
		}

		//문제.
		if (!is_micon){
			for (int i = 1; i <= questioncount; i++) {
				mContentList.add(String.format(sTempPath + DICTATION_LOCAL_POSTFIX, i));
			}
		}

		return mContentList;
	}

	/**
	 * Same as the seven-argument version, except that the original audio also needs is_recording.
	 * When is_recording is false, "_b.yda" is added if is_alkon is set, whatever is_micon is.
	 * Vanishing files are listed after dictation, also only without is_micon.
	 */
	public static ArrayList<String> getUnitContentListYda(int seriesno, int bookno, int unitno, int sentencecount, int vanishingcount,
			int questioncount, boolean is_micon, boolean is_alkon, boolean is_recording) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, seriesno, bookno, unitno, seriesno, bookno, unitno);
		ArrayList<String> mContentList = new ArrayList<String>();

		if (!is_micon && is_recording) {
			// 본문
			mContentList.add(sTempPath + AUDIO_LOCAL_POSTFIX);
		} else if (is_alkon) {
			mContentList.add(sTempPath + "_b.yda");
		}

		// 문장
		for (int i = 1; i <= sentencecount; i++) {
			mContentList.add(String.format(sTempPath + SENTENCE_LOCAL_POSTFIX, i));
		}
		
		//문제.
		if (!is_micon){
			for (int i = 1; i <= questioncount; i++) {
				mContentList.add(String.format(sTempPath + DICTATION_LOCAL_POSTFIX, i));
			}
		}
		
		// 빈칸
		if (!is_micon){
			for (int i = 1; i <= vanishingcount; i++) {
				mContentList.add(String.format(sTempPath + VANISHING_LOCAL_POSTFIX, i));
			}
		}
		

		return mContentList;
	}	
	
	/**
	 * tag 파일 path 리턴
	 */
	public static String getTagFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		// The same ".tag" path that getVTag(int, int, int) reads and the download lists check.
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		return sTempPath + TAG_LOCAL_POSTFIX;
	}
	
	/**
	 * 오디오파일 path 리턴
	 */
	public static String getAudioFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		// Returns the ".ogg" name at the audio stem, e.g. ".../3_2_15.ogg"; this only builds the
		// name and neither checks nor creates the file.
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		return extYdaToOgg(sTempPath + AUDIO_LOCAL_POSTFIX);
	}
	

	
	/**
	 * 동영상파일 path 리턴
	 */
	public static String getVideoFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo, int iTagNo) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		// Video paths keep ".mp4" and are not passed through extYdaToOgg.
		String sTempFile = String.format(sTempPath + VIDEO_LOCAL_POSTFIX, iTagNo);
		return sTempFile;
	}
	
	/**
	 * 본문 오디오 Path
	 */
	public static String getBodyFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sTempFile = sTempPath + BODY_LOCAL_POSTFIX;
		// "_b.yda" becomes "_b.ogg".
		return extYdaToOgg(sTempFile);
	}
	
	/**
	 * 본문 비디오 Path
	 */
	public static String getBodyVideoFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sTempFile = sTempPath + BODY_VIDEO_POSTFIX;
		return sTempFile;
	}
	
	/**
	 * 단어 챌린지 Path 
	 */
	public static String getWordFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo, String sWord) {
		
		//워드 파일 저장 경로
		String sTempWordPath = String.format(WORD_LOCAL_PATH, iSeriesNo, iBookNo, iStudyUnitNo);
		
		// Same word-to-file-name mapping as in the download list and percent method.
		String sWordTemp = sWord.replace("?", "^");
		sWordTemp = sWordTemp.replaceAll("\u2019", "`");
		String sFileName = sTempWordPath  + sWordTemp + WORD_POSTFIX;
		
		return sFileName;
	}
	
	/**
	 * 문장 분리 Path 
	 */
	public static String getSentenceFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo, int iSentenceNo) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sFileName = String.format(sTempPath + SENTENCE_LOCAL_POSTFIX, iSentenceNo);
		// "_p_3.yda" becomes "_p_3.ogg".
		return extYdaToOgg(sFileName);
	}
	
	/**
	 * 빈칸 채우기 Path 
	 */
	public static String getVanishingFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo, int iSentenceNo) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sFileName = String.format(sTempPath + VANISHING_LOCAL_POSTFIX, iSentenceNo);
		return extYdaToOgg(sFileName);
	}	

	/**
	 * Dictation Path 
	 */
	public static String getDictationFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo, int iSentenceNo) {
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sFileName = String.format(sTempPath + DICTATION_LOCAL_POSTFIX, iSentenceNo);
		return extYdaToOgg(sFileName);
	}	
	
	
	
	/**
	 * 애니톡 Path
	 */
	public static String getAniTalkFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo, int iAniTalkNo) {
		// Built from CONTENT_URL, so the result is a server URL, not a local path; AniTalk number
		// 4 for series 3, book 2, unit 15 gives ".../study/3/2/3_2_15_4.mp4".
		String sTempPath = String.format(CONTENT_URL , iSeriesNo, iBookNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sTempFile = sTempPath + ANITALK_POSTFIX;
		return  String.format(sTempFile, iAniTalkNo);
	}	
	
	/**
	 * 재생가능한 무비
	 */
	public static String getMovieFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		// Also a server URL, ending in "_1.mp4".
		String sTempPath = String.format(CONTENT_URL , iSeriesNo, iBookNo, iSeriesNo, iBookNo, iStudyUnitNo);
		String sTempFile = sTempPath + MOVIE_POSTFIX;
		return sTempFile;
	}
	
	
	

	/**
	 * 팝업용 콘텐츠 파일 경로 (확장자 제외)
	 */
	public static String getPopupContentsFilePath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		// The stem without extension; appending POPUPSTUDY_POSTFIX gives the zip path the download
		// checks use.
		String sTempPath = String.format(CONTENT_LOCAL_POPUP_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		return sTempPath;
	}
	
	
	/**
	 * 팝업용 콘텐츠 폴더 경로
	 */
	public static String getPopupContentsPath(int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		String sTempPath = String.format(CONTENT_LOCAL_POPUP_PATH, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);
		return sTempPath;
	}	
	
	
	//////////////////////////////////////////////
	////////////////// File 관련.  ////////////////////////
	////////////////////////////////////////
	/**
	 * 확장자 yda -> ogg
	 * @param mediaFileName
	 * @return
	 */
	public static String extYdaToOgg(String mediaFileName) {
		// Replaces every ".yda" in the string, not only at the end; a name without ".yda" is
		// returned unchanged.
		return mediaFileName.replace(AUDIO_LOCAL_POSTFIX, ".ogg");
	}
	
	/**
	 * 파일 있는지 체크
	 * @param sFile
	 * @return
	 */
	public static boolean isFileExist(String sFile){
		// exists() is true for directories as well as files, which lets the same helper check the
		// popup content directory.
		File mFile = new File(sFile);
		return  mFile.exists();
	}
	
	public static void deleteOggFile(int iSeriesNo, int iBookNo, int iStudyUnitNo){
		
		// listFiles returns null when the unit folder is missing or is not a directory, and then
		// nothing is deleted.
		String sPath = String.format(CONTENT_LOCAL_PATH, iSeriesNo, iBookNo, iStudyUnitNo);
		File fList[] = new File(sPath).listFiles();
		
		if(fList == null) return;
		
		for(int i=0; i< fList.length; i++){
			// Any entry whose path contains ".ogg" is deleted; subfolders are not entered and
			// delete results are ignored.
			if(fList[i].getPath().contains(".ogg")){
				fList[i].delete();
			}
		}
	}


	// ///////////////////////////////////////////////
	// / 태그 파일에서 V1 또는 VS1 이 들어있는 줄 수를 셉니다.
	// //////////////////////////////////////////////

	public static int getVTag(String path) {
		// Counts lines containing "V1" or "VS1" as substrings, so a line holding "V12" counts as
		// well, and a line with both counts once. A missing file gives 0; a read error prints its
		// stack trace and returns the count reached so far.
		BufferedReader br = null;
		String strLine = null;
		int iReturn = 0;
		try {
			
			if(!new File(path).exists()){
				return iReturn;
			}
			
			br = new BufferedReader(new FileReader(path));
			while ((strLine = br.readLine()) != null) {

				// V1 또는 VS1 인경우만. 전시자유가 아닌 미디어가 있다고 판단.
				if (strLine.contains("V1") || strLine.contains("VS1")) {
					iReturn++;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the reader on every path, including after an exception while reading.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return iReturn;
	}

	public static int getVTag(int seriesno, int bookno, int unitno) {

		// Builds the same path as getTagFilePath before counting.
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, seriesno, bookno, unitno, seriesno, bookno, unitno);
		sTempPath += TAG_LOCAL_POSTFIX;

		if(isFileExist(sTempPath) == false){
			return 0;
		}

		return getVTag(sTempPath);
	}
	
	// 번들(assets)에 들어있는 빈칸 채우기 파일을 콘텐츠 경로로 복사합니다.
	public static void copyPilotContents(Context context, int iStudyNo, String sUnitCode, int iSeriesNo, int iBookNo, int iStudyUnitNo) {
		// Copies the vanishing-question files bundled in assets into the unit's folder. The count
		// comes from the database; files already present are not overwritten.
		DatabaseUtil mDatabaseUtil = DatabaseUtil.getInstance(context);
		String sTempPath = String.format(CONTENT_LOCAL_FILE_PREFIX, iSeriesNo, iBookNo, iStudyUnitNo, iSeriesNo, iBookNo, iStudyUnitNo);

		String sFileName = "";
		
		// 7. 빈칸 넣기...
		int iVanishingQuestionCount = mDatabaseUtil.selectVanishingQuestionCount(iStudyNo, sUnitCode);
		for (int i = 1; i <= iVanishingQuestionCount; i++) {
			sFileName = String.format(sTempPath + VANISHING_LOCAL_POSTFIX, i);
			if (isFileExist(sFileName) == false) {
				// The last segment of this path contains ".", so mkdirs strips the file name and
				// creates only its folders.
				mkdirs(sFileName);
				sFileName = String.format(sTempPath + VANISHING_LOCAL_POSTFIX, i);
				// The asset name is the local file's name without its folder, e.g.
				// "3_2_15_vc_1.yda".
				String mSrcFile = String.format("%d_%d_%d" + VANISHING_LOCAL_POSTFIX, iSeriesNo, iBookNo, iStudyUnitNo, i);
				
				CommonUtil.copyAssetsToSDCard(context, mSrcFile, sFileName);
			}
		}
	}
	
	
	/**
	 * 경로를 순차적으로 생성합니다.
	 * 
	 * @param filePath 파일 경로(끝에 파일이름이 붙어 있더라도 문제는 없으나 확장자가 '.'으로 포함되어야 합니다.
	 * @return 생성 성공 여부를 반환합니다.
	 */
	public static boolean mkdirs(String filePath) {
	    // Rebuilds the path from its segments, each prefixed by the separator, so the result is
	    // always absolute. A last segment containing "." is taken as a file name and dropped:
	    // "/sdcard/a/3/2/15/3_2_15_vc_1.yda" becomes "/sdcard/a/3/2/15". Returns true when the
	    // folder already exists, otherwise the result of File.mkdirs; null input or no segments
	    // gives false.
	    if (filePath == null) {
	        return false;
	    }
	    StringBuffer buff = new StringBuffer();
	    // Uri parsing treats "?" and "#" as the start of a query or fragment, so they and any text
	    // after them are not part of the segments.
	    List<String> paths = Uri.parse(filePath).getPathSegments();
	    int total = paths.size();
	    for (int i = 0; i < total; i++) {
	        String segment = paths.get(i);
	        if (i == total - 1) {
	            if (!segment.contains(".")) {
	                buff.append(File.separator).append(segment);
	            }
	        } else {
	            buff.append(File.separator).append(segment);
	        }
	    }
	    if (buff.length() > 0) {
	        File dirs = new File(buff.toString());
	        if (dirs.exists()) {
	            return true;
	        }
	        return dirs.mkdirs();
	    }
	    return false;
	}

}
