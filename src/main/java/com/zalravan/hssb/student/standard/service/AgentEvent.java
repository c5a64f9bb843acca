package com.zalravan.hssb.student.standard.service;

/**
 * Constants shared by the download agent and its clients for broadcast actions, intent extras and
 * event codes.
 */
public class AgentEvent {

    public static final String ACTION_SERVICE_AGENT = "com.zalravan.hssb.student.standard.service.ACTION_SERVICE_AGENT";
    public static final String ACTION_RECEIVE_AGENT_EVENT = "com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT";

    public static final String EVENT_TYPE = "event_type";

    public static final String RESPONSE_CODE = "response_code";
    public static final String RESPONSE_INFO = "response_info";

    // event_type
    public static final int DOWNLOAD_START = 128;
    public static final int DOWNLOAD_STOP = 129;
    public static final int START_LEARNING = 130;
    public static final int CHECK_TRAFFIC = 131;
    public static final int CONTENTS_UPDATE = 132;
    public static final int DOWNLOAD_STATE = 133;
    public static final int DOWNLOAD_FAIL = 134;
    public static final int DOWNLOAD_COMPLETE = 135;
    public static final int CHECK_LTE = 136;

    // 일반 이벤트
    public static final int BASE    = 128;

    public static final String PRI_POS = "priority_position"; // 전체 교재 리스트에서 우선 순위 교재 위치
    public static final String PRI_CNT = "priority_count"; // 우선 순위 점수 메뉴에 포함된 교재들이 몇권이나 있는지 정보
    public static final String TOT_POS = "total_position"; // 전체 교재 리스트에서 현재 실행 교재 위치
    public static final String TOT_CNT = "total_count"; // 우선 순위 점수 계산과 상관없이 보유중인 교재가 몇권이나 있는지 정보

    public static final String FAIL_REASON = "fail_reason";
    /**
     * Failure reasons are 0 for success or negative, so a value below 0 means the download failed.
     */
    public static final int REASON_NO_ERROR = 0;

    public static final int REASON_UNMOUNTED_STORAGE = -1;   // 외부저장소 접근 불가 사유
    public static final int REASON_NOT_ENOUGH_SPACE = -2;    // 외부저장소 공간 부족 사유
    public static final int REASON_NET_ERROR = -3;           // 네트워크 에러 사유
    public static final int REASON_UNKNOWN_ERROR = -4;       // 기타 에러 사유

    public static final int REASON_NOT_AVAILABLE_NETWORKS = -5;       // 네트워크를 사용할 수 없는 사유
}
