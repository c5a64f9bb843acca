/*
 * Robolectric tests of today's book list, reached from home after logging in to the stub server.
 * setUp logs in, and openList taps the studying menu. openList captures any screen started for
 * result at once, then waits until rows appear or a dialog shows. The study helper writes a unit's
 * progress into the StudyData singleton as a series of statuses and then clears it, so a test can
 * start from a chosen step. Tests tap the first row or a dialog button and check which screen
 * Host.nextScreen reports. They also check files on disk, StudyData and the server's rows, without
 * running the next screens.
 */
package com.zalravan.hssb.student.standard.ui;

import static com.zalravan.hssb.student.standard.ui.BookDownloadTest.count;
import static com.zalravan.hssb.student.standard.ui.BookDownloadTest.unitFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Today's book list after a login: its unit, the download of what a unit misses, the .yda audio made .ogg, and
 * the title paper the study starts at (those screens have tests of their own: here their start is checked, not run).
 */
@RunWith(RobolectricTestRunner.class)
public class StudyBookSelectTest {
    private StubServer server;
    private NewHomeActivity home;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // Every test starts from a fresh login on the home screen.
        home = Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD);
        assertNotNull("home not reached", home);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens today's list from home; returns it and the screen it asked for at once (the guide), or null. */
    private Object[] openList() {
        home.findViewById(R.id.home_menu_studying).performClick();
        StudyBookSelectActivity list = Host.runUntil(StudyBookSelectActivity.class, 10000, null);
        assertNotNull(list);
        // Read right after the list starts, because the list asks for the guide as soon as it
        // opens.
        ShadowActivity.IntentForResult asked = shadowOf(Host.app()).getNextStartedActivityForResult();
        ListView rows = list.findViewById(R.id.book_listview);
        // Stops at the first row, at the first dialog, or after 10 s, whichever comes first; a
        // timeout does not fail here.
        for (long end = System.currentTimeMillis() + 10000; rows.getChildCount() == 0 && Host.dialog() == null && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        // The second element is the class name of the screen asked for, or null if none was asked.
        return new Object[] {list, asked == null ? null : asked.intent.getComponent().getClassName()};
    }

    private static void tapFirstRow(StudyBookSelectActivity list) {
        ((ListView) list.findViewById(R.id.book_listview)).getChildAt(0).performClick();
    }

    /** Customer 5001's study of a unit of product 7002 stored here as the study screens store it, step by step. */
    private static void study(String unit, String... steps) {
        // Sets customer 5001, product 7002, the unit and a record date, then applies each status
        // in order through StudyDataUtil.
        StudyData study = StudyData.getInstance();
        study.mCustomerNo = 5001;
        study.mProductNo = 7002;
        study.mStudyUnitCode = unit;
        study.mRecordFileYmd = "2024-03-01";
        for (String step : steps) {
            StudyDataUtil.setCurrentStudyStatus(Host.app(), step);
        }
        // Clearing the singleton keeps these fields out of the list's own loading.
        StudyData.clear();
    }

    private static boolean shows(String message) {
        return Host.dialog() != null && Host.texts(Host.dialog().getWindow().getDecorView()).contains(message);
    }

    @Test
    public void todaysListShowsTheFirstUnstudiedUnitAndTheGuideOnlyOnTheFirstOpen() {
        Object[] first = openList();
        StudyBookSelectActivity list = (StudyBookSelectActivity) first[0];
        // The first open asks for NewGuideActivity.
        assertEquals(NewGuideActivity.class.getName(), first[1]);

        List<String> texts = Host.texts(list.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Smart English - 12권 - SE2U01"));
        assertEquals(View.GONE, list.findViewById(R.id.no_study_book_layout).getVisibility());
        // Exactly one row holds the first unit not yet studied.
        assertEquals(1, ((ListView) list.findViewById(R.id.book_listview)).getCount());

        // the guide closed with "Don't show again" ticked
        NewGuideActivity guide = (NewGuideActivity) Host.start(new Intent(Host.app(), NewGuideActivity.class));
        guide.findViewById(R.id.cb_show).performClick();
        guide.findViewById(R.id.btn_skip).performClick();
        assertTrue(Host.runUntil(guide::isDestroyed, 5000));
        list.finish();
        assertNull(openList()[1]);

        // is not opened again in a new process either
        ServiceCommon.IS_GUIDE_SHOWN = false;
        assertNull(openList()[1]);
    }

    @Test
    public void aNewerAppVersionIsOfferedFirstAndCancellingLoadsTheList() {
        // The server reports app version 1.1, which the list must treat as newer.
        server.settings.setProperty("app_version", "1.1");
        StudyBookSelectActivity list = (StudyBookSelectActivity) openList()[0];
        assertNotNull("no update offer", Host.dialog());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(list.getString(R.string.string_msg_not_newest_version)));
        // The list stays empty while the update offer is up, and cancelling loads its single row
        // within 1 s.
        assertEquals(0, ((ListView) list.findViewById(R.id.book_listview)).getCount());

        Host.dialog().findViewById(R.id.btn_cancel).performClick();
        Host.run(1000);
        assertEquals(1, ((ListView) list.findViewById(R.id.book_listview)).getCount());
    }

    @Test
    public void aUnitIsDownloadedWhereItMissesFilesItsAudioMadeOggAndItsStudyOpened() {
        File audio = unitFile(1, ContentsUtil.AUDIO_LOCAL_POSTFIX);
        File word = new File(ContentsUtil.getWordFilePath(7, 2, 1, "apple"));
        // Both files must exist to begin with, or delete returns false and the test fails.
        assertTrue(audio.delete() && word.delete());
        StudyBookSelectActivity list = (StudyBookSelectActivity) openList()[0];

        tapFirstRow(list);
        // Allows 30 s for the missing files to download and the .yda audio to be made .ogg.
        Intent next = Host.nextScreen(30000);

        assertNotNull("no study screen started", next);
        assertEquals(SmartStudyTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(audio.exists() && word.length() > 0);
        StudyData study = StudyData.getInstance();
        assertEquals("SE2U01", study.mStudyUnitCode);
        assertEquals(ContentsUtil.getAudioFilePath(7, 2, 1), study.mAudioSoundFile);
        assertTrue(new File(study.mAudioSoundFile).length() > 0);
        assertTrue(new File(study.mSentenceQuestion.get(1).mSoundFile).length() > 0);
        assertEquals(word.getPath(), study.mWordQuestion.get(0).mSoundFile);
        // The list finishes once the study screen starts.
        assertTrue(list.isFinishing());
    }

    @Test
    public void aStoppedUnitResumesAtItsStepAfterTheNotice() {
        // After S22 the unit resumes at the word title paper with three word questions.
        study("SE2U01", "S01", "S12", "S21", "S22");
        openList();
        // Polls every 200 ms for up to 10 s until a dialog with a confirm button shows.
        for (long end = System.currentTimeMillis() + 10000; (Host.dialog() == null || Host.dialog().findViewById(R.id.btn_confirm) == null)
                && System.currentTimeMillis() < end; ) {
            Host.run(200);
        }
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).toString().contains("SE2U01"));

        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Intent next = Host.nextScreen(5000);

        assertNotNull("no study screen started", next);
        assertEquals(WordTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("S22", StudyData.getInstance().mCurrentStatus);
        assertEquals(3, StudyData.getInstance().mWordQuestion.size());
    }

    @Test
    public void afterAFinishedUnitItsReviewIsDownloadedAndStudiedFirst() {
        // SE2U01 studied to its end here, and its content gone since
        study("SE2U01", "S01", "SFN");
        for (String postfix : new String[] {ContentsUtil.TAG_LOCAL_POSTFIX, ContentsUtil.AUDIO_LOCAL_POSTFIX,
                ContentsUtil.BODY_LOCAL_POSTFIX, ContentsUtil.POPUPSTUDY_POSTFIX}) {
            assertTrue(unitFile(1, postfix).delete());
        }
        StudyBookSelectActivity list = (StudyBookSelectActivity) openList()[0];
        assertTrue(Host.texts(list.getWindow().getDecorView()).contains("Smart English - 12권 - SE2U02"));

        tapFirstRow(list);
        Intent next = Host.nextScreen(30000);

        assertNotNull("no study screen started", next);
        assertEquals(ReStudyTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        // The review screen is started with targetActivity 0, and SE2U01's content is downloaded
        // again for the review.
        assertEquals(0, next.getIntExtra("targetActivity", -1));
        StudyData study = StudyData.getInstance();
        assertEquals("SE2U02", study.mStudyUnitCode);
        assertEquals("SE2U01", study.mReviewStudyUnitCode);
        assertTrue(new File(study.mReviewBodySoundFile).length() > 0);
        assertTrue(unitFile(1, ContentsUtil.TAG_LOCAL_POSTFIX).exists() && unitFile(1, ContentsUtil.AUDIO_LOCAL_POSTFIX).exists());
    }

    @Test
    public void refreshUploadsAResultStoredHereAndMarksItSynced() {
        // A finished unit stored here leaves one local result row with crud 'C'.
        study("SE2U01", "S01", "SFN");
        assertEquals(1, count("SELECT COUNT(*) FROM sbm_study_result WHERE crud = 'C'"));
        StudyBookSelectActivity list = (StudyBookSelectActivity) openList()[0];

        list.findViewById(R.id.refresh_layout2).performClick();
        assertNotNull(Host.runUntil(UploadActivity.class, 5000, null));
        String complete = list.getString(R.string.string_msg_sync_updown_complete);
        // Runs the upload screen 200 ms at a time until the completion message shows, or for up to
        // 20 s.
        for (long end = System.currentTimeMillis() + 20000; !shows(complete) && System.currentTimeMillis() < end; ) {
            Host.runUntil(UploadActivity.class, 200, null);
        }

        assertTrue(shows(complete));
        assertEquals(1, server.rows("sbm_study_result").stream()
                .filter(r -> r.get("study_unit_code").equals("SE2U01") && r.get("study_status").equals("SFN")).count());
        // After the sync, every local result row has an empty crud and the sync-success preference
        // is set.
        assertEquals(0, count("SELECT COUNT(*) FROM sbm_study_result WHERE crud <> ''"));
        assertTrue(Preferences.getSyncSuccess(Host.app()));
    }
}
