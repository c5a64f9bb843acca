/*
 * Records the learner's answers for vanishing, sentence, word and exam questions into the
 * StudyData singleton, and reports study status, warnings and log messages to the server or the
 * local database. The sentence and word add methods use the size of the matching result list as
 * the index of the current question, so answers must arrive in question order. Wrong answers are
 * also appended to wrong-question lists, and the update methods take an index into those lists to
 * rewrite the earlier result in place. The updateWrong methods rebuild the wrong lists from the
 * results, and the clear methods empty a result list together with its wrong list. The
 * recording-path helpers build file names from the session fields and a running index that
 * initAudioRecordPath seeds from files already on disk.
 */
package com.zalravan.hssb.student.standard.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no state beyond the log tag; all session state lives in the StudyData singleton, the
 * database and preferences.
 */
public class StudyDataUtil {
	private static final String TAG = StudyDataUtil.class.getSimpleName();
	
	/**
	 * 점멸 결과 할당
	 */
	public static void addVanishingResult(
			String customerAnswer, 
			int isCorrect,
			StudyData.VanishingQuestion question){
		
		// The question is passed in rather than looked up by result count, so it must be non-null;
		// isCorrect is stored as given and nothing is added to any wrong list.
		StudyData info = StudyData.getInstance();
		StudyData.VanishingResult result = new StudyData.VanishingResult();
		result.mIsCorrect = isCorrect;
		result.mQuestionOrder = question.mQuestionOrder;
		result.mCorrectAnswer = question.mTextSentence;
		result.mCustomerAnswer = customerAnswer;
		result.mVanishingQuestionNo = question.mVanishingQuestionNo;
		result.mSoundFile = question.mSoundFile;
		result.mRetryCnt = question.mRetryCnt;
		
		// Results are appended in call order; only clearVanishingResult removes them.
		info.mVanishingResult.add(result);
	}
	
	/* 문장부터 듣기 00. 일반 (개별학습) */
	public static void addSentenceResult(String customerAnswer, int isCorrect) {
		// Uses the regular lists, not the review lists.
		addSentenceResult(customerAnswer, isCorrect, false);
	}
	
