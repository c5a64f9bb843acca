package com.zalravan.hssb.student.standard.data;

/**
 * One timed event of a study audio's tag file (.tag): its type and argument, its time in ms, and
 * the repeat section, video, quiz and page it belongs to.
 */
public class TagEventData {

	/**
	 * The tag names of a tag file, each with a code that travels in Message.arg1. Only the types
	 * ranked before END are kept from a tag file.
	 */
	public enum TAG_EVENT_TYPE_ENUM {
		/**
		 * The ordinal is the code sent in Message.arg1 and is compared against END. Reordering
		 * changes the codes, and a new type must go before END to be kept.
		 */
		TAG_EVENT_S0, TAG_EVENT_S1, TAG_EVENT_S2,		// 자유녹음, 정답녹음
		TAG_EVENT_LS0, TAG_EVENT_LS1, TAG_EVENT_LS2,
		TAG_EVENT_W0, TAG_EVENT_W1, TAG_EVENT_W2,		// 쓰기
		TAG_EVENT_G1, TAG_EVENT_G2,						// 가이드녹음
		TAG_EVENT_LG1, TAG_EVENT_LG2,					// 긴 가이드녹음
		TAG_EVENT_U0, TAG_EVENT_U1, TAG_EVENT_U2,		// 교재 활동 팝업
		TAG_EVENT_V, TAG_EVENT_VS,						// 애니토크
		TAG_EVENT_V1, TAG_EVENT_V2, TAG_EVENT_VS1, TAG_EVENT_VS2,	// 동영상 구간
		TAG_EVENT_J1, TAG_EVENT_J2,						// 묵음 구간
		TAG_EVENT_R1, TAG_EVENT_R2,						// 반복 구간
		TAG_EVENT_PQ0, TAG_EVENT_PQ1, TAG_EVENT_PQ2,	// popup quiz
		TAG_EVENT_PA0, TAG_EVENT_PA1, TAG_EVENT_PA2,	// popup activity
		TAG_EVENT_PI0, TAG_EVENT_PI1, TAG_EVENT_PI2,	// popup information
		TAG_EVENT_PT0, TAG_EVENT_PT1, TAG_EVENT_PT2,	// popup touch&play
		TAG_EVENT_PR0, TAG_EVENT_PR1, TAG_EVENT_PR2,	// popup roleplay
		TAG_EVENT_PAGE0, TAG_EVENT_PAGE1, TAG_EVENT_PAGE2,	// 학습 페이지
		TAG_EVENT_END;

		/**
		 * A tag name is the constant's name without this prefix, matched ignoring case: "pq1"
		 * matches TAG_EVENT_PQ1.
		 */
		private static final String PREFIX = "TAG_EVENT_";

		/** The code of a tag name; a name that is no tag ranks as END. */
		public static int checkEventType(String eventType) {
			for (TAG_EVENT_TYPE_ENUM type : values()) {
				if (type.name().substring(PREFIX.length()).equalsIgnoreCase(eventType)) {
					return type.ordinal();
				}
			}
			// An unknown name or null lands here, since equalsIgnoreCase(null) is false.
			return TAG_EVENT_END.ordinal();
		}

		public static TAG_EVENT_TYPE_ENUM fromInt(int code) {
			TAG_EVENT_TYPE_ENUM[] types = values();
			// An out-of-range code maps to END, never to an exception.
			return (code >= 0 && code < types.length) ? types[code] : TAG_EVENT_END;
		}

		/**
		 * The tags that still act when the automatic recording and repeat (ARTT) is off: the
		 * pages, videos, silences and popups; the recording, writing, guide and repeat tags don't.
		 */
		public static boolean checkARTTOffType(String eventType) {
			switch (fromInt(checkEventType(eventType))) {
				case TAG_EVENT_S0: case TAG_EVENT_S1: case TAG_EVENT_S2:
				case TAG_EVENT_LS0: case TAG_EVENT_LS1: case TAG_EVENT_LS2:
				case TAG_EVENT_W0: case TAG_EVENT_W1: case TAG_EVENT_W2:
				case TAG_EVENT_G1: case TAG_EVENT_G2:
				case TAG_EVENT_LG1: case TAG_EVENT_LG2:
				case TAG_EVENT_R1: case TAG_EVENT_R2:
				// END is listed, so an unknown tag also does nothing when ARTT is off.
				case TAG_EVENT_END:
					return false;
				default:
					return true;
			}
		}
	}

	private int mEventIndex;
	private String mEventType;
	private int mEventTime;
	private String mEventTypeArg;
	private int mRepeatIndex;
	private int mRepeatStartTime;
	private int mVideoIndex;
	private int mV1TagIndex;
	private int mQuizIndex;
	private int mPageIndex;

	public TagEventData(int eventIndex, String eventType, int eventTime, String eventTypeArg, int repeatIndex,
						int repeatStartTime, int videoIndex, int v1TagIndex, int quizIndex, int pageIndex) {
		mEventIndex = eventIndex;
		mEventType = eventType;
		mEventTime = eventTime;
		mEventTypeArg = eventTypeArg;
		mRepeatIndex = repeatIndex;
		mRepeatStartTime = repeatStartTime;
		mVideoIndex = videoIndex;
		mV1TagIndex = v1TagIndex;
		mQuizIndex = quizIndex;
		mPageIndex = pageIndex;
	}

	/** Takes the type, time and section data of another event when two tags change places. */
	public void fixEventData(String eventType, int eventTime, String eventTypeArg, int repeatIndex,
							 int repeatStartTime, int quizIndex) {
		mEventType = eventType;
		mEventTime = eventTime;
		mEventTypeArg = eventTypeArg;
		mRepeatIndex = repeatIndex;
		mRepeatStartTime = repeatStartTime;
		mQuizIndex = quizIndex;
	}

	public int checkEventType() {
		return TAG_EVENT_TYPE_ENUM.checkEventType(mEventType);
	}

	public boolean checkARTTOffType() {
		return TAG_EVENT_TYPE_ENUM.checkARTTOffType(mEventType);
	}

	public int getEventIndex() {
		return mEventIndex;
	}

	public String getEventType() {
		return mEventType;
	}

	public int getEventTime() {
		return mEventTime;
	}

	public void setEventTime(int eventTime) {
		mEventTime = eventTime;
	}

	public String getEventTypeArg() {
		return mEventTypeArg;
	}

	public int getRepeatIndex() {
		return mRepeatIndex;
	}

	public int getRepeatStartTime() {
		return mRepeatStartTime;
	}

	public void setRepeatStartTime(int repeatStartTime) {
		mRepeatStartTime = repeatStartTime;
	}

	public int getVideoIndex() {
		return mVideoIndex;
	}

	public int getV1TagIndex() {
		return mV1TagIndex;
	}

	public int getQuizIndex() {
		return mQuizIndex;
	}

	public int getPageIndex() {
		return mPageIndex;
	}
}
