package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.network.HttpClientManager;
import com.zalravan.hssb.student.standard.ui.popup.StudyReviewDialog;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The outcome of a unit studied to its last step: an earlier session of hana's studied SE2U01 up
 * to the movie review (status S62) and uploaded it; the login's sync brings it back, today's book
 * resumes the stopped unit and the step after S62 is the outcome. And the outcome of a trial.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyOutcomeTest {
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private StubServer server;
    private LocalDateTime bookStart;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void outcomeShowsTheUnitsResultsEndsItsStudyAndLeadsOn() throws Exception {
        StudyOutcomeActivity outcome = studiedUnitsOutcome();
        long minutes = Duration.between(bookStart, LocalDateTime.now()).toMinutes();

        List<String> texts = Host.texts(outcome.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Kim Hana의 학습결과"));
        assertTrue(texts.toString(), texts.contains("Smart English 12권 - SE2U01"));
        assertEquals("2", text(outcome, R.id.word_right_cnt));
        assertEquals("3", text(outcome, R.id.word_total_cnt));
        assertEquals("1", text(outcome, R.id.sentence_right_cnt));
        assertEquals("2", text(outcome, R.id.sentence_total_cnt));
        assertTrue(text(outcome, R.id.running_time), Arrays.asList(String.valueOf(minutes - 1), String.valueOf(minutes))
                .contains(text(outcome, R.id.running_time)));
        assertEquals(View.VISIBLE, outcome.findViewById(R.id.outcome_word_area).getVisibility());
        assertEquals(View.VISIBLE, outcome.findViewById(R.id.outcome_sentence_area).getVisibility());
        assertEquals(View.GONE, outcome.findViewById(R.id.outcome_nostudy_text).getVisibility());

        // the upload screen, then the sync: the server has the unit finished
        assertNotNull(Host.runUntil(UploadActivity.class, 10000, null));
        assertTrue(Host.runUntil(() -> Host.dialog() == null, 20000));
        assertEquals("SFN", server.rows("sbm_study_result").get(0).get("study_status"));

        // the other-skills app, installed: opened with the customer's login
        Host.install("com.zalravan.fourskillbefly", "com.zalravan.fourskillbefly.MainActivity");
        outcome.findViewById(R.id.btn_4skill).performClick();
        Intent skills = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, skills.getAction());
        assertEquals(new ComponentName("com.zalravan.fourskillbefly", "com.zalravan.fourskillbefly.MainActivity"), skills.getComponent());
        assertEquals(5001, skills.getIntExtra("CustomerNo", 0));
        assertEquals("hana", skills.getStringExtra("mId"));

        // finishing, once the guard against double taps has let go: the family apps the login got from the server
        Host.run(600);
        outcome.findViewById(R.id.btn_quit).performClick();
        assertNotNull(Host.runUntil(NewFamilyAppActivity.class, 5000, null));
        assertTrue(outcome.isFinishing());
    }

    @Test
    public void ratingIsStoredAndUploadedByTheNextSync() throws Exception {
        StudyOutcomeActivity outcome = studiedUnitsOutcome();
        assertTrue(Host.runUntil(() -> Host.dialog() == null, 20000));  // its upload and sync ended

        // the rating as the outcome shows it (StudyOutcomeActivity.showStudyReviewDialog; its own buttons
        // pass it by, mReviewPass starting true)
        StudyReviewDialog review = new StudyReviewDialog(outcome);
        review.setConfirmText("제출하기");
        review.show();
        assertTrue(Host.texts(review.getWindow().getDecorView()).contains("SE 12권 SE2U01차시"));
        review.findViewById(R.id.btn_like).performClick();
        review.findViewById(R.id.btn_confirm).performClick();
        assertFalse(review.isShowing());
        assertEquals("1 C", localReview());

        new DatabaseSync(outcome).uploadSyncStart(null, true, false);  // the next upload sync
        assertTrue(Host.runUntil(() -> !server.rows("sbm_study_review").isEmpty(), 20000));
        Map<String, String> uploaded = server.rows("sbm_study_review").get(0);
        assertEquals("5001 7002 SE2U01 0 1", uploaded.get("customer_no") + " " + uploaded.get("product_no") + " "
                + uploaded.get("study_unit_code") + " " + uploaded.get("re_study_cnt") + " " + uploaded.get("review"));
        assertTrue(Host.runUntil(() -> localReview().equals("1 "), 20000));  // its crud cleared
    }

    @Test
    public void trialsOutcomeTellsTheTrialServerItEndedAndGoesHome() throws Exception {
        // the trial as its login begins it: the coupon checked, then the trial's start screen
        ServiceCommon.setServerUrl(Host.app());
        assertEquals("OK", new HttpClientManager(Host.app()).requestCheckExperience("EXP-2024-OPEN").getString("result"));
        ServiceCommon.EXPERIENCE_CODE = "EXP-2024-OPEN";
        Host.start(new Intent(Host.app(), ExperienceStartActivity.class));
        assertTrue(ServiceCommon.IS_EXP);
        // the unit the trial studied, as today's book names it (StudyBookSelectActivity.makeStudyData)
        StudyData.getInstance().mProductNo = 7002;
        StudyData.getInstance().mProductName = "Smart English 12권 - SE2U01";

        StudyOutcomeActivity outcome = (StudyOutcomeActivity) Host.start(new Intent(Host.app(), StudyOutcomeActivity.class));
        assertTrue(Host.runUntil(() -> !server.rows("experience_log").isEmpty(), 20000));
        Map<String, String> end = server.rows("experience_log").get(0);
        assertEquals("end OK EXP-2024-OPEN 7002 Smart English 12권 - SE2U01", end.get("event") + " " + end.get("result") + " "
                + end.get("exp_coupon_no") + " " + end.get("product_no") + " " + end.get("product_name"));
        assertNull("a trial uploads nothing", shadowOf(Host.app()).peekNextStartedActivityForResult());
        assertTrue(server.rows("study_status").isEmpty());

        outcome.findViewById(R.id.btn_quit).performClick();
        Intent home = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NewHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * The unit as an earlier session left it on the server; then hana logs in and opens today's
     * book, which resumes the stopped unit at its next step.
     */
    private StudyOutcomeActivity studiedUnitsOutcome() throws Exception {
        bookStart = LocalDateTime.now().minusMinutes(25);
        serverHolds("sbm_study_result", "study_status", "S62", "book_start_dt", DT.format(bookStart), "record_file_ymd",
                bookStart.toLocalDate().toString());
        // words: is_correct 1 is right; a row of the review (study_kind 2) is not this unit's exam
        for (String[] word : new String[][] {{"1", "1", "1"}, {"1", "2", "0"}, {"1", "3", "1"}, {"2", "1", "0"}}) {
            serverHolds("sbm_study_word_detail", "study_kind", word[0], "study_order", word[1], "is_correct", word[2]);
        }
        // sentences: a score of 3 or more is right
        serverHolds("sbm_study_sentence_detail", "study_kind", "1", "study_order", "1", "is_correct", "3",
                "correct_answer", "I like apples.", "customer_answer", "I like apples.", "is_upload", "1");
        serverHolds("sbm_study_sentence_detail", "study_kind", "1", "study_order", "2", "is_correct", "2",
                "correct_answer", "Do you want an orange?", "customer_answer", "you want orange", "is_upload", "1");

        NewHomeActivity home = Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD);
        assertNotNull("home not reached", home);
        Preferences.setShowGuide(Host.app(), false);  // the student ticked "don't show the guide again"
        home.findViewById(R.id.home_menu_studying).performClick();
        assertNotNull(Host.runUntil(StudyBookSelectActivity.class, 10000, null));
        assertTrue(Host.runUntil(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.btn_confirm) != null, 20000));
        Host.dialog().findViewById(R.id.btn_confirm).performClick();  // "... 중단된 학습을 이어서 진행합니다."
        StudyOutcomeActivity outcome = Host.runUntil(StudyOutcomeActivity.class, 10000, null);
        assertNotNull("outcome not reached", outcome);
        return outcome;
    }

    /**
     * The row as an earlier session's upload sync sent it (DatabaseSync.makeUploadParams): the
     * table's columns in the app's order but the server's own, the unit's key first.
     */
    private void serverHolds(String table, String... columnValues) throws Exception {
        Map<String, String> values = new java.util.HashMap<String, String>();
        values.put("customer_no", "5001");
        values.put("product_no", "7002");
        values.put("study_unit_code", "SE2U01");
        values.put("re_study_cnt", "0");
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put(columnValues[i], columnValues[i + 1]);
        }
        DatabaseUtil.getInstance(Host.app());  // the app's schema, from its asset
        StringBuilder url = new StringBuilder(ServiceCommon.SERVER_URL + "study/gateway.do?p_nm=");
        int n = 0;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor columns = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (columns.moveToNext()) {
                String column = columns.getString(1);
                if (!Arrays.asList("study_result_no", "last_update_dt", "book_check_dt", "crud").contains(column)) {
                    url.append("&in").append(++n).append('=').append(URLEncoder.encode(values.getOrDefault(column, ""), "UTF-8"));
                }
            }
        }
        DatabaseUtil.closeInstance();
        if (table.equals("sbm_study_result")) {
            url.append("&in").append(++n).append('=').append(Host.DEVICE_ID);
        }
        url.append("&out1=int&out2=string&out3=int");
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            assertEquals(0, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("out3"));
        }
    }

    private static String localReview() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT review, crud FROM sbm_study_review WHERE customer_no = 5001 AND product_no = 7002"
                     + " AND study_unit_code = 'SE2U01' AND re_study_cnt = 0", null)) {
            return row.moveToFirst() ? row.getString(0) + " " + row.getString(1) : "";
        }
    }

    private static String text(android.app.Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }
}