	/* 문장부터 듣기 01. isReview ( false 일반(개별학습), else 최종평가) */
	public static void addSentenceResult(
			String customerAnswer,
			int isCorrect,
			boolean isReview) {
		
		Log.i(TAG, "isCorrect = " + isCorrect + ", customerAnswer = " + customerAnswer);
		
		StudyData info = StudyData.getInstance();
		StudyData.SentenceQuestion question = null;
		
		try {
			if(isReview) {
				// The next question is the one at the index equal to the number of results already
				// stored: with 2 review results recorded, question index 2 (the third) is
				// answered. A call after the last question makes get throw
				// IndexOutOfBoundsException, which is caught below, so the answer is dropped.
				int reviewSentenceIndex = info.mReviewSentenceResult.size();
				question = info.mReviewSentenceQuestion.get(reviewSentenceIndex);
			} else {
				int sentenceIndex = info.mSentenceResult.size();
				question = info.mSentenceQuestion.get(sentenceIndex);
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Returning here leaves every list unchanged.
			return;
		}
		
		StudyData.SentenceResult result = new StudyData.SentenceResult();
		result.mIsCorrect = isCorrect;
		result.mQuestionOrder = question.mQuestionOrder;
		result.mCorrectAnswer = question.mSentence;
		result.mCustomerAnswer = customerAnswer;
		result.mSentenceQuestionNo = question.mSentenceQuestionNo;
		result.mSoundFile = question.mSoundFile;
		
		if(isReview) {
			info.mReviewSentenceResult.add(result);
			
			// isCorrect is an int grade rather than a flag: any value below 3 counts as wrong, so
			// 2 puts the question on the wrong list and 3 does not.
			if(result.mIsCorrect < 3) {
				info.mWrongReviewSentenceQuestion.add(question);
			}
		} else {
			info.mSentenceResult.add(result);
			
			if(result.mIsCorrect < 3) {
				// The position in this list is the questionIndex that updateSentenceResult later
				// takes.
				info.mWrongSentenceQuestion.add(question);
			}
		}
	}
	
	/** 문장부터 듣기 02. (개별학습) */
	public static void updateSentenceResult(
			int questionIndex,
			String customerAnswer,
			int isCorrect) {
		
		// questionIndex refers to mWrongSentenceQuestion, not to the full question list.
		Log.i(TAG, "questionIndex = " + questionIndex 
				+ ", isCorrect = " + isCorrect 
				+ ", customerAnswer = " + customerAnswer);
		
		StudyData info = StudyData.getInstance();
		StudyData.SentenceQuestion question = null;
		
		try {
			// An out-of-range index is caught and the method returns without changing anything.
			question = info.mWrongSentenceQuestion.get(questionIndex);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if(question != null) {
			int resultIndex = -1;
			// Linear search by question number; the first matching result wins.
			for(int i = 0; i < info.mSentenceResult.size(); i++) {
				if(info.mSentenceResult.get(i).mSentenceQuestionNo 
						== question.mSentenceQuestionNo) {
					resultIndex = i;
					break;
				}
			}
			
			// With no result for that number, resultIndex stays -1 and nothing is written. The
			// match is rewritten in place, so list size and order stay the same, and the question
			// stays on the wrong list until updateWrongSentenceQuestion rebuilds it.
			if(resultIndex >= 0) {
				StudyData.SentenceResult result = info.mSentenceResult.get(resultIndex);
				
				result.mIsCorrect = isCorrect;
				result.mQuestionOrder = question.mQuestionOrder;
				result.mCorrectAnswer = question.mSentence;
				result.mCustomerAnswer = customerAnswer;
				result.mSentenceQuestionNo = question.mSentenceQuestionNo;
				result.mSoundFile = question.mSoundFile;
			}
		}
	}
	
	/* 단어부터 듣기 00. 일반 (개별 학습) */
	public static void addWordResult(int customerAnswer) {
		// Uses the regular lists, not the review lists.
		addWordResult(customerAnswer, false);
	}
	
	/* 단어부터 듣기 01. isReview ( false 일반(개별학습), else 최종평가) */
	public static void addWordResult(
			int customerAnswer, 
			boolean isReview) {
		
		StudyData info = StudyData.getInstance();
		StudyData.WordQuestion question = null;
		
		try {
			if(isReview) {
				int reviewWordIndex = info.mReviewWordResult.size();
				// Same rule as the sentence method: the result count picks the question, and
				// running past the end is caught and ignored.
				question = info.mReviewWordQuestion.get(reviewWordIndex);
			} else {
				int wordIndex = info.mWordResult.size();
				question = info.mWordQuestion.get(wordIndex);
			}
		} catch (Exception e) {
            e.printStackTrace();
            return;
        }
		
		StudyData.WordResult result = new StudyData.WordResult();
		result.mQuestionOrder = question.mQuestionOrder;
		// Correctness is an exact match of the chosen answer number: answer 2 against mAnswer 3
		// gives false, so the question also goes on the wrong list.
		result.mIsCorrect = customerAnswer == question.mAnswer;
		result.mCorrectAnswer = question.mAnswer;
		result.mCustomerAnswer = customerAnswer;
		result.mWordQuestionNo = question.mWordQuestionNo;
		result.mMeaning = question.mMeaning;
		result.mSoundFile = question.mSoundFile;
		
		if(isReview) {
			info.mReviewWordResult.add(result);
			if(!result.mIsCorrect)
				info.mWrongReviewWordQuestion.add(question);
		} else {
			info.mWordResult.add(result);
			if(!result.mIsCorrect)
				info.mWrongWordQuestion.add(question);
		}
	}
	
	/* 단어부터 듣기 02. (개별학습) */
	public static void updateWordResult(int questionIndex, int customerAnswer) {
		StudyData info = StudyData.getInstance();
		StudyData.WordQuestion question = null;
		
		try {
			// questionIndex refers to mWrongWordQuestion; an out-of-range index returns with no
			// change.
			question = info.mWrongWordQuestion.get(questionIndex);
		} catch (Exception e) {
            e.printStackTrace();
            return;
        }
		
		if(question != null) {
			int resultIndex = 0;
			// Finds the stored result with the same question number so the retry overwrites it.
			for(int i = 0; i < info.mWordResult.size(); i++) {
				if(info.mWordResult.get(i).mWordQuestionNo 
						== question.mWordQuestionNo) {
					resultIndex = i;
					break;
				}
			}
			
			// The result is changed in place, so the wrong list is not touched here; call
			// updateWrongWordQuestion to rebuild it.
			StudyData.WordResult result = info.mWordResult.get(resultIndex);
			
			result.mQuestionOrder = question.mQuestionOrder;
			result.mIsCorrect = customerAnswer == question.mAnswer;
			result.mCorrectAnswer = question.mAnswer;
			result.mCustomerAnswer = customerAnswer;
			result.mWordQuestionNo = question.mWordQuestionNo;
			result.mMeaning = question.mMeaning;
			result.mSoundFile = question.mSoundFile;
		}
	}
	
	/** 단어부터 듣기 02-1. */
	public static void updateWrongWordQuestion() {
		StudyData info = StudyData.getInstance();
		
		// Clearing first and then rebuilding makes the list follow result order, and questions
		// whose results are now correct drop out: results for questions 5, 8 and 9 with only 8
		// wrong give a list holding just question 8.
		info.mWrongWordQuestion.clear();
		
		for (StudyData.WordResult result : info.mWordResult) {
			if(!result.mIsCorrect) {
				int wordNo = result.mWordQuestionNo;
				// The search stops at the first question with that number; a wrong result whose
				// number matches no question adds nothing.
				for (StudyData.WordQuestion question : info.mWordQuestion) {
					if(question.mWordQuestionNo == wordNo) {
						info.mWrongWordQuestion.add(question);
						break;
					}
				}
			}
		}
	}
	
	/** 문장부터 듣기 02-1. */
	public static void updateWrongSentenceQuestion() {
		StudyData info = StudyData.getInstance();
		
		// Same rebuild as for words, using the below-3 grade as the wrong test.
		info.mWrongSentenceQuestion.clear();
		
		for (StudyData.SentenceResult result : info.mSentenceResult) {
			if(result.mIsCorrect < 3) {
				int sentenceNo = result.mSentenceQuestionNo;
				for (StudyData.SentenceQuestion question : info.mSentenceQuestion) {
					if(question.mSentenceQuestionNo == sentenceNo) {
						info.mWrongSentenceQuestion.add(question);
						break;
					}
				}
			}
		}
	}
	
	/** 시험 결과 할당 */
	public static void addExamResult(StudyData.ExamResult result) {
		StudyData info = StudyData.getInstance();
		
		// A result whose mStudyOrder is already stored is ignored, so the first result for each
		// study order is kept.
		for(int i = 0; i < info.mExamResult.size(); i++) {
			if(result.mStudyOrder == info.mExamResult.get(i).mStudyOrder)
				return;
		}
		
		info.mExamResult.add(result);
	}
	
	public static void addExamResult(ArrayList<StudyData.ExamResult> list) {
		StudyData info = StudyData.getInstance();
		// This overload does not check mStudyOrder; the entries are appended as given.
		info.mExamResult.addAll(list);
	}
	
	/** 학습 데이터 가져오기 */
	public static StudyData.StudyResult getStudyResult() {
		// Reads the stored result from the database; StudyData is neither read nor changed.
		return DatabaseUtil.getInstance().getStudyExamResult();
	}
	
	/** 학습 데이터 현재 상태 */
	public static void setCurrentStudyStatus(Context context, String status) {
		// Either flag ends the call before any state, database, preference or network change.
		if(ServiceCommon.IS_CONTENTS_TEST) {
			return;
		}
		
		if(ServiceCommon.IS_REVIEW) {
			return;
		}
		
		Log.e(TAG, "setCurrentStudyStatus : " + status);
		
		StudyData info = StudyData.getInstance();
		
		// 학습중에 시작이면 최초 1번만 삽입한다.
		if(status.equals("R01") && !info.mCurrentStatus.isEmpty())
			return;
		
		// "R01" is stored only while mCurrentStatus is empty; every other code always overwrites
		// it. status must be non-null because equals is called on it.
		info.mCurrentStatus = status;
		
		// The database is updated before the network check, so the status is kept even offline.
		// After this, the codes S21, S22, SFN and RFN set the studying preference to false and any
		// other code sets it to true.
		DatabaseUtil.getInstance(context).updateStudyResultStatus(info.mCurrentStatus);
		
		// 학습 종료 상태이면 학습중 플레그 해제
		if(status.equals("S21") 
				|| status.equals("S22") 
				|| status.equals("SFN")
				|| status.equals("RFN"))
			Preferences.setStudying(context, false);
		else
			Preferences.setStudying(context, true);
		
		if(CommonUtil.isAvailableNetwork(context, false)) {
			HttpJSONRequest http = new HttpJSONRequest(context);
			
			String currentDateTime = "";
			
			try {
				// The date-time is URL-encoded for the request; if encoding failed, an empty
				// string would be sent, though UTF-8 is always supported by Java.
				currentDateTime = URLEncoder.encode(CommonUtil.getCurrentDateTime(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Only codes containing "S1" send mAudioTotalMin as the audio value; "S21" or "SFN"
			// send 0.
			int audioTotalSec = 0;
			if(status.contains("S") && status.contains("S1"))
				audioTotalSec = info.mAudioTotalMin;
			else
				audioTotalSec = 0;
			
			// IS_EXP 가 아닐 경우에만 전송
			if(!ServiceCommon.IS_EXP) {
				// With IS_EXP set, nothing is sent, but the database and the preference were
				// already updated above.
				http.requestStudyStatus(
						String.valueOf(info.mCustomerNo), 
						String.valueOf(info.mProductNo), 
						info.mStudyUnitCode, 
						String.valueOf(info.mReStudyCnt), 
						status, 
						currentDateTime, 
						String.valueOf(audioTotalSec),
						info.mRecordFileYmd,
						CommonUtil.getDeviceId(context));
			}
		}
	}
	
	/** 앱 로그 전송 */
	public static void requestAppSystemLog(Context context) {
		// Offline, nothing is sent and nothing is stored locally; the message text and the model
		// name are the only encoded parts.
		if(CommonUtil.isAvailableNetwork(context, false)) {
			String errorType = "M";
			String osVersion = Build.VERSION.RELEASE;
			String modelName = Build.MODEL;
			String message;
			
			StudyData info = StudyData.getInstance();
			
			HttpJSONRequest http = new HttpJSONRequest(context);
			
			try {
				// The %d slots need integer mSeriesNo and mBookNo; another type would make
				// String.format throw an exception that this catch does not handle.
				message = String.format(
						"%s(%d_%d_%s)에 태그 오류가 있습니다.",
						info.mProductName, info.mSeriesNo, info.mBookNo, info.mStudyUnitCode);
				
				http.requestAppSystemLog(
						String.valueOf(info.mCustomerNo), 
						errorType, 
						CommonUtil.getDeviceId(context),
						osVersion, 
						URLEncoder.encode(modelName, "UTF-8"), 
						URLEncoder.encode(message, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 앱 로그 전송 */
	public static void requestAppTotalRepeatLog(Context context) {
		if(CommonUtil.isAvailableNetwork(context, false)) {
			String errorType = "M";
			String osVersion = Build.VERSION.RELEASE;
			String modelName = Build.MODEL;
			String message;
			
			StudyData info = StudyData.getInstance();
			
			HttpJSONRequest http = new HttpJSONRequest(context);
			
			try {
				// The customer number goes in the message text as well as in the first request
				// parameter, and the count comes from mRTagRepeatCnt.
				message = String.format(
						"MCODE: %s, 교재: %s(%d_%d_%s)에 설정된 총 반복횟수는 %d회입니다.",
						String.valueOf(info.mCustomerNo), info.mProductName, info.mSeriesNo, info.mBookNo, info.mStudyUnitCode, info.mRTagRepeatCnt);
				
				http.requestAppSystemLog(
						String.valueOf(info.mCustomerNo), 
						errorType, 
						CommonUtil.getDeviceId(context), 
						osVersion, 
						URLEncoder.encode(modelName, "UTF-8"), 
						URLEncoder.encode(message, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 앱 로그 전송 */
	public static void requestAppRepeatLog(Context context, int repeatCount) {
		if(CommonUtil.isAvailableNetwork(context, false)) {
			String errorType = "M";
			String osVersion = Build.VERSION.RELEASE;
			String modelName = Build.MODEL;
			String message;
			
			StudyData info = StudyData.getInstance();
			
			HttpJSONRequest http = new HttpJSONRequest(context);
			
			try {
				// Same message shape as the total-repeat log, but with the caller's current
				// repeatCount.
				message = String.format(
						"MCODE: %s, 교재: %s(%d_%d_%s)에 반복횟수 %d회 실행중입니다.",
						String.valueOf(info.mCustomerNo), info.mProductName, info.mSeriesNo, info.mBookNo, info.mStudyUnitCode, repeatCount);
				
				http.requestAppSystemLog(
						String.valueOf(info.mCustomerNo),
						errorType,
						CommonUtil.getDeviceId(context),
						osVersion,
						URLEncoder.encode(modelName, "UTF-8"),
						URLEncoder.encode(message, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 모델명을 읽어오지 못했을 경우 서버 요청 */
	public static void requestModelNameErrorLog(Context context) {
		if(CommonUtil.isAvailableNetwork(context, false)) {
			StudyData info = StudyData.getInstance();
			
			HttpJSONRequest http = new HttpJSONRequest(context);
			String errorType = "M";
			String osVersion = Build.VERSION.RELEASE;
			String modelName = Build.MODEL;
			String message;
			
			try {
				// Reports the ServiceCommon.MODEL_NAME value, writing NULL when it is unset, while
				// Build.MODEL is still sent in its own parameter.
				message = "MODEL_NAME_ERROR : " + (ServiceCommon.MODEL_NAME == null ? "NULL" : ServiceCommon.MODEL_NAME);
				
				http.requestAppSystemLog(
						String.valueOf(info.mCustomerNo), 
						errorType, 
						CommonUtil.getDeviceId(context), 
						osVersion, 
						URLEncoder.encode(modelName, "UTF-8"), 
						URLEncoder.encode(message, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 실시간 학습 체크 */
	public static void requestStudyResultBookCheck(Context context) {
		if(CommonUtil.isAvailableNetwork(context, false)) {
			StudyData info = StudyData.getInstance();
			
			HttpJSONRequest http = new HttpJSONRequest(context);
			
			// The identifying fields are passed as an array, and no handler is supplied here.
			http.requestStudyResultBookChk(new String[] {
					String.valueOf(info.mCustomerNo), 
					String.valueOf(info.mProductNo), 
					info.mStudyUnitCode, 
					String.valueOf(info.mReStudyCnt)});
		}
	}
	
	/** 교재 경고 팝업 루틴 재생 */
	public static void addRecordBookWarning(Context context) {
		// Passing false tries the server first and stores locally only on failure.
		addRecordBookWarning(context, false);
	}
	
	/** 교재 경고 팝업 루틴 재생 */
	public static void addRecordBookWarning(Context context, boolean uploadData) {
		StudyData info = StudyData.getInstance();
		DatabaseUtil db = DatabaseUtil.getInstance(context);
		
		String currentDateTime = CommonUtil.getCurrentDateTime();
		
		// 업데이트
		if(uploadData) {
			// Warning level 5 is written to the database and the network is skipped. The handler
			// below takes this path when the reply's what is 201, and the offline branch writes
			// the same row.
			db.insertStudyBookWarning(
					info.mCustomerNo, 
					info.mProductNo, 
					info.mStudyUnitCode, 
					info.mReStudyCnt, 
					5, 
					currentDateTime);
			
			return;
		}
		
		if(CommonUtil.isAvailableNetwork(context, false)) {
			HttpJSONRequest http = new HttpJSONRequest(context);
			
			try {
				// Handler() with no Looper binds to the calling thread's Looper, so this method
				// must run on a thread that has one, such as the main thread.
				http.requestStudyBookWarning(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// A 201 reply re-enters this method with true so the warning is kept in
						// the database; other codes only reach the default handling.
						if(msg.what == 201) {
							addRecordBookWarning(context, true);
						}
						
						super.handleMessage(msg);
					}
				}, 
				String.valueOf(info.mCustomerNo), 
				String.valueOf(info.mProductNo), 
				info.mStudyUnitCode,
				String.valueOf(info.mReStudyCnt),
				String.valueOf(5),
				URLEncoder.encode(currentDateTime, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// Offline, the same level-5 row is stored directly.
			db.insertStudyBookWarning(
					info.mCustomerNo, 
					info.mProductNo, 
					info.mStudyUnitCode, 
					info.mReStudyCnt,
					5, 
					currentDateTime);
		}
	}
	
	/** 경고 팝업 루틴 재생, 학습 시간 체크 */
	public static void checkBookWarning(Context context) {
		// Passing false tries the server before the database.
		checkBookWarning(context, false);
	}
	
	/** 경고 팝업 루틴 재생, 학습 시간 체크 */
	public static void checkBookWarning(Context context, boolean upload) {
		StudyData info = StudyData.getInstance();
		DatabaseUtil db = DatabaseUtil.getInstance(context);
		
		// With no start time or zero audio minutes there is nothing to measure, and returning
		// early also avoids the division by zero below.
		String startDtm = db.selectBookStartDt(info.mCustomerNo,
				info.mProductNo, info.mStudyUnitCode, info.mReStudyCnt);
		String currentDateTime = CommonUtil.getCurrentDateTime();
		
		if(startDtm.length() == 0 || info.mAudioTotalMin == 0)
			return;
		
		int warningStatus = 0;
		
		try {
			// The start time must match yyyy-MM-dd HH:mm:ss; a parse failure is caught and no
			// warning is raised.
			SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
			Date startDate = sdf.parse(startDtm);
			// Elapsed minutes are truncated and then divided by whole minutes, so the ratio is
			// floored. With mAudioTotalMin 30, 95 minutes gives 3 (level 2 if mIsAutoArtt, else
			// 4), 70 gives 2 (level 1 or 3), and 50 gives 1, which leaves level 0 and returns.
			int diffMin = (int)((System.currentTimeMillis() - startDate.getTime()) / 1000L / 60L);
			
			// 경과 시간이 전체 오디오 시간의 3배 이상
			if(diffMin / info.mAudioTotalMin >= 3) {
				warningStatus = info.mIsAutoArtt
						? 2
						: 4;
			} else if(diffMin / info.mAudioTotalMin >= 2) { // 경과 시간이 전체 오디오 시간의 2배 이상
				warningStatus = info.mIsAutoArtt 
						? 1 
						: 3;
			}
			
			// 0단계는 수행하지 않는다.
			if(warningStatus == 0)
				return;
		} catch (Exception e) { 
			e.printStackTrace();
			return;
		}
		
		// true comes from the handler's 201 reply or from the caller and stores the computed level
		// locally.
		if(upload) {
			db.insertStudyBookWarning(
					info.mCustomerNo, 
					info.mProductNo, 
					info.mStudyUnitCode, 
					info.mReStudyCnt,
					warningStatus, 
					currentDateTime);
			
			return;
		} else {
			if(CommonUtil.isAvailableNetwork(context, false)) {
				HttpJSONRequest http = new HttpJSONRequest(context);
				
				try {
					// Same callback as in addRecordBookWarning, but it re-enters checkBookWarning,
					// which recomputes the level from the current time.
					http.requestStudyBookWarning(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 201) {
								checkBookWarning(context, true);
							}
							
							super.handleMessage(msg);
						}
					}, 
					String.valueOf(info.mCustomerNo), 
					String.valueOf(info.mProductNo), 
					info.mStudyUnitCode,
					String.valueOf(info.mReStudyCnt),
					String.valueOf(warningStatus),
					URLEncoder.encode(currentDateTime, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				// Offline, the computed level is stored directly.
				db.insertStudyBookWarning(
						info.mCustomerNo, 
						info.mProductNo, 
						info.mStudyUnitCode, 
						info.mReStudyCnt, 
						warningStatus, 
						currentDateTime);
			}
		}
	}
	
	/** 학습시간 배속설정 */
	public static int getAudioStudySpeed(String startDt, String endDt, int totalTime) {
		// A missing date gives 0, the same value as a normal study pace.
		if(startDt == null || endDt == null)
			return 0;
		
		long startDtm = 0;
		long endDtm = 0;
		
		Calendar time = Calendar.getInstance();
		
		// The fields are read at fixed positions, so both strings need at least 19 characters laid
		// out like yyyy-MM-dd HH:mm:ss. A shorter string or non-digits throw an exception that is
		// not caught here. The same Calendar is reused, so its leftover milliseconds are equal in
		// both values and cancel in the difference.
		time.set(Integer.valueOf(startDt.substring(0, 4)), 
                Integer.valueOf(startDt.substring(5, 7)), 
                Integer.valueOf(startDt.substring(8, 10)), 
                Integer.valueOf(startDt.substring(11, 13)), 
                Integer.valueOf(startDt.substring(14, 16)), 
                Integer.valueOf(startDt.substring(17, 19)));
		startDtm = time.getTimeInMillis();
		
		time.set(Integer.valueOf(endDt.substring(0, 4)), 
                Integer.valueOf(endDt.substring(5, 7)), 
                Integer.valueOf(endDt.substring(8, 10)), 
                Integer.valueOf(endDt.substring(11, 13)), 
                Integer.valueOf(endDt.substring(14, 16)), 
                Integer.valueOf(endDt.substring(17, 19)));
		endDtm = time.getTimeInMillis();
		
		// 실제 학습 시간 / 전체 학습 시간(분)
		double result = (double)(endDtm - startDtm) / (60000 * totalTime);
		
		// With totalTime 60: 30 minutes gives 0.5, so 11; 45 gives 0.75, so 10; 75 gives 1.25, so
		// 20; 90 gives 1.5, so 21. Ratios from 0.8 to 1.2 inclusive return 0.
		if(result < 0.6) 
			return 11;
		else if(result < 0.8)
			return 10;
		else if(result > 1.4)
			return 21;
		else if(result > 1.2)
			return 20;
		
		return 0;
	}
	
	/** 녹음파일 이름 기본값 할당 */
	public static void initAudioRecordPath() {
		StudyData info = StudyData.getInstance();
		
		// The dashes are removed so the date forms one name segment and also names the dated
		// folder that getAudioRecordIndex scans.
		String recordFileYmd = info.mRecordFileYmd.replace("-", "");
		
		String fileName = String.format(
				"%s_%d_%d_%s_%d_SA_", 
				recordFileYmd,
				info.mCustomerNo,
				info.mProductNo,
				info.mStudyUnitCode,
				info.mReStudyCnt);
		
		info.mAudioRecordPath = ServiceCommon.EXAM_RECORD_UPLOAD_PATH + fileName;
		// Numbering continues after the highest index already on disk, so new recordings do not
		// reuse a name.
		info.mAudioRecordIndex = getAudioRecordIndex(recordFileYmd, fileName);
	}
	
	/** 녹음파일 인덱스 불러오기 */
	public static int getAudioRecordIndex(String recordFileYmd, String recordFileNamePart) {
		// Both the dated recording folder and the upload folder are scanned, and the highest index
		// across both is used.
		String filePaths[] = {
				ServiceCommon.AUDIO_RECORD_PATH + recordFileYmd + "/",
				ServiceCommon.EXAM_RECORD_UPLOAD_PATH
		};
		
		int maxNumber = 0;
		
		for(int n = 0; n < 2; n++) {
			String filePath = filePaths[n];
			
			File recordDir = new File(filePath);
			if(recordDir.exists()) {
				File files[] = recordDir.listFiles();
				
				if(files != null) {
					String fileName;
					
					for(File f : files) {
						fileName = f.getName();
						
						// The prefix and ".mp3" are stripped and the digits before the first
						// underscore are the index: prefix + "7_X_000130.mp3" yields 7. A name
						// with no underscore or with non-digits throws, which is caught, and that
						// file is skipped.
						if(fileName.contains(recordFileNamePart)) {
							fileName = fileName.replace(recordFileNamePart, "");
							fileName = fileName.replace(".mp3", "");
							
							try {
								String recordIndex = fileName.substring(0, fileName.indexOf("_"));
								
								if(Integer.valueOf(recordIndex) > maxNumber)
									maxNumber = Integer.valueOf(recordIndex); 
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		
		// Returns 1 when no matching file exists or the folders are missing.
		return maxNumber + 1;
	}
	
	/** 녹음파일 경로 및 이름 반환 */
	public static String getAudioRecordPath(String studyClassCode, int duration) {
		StudyData info = StudyData.getInstance();
		
		String path = null;
		
		// duration is in milliseconds: 125000 gives 2 minutes 5 seconds and the segment "000205";
		// 100 minutes or more widens the minute part.
		int minitue = (duration / 1000) / 60;
		int second = (duration / 1000) % 60;
		
		duration = duration / 1000;
		String totalRecordTime = String.format("00%02d%02d", minitue, second);
		// initAudioRecordPath must run first so the prefix and the starting index are set.
		path = String.format(
				"%s%d_%s_%s.mp3", 
				info.mAudioRecordPath,
				info.mAudioRecordIndex,
				studyClassCode,
				totalRecordTime);
		
		// Each call consumes one index, so consecutive recordings get consecutive numbers, and the
		// path is kept for getAudioRecordPlayPath.
		info.mAudioRecordIndex++;
		info.mAudioRecordFilePath = path;
		
		return path;
	}
	
	/** 팝업녹음 파일 생성 */
	public static String getPopupRecordPath(int questionNo, String studyClassCode, int repeatCount) {
		String path = null;
		
		StudyData info = StudyData.getInstance();
		
		// Same prefix as the recording path but with PU; the running index is neither used nor
		// advanced, so the same question number, class code and repeat count give the same path
		// every time.
		String recordFileYmd = info.mRecordFileYmd.replace("-", "");
		
		String fileName = String.format(
				"%s_%d_%d_%s_%d_PU_", 
				recordFileYmd,
				info.mCustomerNo,
				info.mProductNo,
				info.mStudyUnitCode,
				info.mReStudyCnt);
		
		path = String.format(
				"%s%d_%s_%d.mp3", 
				ServiceCommon.EXAM_RECORD_UPLOAD_PATH + fileName,
				questionNo,
				studyClassCode,
				repeatCount);
		
		return path;
	}
	
	/** 녹음파일 재생 경로 */
	public static String getAudioRecordPlayPath() {
		// Returns the last path built by getAudioRecordPath, or whatever the field held before any
		// call.
		return StudyData.getInstance().mAudioRecordFilePath;
	}
	
	/** 최종 평가 결과 초기화 (단어, 문장 평가) */
	public static void clearReviewResult() {
		// Only the review lists are cleared; the regular word and sentence lists are kept.
		StudyData info = StudyData.getInstance();
		
		info.mReviewWordResult.clear();
		info.mWrongReviewWordQuestion.clear();
		info.mReviewSentenceResult.clear();
		info.mWrongReviewSentenceQuestion.clear();
	}
	
	/** 최종 평가 결과 초기화 (단어) */
	public static void clearReviewWordResult() {
		StudyData info = StudyData.getInstance();
		
		// Each result list is cleared together with its wrong list, so the next add starts again
		// from the first question with an empty wrong list.
		info.mReviewWordResult.clear();
		info.mWrongReviewWordQuestion.clear();
	}
	
	/** 최종 평가 결과 초기화 (문장) */
	public static void clearReviewSentenceResult() {
		StudyData info = StudyData.getInstance();
		
		// Clearing the results resets the add method back to review question index 0.
		info.mReviewSentenceResult.clear();
		info.mWrongReviewSentenceQuestion.clear();
	}
	
	/** 결과 초기화 (단어) */
	public static void clearWordResult() {
		StudyData info = StudyData.getInstance();
		
		// Clearing the results makes the next addWordResult answer the first word question again.
		info.mWordResult.clear();
		info.mWrongWordQuestion.clear();
	}
	
	/** 결과 초기화 (문장) */
	public static void clearSentenceResult() {
		StudyData info = StudyData.getInstance();
		
		// The wrong list is cleared too, so a later updateSentenceResult index cannot point to a
		// question from an earlier round.
		info.mSentenceResult.clear();
		info.mWrongSentenceQuestion.clear();
	}
	
	/** 결과 초기화 (점멸) */
	public static void clearVanishingResult() {
		// Vanishing results have no wrong list, so only the results are cleared.
		StudyData.getInstance().mVanishingResult.clear();
	}
	
	/** 결과 초기화 (시험) */
	public static void clearExamResult() {
		// After clearing, addExamResult accepts any study order again.
		StudyData.getInstance().mExamResult.clear();
	}
}
