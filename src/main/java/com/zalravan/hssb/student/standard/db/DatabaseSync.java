package com.zalravan.hssb.student.standard.db;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.ErrorData;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseSync {
	private static final String TAG = "[DatabaseSync]";


	private Handler mResponseHandler = null;

	private ArrayList<String> mUploadSyncTableList = new ArrayList<String>();

	private ArrayList<ArrayList<DatabaseDefine.ColValue>> mUploadSyncData = null;

	private ArrayList<String> mResultExcludeColumn = new ArrayList<String>();

	private Context mContext = null;

	private DatabaseUtil mDatabaseUtil = null;

	private int mCustomerId = 0;

	boolean mIsSkipUploadDeviceError = false;

	private int _cnt = 0; // 재시도 횟수 카운트
	private boolean _uploadchk = true; // 업로드 성공 true, 업로드 실패 count 3 이상 시  true 아니면 false

	private boolean mIsTitlePaperActivity = false;

	public DatabaseSync(Context context) {
		mContext = context;
		mDatabaseUtil = DatabaseUtil.getInstance(context);

		// Uploads started from TitlePaperActivity stop quietly once that activity is finishing;
		// then no result message is ever sent to the handler.
		if (context != null && context instanceof Activity && mContext.getClass().getName().contains("TitlePaperActivity")) {
			mIsTitlePaperActivity = true;
		}
	}

	/**
	 * 다운로드 싱크 시작
	 */
	public void downloadSyncStart(Handler handler, int customerId) {
		mResponseHandler = handler;
		mCustomerId = customerId;

		// [오래된 학습계획 및 학습로그 삭제]
		mDatabaseUtil.deleteOldStudyPlan(mCustomerId);
		mDatabaseUtil.deleteOldStudyLog();

		// [DB 트렌젝션 시작] ============================================================================
		mDatabaseUtil.beginTransaction();

		// [로컬의 학생 학습계획 삭제] ==================================================================
		mDatabaseUtil.deleteRecentStudyPlan(mCustomerId);

		// [전체 테이블 업 데이트를 위한 출하를 요청한다.]
		downloadSyncAllTable();
	}

	/**
	 * @param resCode <pre>
	 *                210:Sync 성공
	 *                211:Sync 실패
	 *                </pre>
	 */
	private void sendDownloadSyncResult(int resCode) {
		// 210 commits the deleted recent study plans together with the downloaded rows; 211
		// restores the local plans.
		if (resCode == 210) {
			mDatabaseUtil.endTransaction(true);
		} else {
			mDatabaseUtil.endTransaction(false);
		}

		if (mResponseHandler != null) {
			mResponseHandler.sendMessage(mResponseHandler.obtainMessage(resCode));
		}
	}

	private String getLastUpdateDt(String table) {
		String lastUpdateDt = mDatabaseUtil.selectLastUpdateDt(table);
		// A table with no stored update time asks the server for everything since 2000-01-01.
		if (lastUpdateDt.equals("")) {
			lastUpdateDt = "2000-01-01";
		}

		String retLastUpdateDt = lastUpdateDt;
		try {
			String encodeLastUpdateDt = URLEncoder.encode(lastUpdateDt, "UTF-8");
			retLastUpdateDt = encodeLastUpdateDt;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			retLastUpdateDt = "2000-01-01";
		}

		return retLastUpdateDt;
	}

	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "handleMessage what : " + msg.what);

			switch (msg.what) {
				case 200: {
					try {
						JSONObject json = (JSONObject) msg.obj;

						// Only "out16" equal to 0 counts as success; any other value, or a missing
						// key or bad cast, rolls the transaction back.
						if (json.getInt("out16") == 0) {
							insertDownloadSyncData((JSONObject) msg.obj);
							sendDownloadSyncResult(210);

						} else {
							sendDownloadSyncResult(211);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ErrorData.setErrorMsg(ErrorData.ERROR_DOWNLOAD_SYNC, e);
						sendDownloadSyncResult(211);
					}

					break;
				}

				case 201: {

					sendDownloadSyncResult(211);
					break;
				}

				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	/**
	 * 서버에서 모든 테이블의 데이터를 받아오기 위한 data전송 요청
	 */
	private void downloadSyncAllTable() {

		ArrayList<String> argumentList = new ArrayList<String>();
		argumentList.add(String.valueOf(mCustomerId)); /* 고객번호 */
		// The same date, 30 days before today, is sent as both start and end; for example, on
		// March 31 this gives "YYYY-03-01".
		argumentList.add(getOneMonthAgoDate()); /* 시작일자 */
		argumentList.add(getOneMonthAgoDate()); /* 종료일자 */
		argumentList.add(getLastUpdateDt("yfs_sm_word_question")); /* 단어 문제모음 */
		argumentList.add(getLastUpdateDt("yfs_sm_sentence_question")); /* 문장 문제모음 */
		argumentList.add(getLastUpdateDt("sbm_study_result")); /* 학습결과 */
		argumentList.add(getLastUpdateDt("sbm_study_word_detail")); /* 단어 단계 상세 */
		argumentList.add(getLastUpdateDt("sbm_study_sentence_detail")); /* 문장 단계 상세 */
		argumentList.add(getLastUpdateDt("sbm_study_pa_sentence_detail")); /* 빈격 단계 상세 */
		argumentList.add(getLastUpdateDt("sbm_study_exam_detail")); /* 내신 평가문항 단계상세 */
		argumentList.add(getLastUpdateDt("sbm_page")); /* 내신 교재별 페이지수 */
		// The last study page is always requested in full from 2000-01-01.
		argumentList.add("2000-01-01"); /* 마지막학습페이지 */

		new HttpJSONRequest(mContext).requestDownloadSyncAll(mDownloadHandler, argumentList.toArray(new String[0]));
	}

	private String getOneMonthAgoDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -30);
		return String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE));
	}

	/**
	 * 로컬 테이블에 insert or update 함.
	 */
	private void insertDownloadSyncData(JSONObject json) throws JSONException {
		// 고객정보
		mDatabaseUtil.insertOrUpdateSyncData("sbm_customer", json.getJSONArray("out1"));
		// 고객전용 환경설정
		mDatabaseUtil.insertOrUpdateSyncData("sbm_customer_config", json.getJSONArray("out2"));
		// 학습계획
		mDatabaseUtil.insertOrUpdateSyncData("tb_studyplan", json.getJSONArray("out3"));
		// 학습단원
		mDatabaseUtil.insertOrUpdateSyncData("wye_befly_study_unit", json.getJSONArray("out4"));
		// 단어 단계 문제 모음
		mDatabaseUtil.insertOrUpdateSyncData("yfs_sm_word_question", json.getJSONArray("out5"));
		// 문장 단계 문제 모음
		mDatabaseUtil.insertOrUpdateSyncData("yfs_sm_sentence_question", json.getJSONArray("out6"));
		// 빈격 단계 문제 모음
		mDatabaseUtil.insertOrUpdateSyncData("yfs_sm_pa_sentence_question",
				json.getJSONArray("out7"));
		// 일자별 학습 환경 설정
		mDatabaseUtil.insertOrUpdateSyncData("sbm_study_day_config", json.getJSONArray("out8"));
		// 학습결과
		mDatabaseUtil.insertOrUpdateSyncData("sbm_study_result", json.getJSONArray("out9"));
		// 단어 단계 상세
		mDatabaseUtil.insertOrUpdateSyncData("sbm_study_word_detail", json.getJSONArray("out10"));
		// 문장 단계 상세
		mDatabaseUtil.insertOrUpdateSyncData("sbm_study_sentence_detail", json.getJSONArray("out11"));
		// 빈격 단계 상세
		mDatabaseUtil.insertOrUpdateSyncData("sbm_study_pa_sentence_detail",
				json.getJSONArray("out12"));
		// 내신 평가문항 단계상세
		mDatabaseUtil.insertOrUpdateSyncData("sbm_study_exam_detail", json.getJSONArray("out13"));
		// 내신 교재별 페이지수
		mDatabaseUtil.insertOrUpdateSyncData("sbm_page", json.getJSONArray("out14"));

		// 서버로 전달받은 결과값을 로그로 남김
		FirebaseCrashlytics.getInstance().log(json.toString());
	}

	public void uploadSyncStart(Handler responseHandler) {
		uploadSyncStart(responseHandler, false, true);
	}

	/**
	 * 업데이트 싱크 시작
	 *
	 * @param isSkipDeviceError <pre>
	 *                          true : 기기변경오류 업로드를 건너 뛰어야하는 경우
	 *                          false : 기기변경오류 업로드를 건너 뛰어야하는 경우가 아닌 경우
	 *                          </pre>
	 */
	public void uploadSyncStart(Handler handler, boolean isSkipDeviceError, boolean isNeedGarbageCollect) {
		mResponseHandler = handler;
		mIsSkipUploadDeviceError = isSkipDeviceError;

		// DB 정리 필요한 경우 실행
		if (isNeedGarbageCollect) {
			mDatabaseUtil.deleteInvalidResult();
		}

		// 정렬하지 않음!!!
		// 업데이트를 위한 테이블리스트 추가
		mUploadSyncTableList.add("sbm_network_used"); /* 네트워크 사용내역 */
		mUploadSyncTableList.add("sbm_study_result"); /* 학습결과 */
		mUploadSyncTableList.add("sbm_study_review"); /* 빈격 리뷰 */
		mUploadSyncTableList.add("sbm_study_word_detail"); /* 단어 상세 */
		mUploadSyncTableList.add("sbm_study_sentence_detail"); /* 문장 상세 */
		mUploadSyncTableList.add("sbm_study_pa_sentence_detail"); /* 빈격 상세 */
		mUploadSyncTableList.add("sbm_study_exam_detail"); /* 내신 평가문항 상세 */
		mUploadSyncTableList.add("sbm_study_book_warning"); /* 교재 경고 */
		mUploadSyncTableList.add("sbm_study_record_detail"); /* 받아쓰기 녹음 */

		// 제외할 컬럼명을 추가
		mResultExcludeColumn.add("study_result_no"); /* 학습결과번호 */
		mResultExcludeColumn.add("last_update_dt"); /* 마지막 업데이트 일시 */
		mResultExcludeColumn.add("book_check_dt"); /* 교재확인요청일시 */
		mResultExcludeColumn.add("crud"); /* CRUD */

		// 학습결과 업로드 시작
		uploadSyncTable();
	}

	/**
	 * 업로드전용 , 순서대로 Table전송
	 */
	private void uploadSyncTable() {

		// TitlePaper에서 호출된 경우에 Activity가 없으면 return
		if (mIsTitlePaperActivity) {
			if (mContext == null || ((Activity) mContext).isFinishing()) {
				Log.e(TAG, "ss99km01 uploadSyncTable return");
				return;
			}
		}

		// An empty table list means every table is done; the sync time is recorded before 220 is
		// reported.
		if (mUploadSyncTableList.size() == 0) {
			mDatabaseUtil.insertSyncInfo();

			// 업로드가 종료되면 결과 반환
			sendUploadSyncResult(220);
			return;
		}

		// 전송할 데이터를 아직 조회하지 않은 경우
		if (mUploadSyncData == null) {
			if (mUploadSyncTableList.get(0).equals("sbm_network_used")) {
				// 네트워크 사용내역 조회
				mUploadSyncData = mDatabaseUtil.selectNetworkUsed();

			} else {
				// 로그는 CRUD값이 조회대상임
				mUploadSyncData = mDatabaseUtil.selectSyncStudyResult(mUploadSyncTableList.get(0));
			}
		}

		// 전송할 데이터가 없는 경우 다음 테이블로 넘어감
		if (mUploadSyncData.size() == 0) {
			mUploadSyncTableList.remove(0);
			mUploadSyncData = null;
			uploadSyncTable();
			return;
		}

		ArrayList<String> argumentList = makeUploadParams();
		HttpJSONRequest httpNetwork = new HttpJSONRequest(mContext);

		String sql_id = mUploadSyncTableList.get(0);

		if (sql_id.equals("sbm_network_used")) {
			// 네트워크 사용내역 전송
			httpNetwork.requestNetworkUsed(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_result")) {
			// 학습결과 전송
			httpNetwork.requestStudyResultFinish(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_review")) {
			// 빈격 reivew 데이터 전송
			httpNetwork.requestStudyReview(mUploadHandler, argumentList.toArray(new String[0]));


		} else if (sql_id.equals("sbm_study_word_detail")) {

			// 단어 단계 상세 결과 전송
			httpNetwork.requestStudyWordDetail(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_sentence_detail")) {
			// 문장 단계 상세 결과 전송
			httpNetwork.requestStudySentenceDetail(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_pa_sentence_detail")) {
			// 빈격 단계 상세 결과 전송
			httpNetwork.requestStudyVanishingDetail(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_exam_detail")) {
			// 내신 평가문항 상세 결과 전송
			httpNetwork.requestStudyExamDetail(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_book_warning")) {
			// 교재 경고 결과
			httpNetwork.requestStudyBookWarning(mUploadHandler, argumentList.toArray(new String[0]));

		} else if (sql_id.equals("sbm_study_record_detail")) {
			// 받아쓰기 결과
			httpNetwork.requestStudyRecordDetail(mUploadHandler, argumentList.toArray(new String[0]));

		}

	}

	private Handler mUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "handleMessage what : " + msg.what);

			switch (msg.what) {
				case 200: {
					try {
						// 테이블명 추출
						String sql_id = mUploadSyncTableList.get(0);

						// A server "out3" of -6 for a study result stops the whole upload with 223
						// unless the caller asked to skip device errors; the failed row stays at
						// index 0 so sendUploadSyncResult can read its customer_no.
						if (!mIsSkipUploadDeviceError && sql_id.equals("sbm_study_result")
								&& ((JSONObject) msg.obj).getInt("out3") == -6) {
							// 기기변경을 하지 않아 동기화에 실패한 경우
							sendUploadSyncResult(223);
							break;
						}

						// 네트워크 사용내역 결과
						if (sql_id.equals("sbm_network_used")) {
							if (((JSONObject) msg.obj).getInt("out1") == 0) {
								deleteNetworkUsed(mUploadSyncData.get(0));
							}

						} else if (sql_id.equals("sbm_study_review")) {
							// 빈격 리뷰 결과 업데이트
							if (((JSONObject) msg.obj).getInt("out2") == 0) {
								clearStudyReviewCrud(sql_id, mUploadSyncData.get(0));
							}

						} else {
							if (((JSONObject) msg.obj).getInt("out3") == 0) {

								// 서버에 등록된 학습결과번호
								String registedStudyResultNo = ((JSONObject) msg.obj).getString("out2");
								Log.e("clearTest", "Upload Success!!");

								clearStudyResultCrud(sql_id, mUploadSyncData.get(0), registedStudyResultNo);
								_uploadchk = true;
								_cnt = 0;
							} else {
								// 업로드하지 못한 경우
								_uploadchk = false;
								_cnt++;

								//업로드 재시도 3회 이상일 경우 원래 로직으로 실행
								if (_cnt > 2) {
									_uploadchk = true;
									_cnt = 0;
								}
							}
						}

						// When _uploadchk is false the same row stays at index 0 and
						// uploadSyncTable resends it; network usage and review rows always leave
						// the queue, whatever the server answered.
						if (_uploadchk) {
							// 업데이트에 성공한 데이터를 삭제.
							mUploadSyncData.remove(0);
						}

						// 테이블간 업데이트 요청
						uploadSyncTable();

					} catch (Exception e) {
						e.printStackTrace();
						ErrorData.setErrorMsg(ErrorData.ERROR_UPLOAD_SYNC, e);
						sendUploadSyncResult(221);
					}

					break;
				}

				case 201: {
					sendUploadSyncResult(221);
					break;
				}

				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	/**
	 * Sync 최종 실행 결과를 반환한다.
	 *
	 * @param resCode <pre>
	 *                220:Sync 성공
	 *                221:Sync 실패
	 *                223:기기 변경 실패
	 *                </pre>
	 */
	private void sendUploadSyncResult(int resCode) {
		if (mResponseHandler != null) {
			if (resCode == 223) {
				int customerNo = 0;

				// 실패한 데이터를 추출
				ArrayList<DatabaseDefine.ColValue> failResultList = mUploadSyncData.get(0);

				// 고객번호 추출
				for (int i = 0; i < failResultList.size(); i++) {
					DatabaseDefine.ColValue val = failResultList.get(i);
					if (val.mColumn.equals("customer_no")) {
						// A non-numeric customer_no throws NumberFormatException here.
						customerNo = Integer.valueOf(val.mValue);
						break;
					}
				}

				mResponseHandler.sendMessage(mResponseHandler.obtainMessage(resCode, customerNo, 0));

			} else {
				mResponseHandler.sendMessage(mResponseHandler.obtainMessage(resCode));
			}
		}
	}

	/**
	 * 업로드가 완료된 네트워크 사용내역을 삭제
	 */
	private void deleteNetworkUsed(ArrayList<DatabaseDefine.ColValue> values) {
		String udid = "";
		String ymd = "";
		String network_kind = "";

		for (int i = 0; i < values.size(); i++) {
			DatabaseDefine.ColValue val = values.get(i);

			if (val.mColumn.equals("udid")) {
				udid = val.mValue;

			} else if (val.mColumn.equals("ymd")) {
				ymd = val.mValue;

			} else if (val.mColumn.equals("network_kind")) {
				network_kind = val.mValue;
			}
		}

		// Columns that are missing are sent to the delete as empty strings.
		mDatabaseUtil.deleteNetworkUsed(udid, ymd, network_kind);
	}

	/**
	 * 업로드가 완료된 데이터의 CRUD 정리(일부 테이블은 삭제)
	 */
	private void clearStudyResultCrud(String tableName, ArrayList<DatabaseDefine.ColValue> values,
	                                  String registedStudyResultNo) {
		int customerNo = 0;
		int productNo = 0;
		String studyUnitCode = "";
		int reStudyCnt = 0;
		int studyKind = 0;
		int studyOrder = 0;
		String questionNo = "";
		String questionOrder = "";
		int bookCheckStatus = 0;

		for (int i = 0; i < values.size(); i++) {
			DatabaseDefine.ColValue val = values.get(i);

			if (val.mColumn.equals("customer_no")) {
				customerNo = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("product_no")) {
				productNo = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("study_unit_code")) {
				studyUnitCode = val.mValue;

			} else if (val.mColumn.equals("re_study_cnt")) {
				reStudyCnt = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("study_kind")) {
				studyKind = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("study_order")) {
				studyOrder = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("question_no")) {
				questionNo = val.mValue;

			} else if (val.mColumn.equals("question_order")) {
				questionOrder = val.mValue;
			}

			// book_check_status is only read for the book warning table, where it becomes part of
			// the delete key.
			if (tableName.equals("sbm_study_book_warning")) {
				if (val.mColumn.equals("book_check_status")) {
					bookCheckStatus = Integer.valueOf(val.mValue);
				}
			}
		}

		// Record and book warning rows are deleted once uploaded; other tables only have their
		// CRUD mark cleared.
		if (tableName.equals("sbm_study_record_detail")) {
			// 받아쓰기 결과 삭제
			mDatabaseUtil.deleteStudyRecordDetail(customerNo, productNo, studyUnitCode, reStudyCnt, studyKind, studyOrder);

		} else if (tableName.equals("sbm_study_book_warning")) {
			// 교재 경고 결과 삭제
			mDatabaseUtil.deleteStudyBookWarning(customerNo, productNo, studyUnitCode, reStudyCnt, bookCheckStatus);

		} else {
			mDatabaseUtil.updateStudyResultCrudClear(tableName, customerNo, productNo, studyUnitCode, reStudyCnt,
					studyKind, studyOrder, questionNo, questionOrder, registedStudyResultNo);
		}
	}

	/**
	 * 업로드가 완료된 빈격 리뷰 데이터의 CRUD 정리
	 */
	private void clearStudyReviewCrud(String tableName, ArrayList<DatabaseDefine.ColValue> values) {
		int customerNo = 0;
		int productNo = 0;
		String studyUnitCode = "";
		int reStudyCnt = 0;

		for (int i = 0; i < values.size(); i++) {
			DatabaseDefine.ColValue val = values.get(i);

			if (val.mColumn.equals("customer_no")) {
				customerNo = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("product_no")) {
				productNo = Integer.valueOf(val.mValue);

			} else if (val.mColumn.equals("study_unit_code")) {
				studyUnitCode = val.mValue;

			} else if (val.mColumn.equals("re_study_cnt")) {
				reStudyCnt = Integer.valueOf(val.mValue);
			}

			// This update runs on every column pass, so it is called once per column, each time
			// with whatever key values have been read so far.
			mDatabaseUtil.updateStudyReviewCrudClear(tableName, customerNo, productNo, studyUnitCode, reStudyCnt);
		}
	}

	/**
	 * upload시 전송할 파라미터 설정.
	 */
	public ArrayList<String> makeUploadParams() {
		ArrayList<String> retValue = new ArrayList<String>();

		boolean isSummary = false; // 학습상태가 SFN인 학습결과 여부
		// Always builds the parameters from the head row of the head table; the order of the
		// columns decides the order of the parameters.
		ArrayList<DatabaseDefine.ColValue> uploadValues = mUploadSyncData.get(0);
		String tableName = mUploadSyncTableList.get(0);

		// 튜플의 구성 컬럼을 추출하여 파라미터 전송
		for (int i = 0; i < uploadValues.size(); i++) {
			DatabaseDefine.ColValue val = uploadValues.get(i);

			// 제외 컬럼에 포함된 경우 생략
			if (!tableName.equals("sbm_study_book_warning")
					|| !val.mColumn.equals("book_check_dt")) {
				if (mResultExcludeColumn.contains(val.mColumn)) {
					continue;
				}
			}

			// 일시 데이터의 인코딩
			if (val.mColumn.toUpperCase().contains("_DT")
					|| val.mColumn.toUpperCase()
					.contains("_ANSWER")) {
				try {
					String encodeDataParam = URLEncoder.encode(val.mValue, "UTF-8");
					retValue.add(encodeDataParam);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else if (tableName.equals("sbm_study_result")
					&& val.mColumn.toUpperCase().contains(
					"STUDY_STATUS")) {
				retValue.add(val.mValue);
				if (val.mValue.equals("SFN")) {
					isSummary = true;
				}

			} else {
				retValue.add(val.mValue);
			}
		}

		// 학습결과에 대한 추가 파라미터 전송
		if (tableName.equals("sbm_study_result")) {
			// "SFN":정산과정 끝까지 완료 // 수정된 모델로 저장해야함
			if (isSummary) {

				// DeviceModel Null Check
				if (ServiceCommon.MODEL_NAME == null || "".equals(ServiceCommon.MODEL_NAME)) {
					//DeviceModel Null Log
					StudyDataUtil.requestModelNameErrorLog(mContext);

					//Null일경우 Build.MODEL로 생성
					try {
						// This fills the shared static MODEL_NAME, so every later caller sees the
						// encoded, upper-cased Build.MODEL.
						ServiceCommon.MODEL_NAME = URLEncoder.encode(Build.MODEL, "UTF-8").toUpperCase();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				retValue.add(ServiceCommon.MODEL_NAME);
				retValue.add("3"); // condition - "3":시스템변경
			}
			// 기기ID 전송
			retValue.add(CommonUtil.getDeviceId(mContext));
		}

		return retValue;
	}
}
