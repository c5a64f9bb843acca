/*
 * Drives the vanishing exam from a logged-in home and a chosen unit. It sets the study status to
 * S01 and starts VanishingExamActivity directly. The loop runs the app 200 ms at a time until a
 * dialog with a confirm button appears, with a wall-clock cap of 90 s. It presses record only when
 * the button is enabled and microphone.spoken() is true. The first test records each new step
 * label with its blanked words, then checks the closing dialog, the saved row, the status S72 and
 * the next screen. The second changes the sentence and the record path in StudyData and checks
 * that the steps still end.
 */
package com.zalravan.hssb.student.standard.vanishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.Microphone;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.DictationTitlePaperActivity;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The vanishing exam of the sample unit (SE2U01: "I like red apples. They are sweet.", its words
 * vanishing in three groups): the student says the sentence at each step into the microphone,
 * which hears the stand-in's own recording of it.
 */
@RunWith(RobolectricTestRunner.class)
public class VanishingExamTest {
    private StubServer server;
    private Microphone microphone;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // Every media source reports an 800 ms duration with no preparation delay, so playback
        // that paces the steps finishes within the run loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        microphone = Microphone.hearing("stubs/server/data/speech/7_2_1_vc_1.wav");
    }

    @After
    public void tearDown() {
        microphone.off();
        server.stop();
    }

    @Test
    public void theStepsHideMoreWordsUntilTheWholeSentenceIsSaidAndScored() {
        assertNotNull(Host.chooseUnit(Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD)));
        StudyDataUtil.setCurrentStudyStatus(Host.app(), "S01");
        // as the vanishing title paper's OK starts it
        VanishingExamActivity exam = (VanishingExamActivity) Host.start(new Intent(Host.app(), VanishingExamActivity.class));
        TextView step = exam.findViewById(R.id.vanishing_cloze_step_info);
        View record = exam.findViewById(R.id.vanishing_cloze_record_btn);

        List<String> steps = new ArrayList<String>();
        List<String> hidden = new ArrayList<String>();
        // The deadline is wall-clock time, so a run that stalls ends the loop and fails on the
        // assertions instead of hanging.
        long end = System.currentTimeMillis() + 90000;
        while ((Host.dialog() == null || Host.dialog().findViewById(R.id.btn_confirm) == null) && System.currentTimeMillis() < end) {
            Host.run(200);
            // A hidden sentence line is noted as "(listening)", which gives each step a shown
            // state and a listening state.
            String now = step.getText() + " " + (exam.findViewById(R.id.text_linear).isShown() ? "" : "(listening)");
            // An empty label is skipped, and each distinct state is recorded once together with
            // the words blanked at that moment.
            if (step.length() > 0 && !steps.contains(now)) {
                steps.add(now);
                hidden.add(hiddenWords(exam));
            }
            // Both conditions are required, so each click matches one spoken turn. The three
            // clicks are what recordings() counts below.
            if (record.isEnabled() && microphone.spoken()) {
                record.performClick();
            }
        }
        assertEquals("[1/1 학습 준비 , 1/1 학습 Step.1 , 1/1 학습 Step.1 (listening), 1/1 학습 Step.2 , 1/1 학습 Step.2 (listening),"
                + " 1/1 학습 Step.3 ]", steps.toString());
        // The preparation step blanks nothing. Step 1 hides "like" and "sweet", step 2 adds "red",
        // and step 3 adds "apples".
        assertEquals("[, like sweet, like sweet, like red sweet, like red sweet, like red apples sweet]", hidden.toString());
        assertEquals(3, microphone.recordings());

        // The expected dialog text is the completion string with both placeholders filled with 1,
        // followed by the OK label.
        assertEquals("[" + exam.getString(R.string.string_vanishing_step_complete).replace("%1$d", "1").replace("%2$s", "1") + ", "
                + exam.getString(R.string.string_common_ok) + "]", Host.texts(Host.dialog().getWindow().getDecorView()).toString());
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(1000);
        assertTrue(exam.isFinishing());
        assertEquals(DictationTitlePaperActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // Host.query joins columns with "|" and ends each row with ";". The saved row has score 6,
        // the heard answer without punctuation and retry count 0.
        assertEquals("1|6|I like red apples. They are sweet.|I like red apples They are sweet.|0;",
                Host.query("SELECT study_order, is_correct, correct_answer, customer_answer, retry_cnt FROM sbm_study_pa_sentence_detail"
                        + " WHERE customer_no = 5001 AND product_no = 7002 AND study_unit_code = 'SE2U01'"));
        assertEquals("S72;", Host.query("SELECT study_status FROM sbm_study_result"));
        // More than 1000 bytes shows that a real recording was written, not an empty file.
        assertTrue(new File(StudyData.getInstance().mVanishingQuestion.get(0).mRecordFile).length() > 1000);
    }

    @Test
    public void aSentenceTaggedInOneGroupWhoseRecordingsAreNotSavedStillEndsItsSteps() {
        assertNotNull(Host.chooseUnit(Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD)));
        StudyData.VanishingQuestion question = StudyData.getInstance().mVanishingQuestion.get(0);
        // Only "like" carries a group tag here, so one group is tagged, unlike the sample's three.
        question.mSentence = "I <u1>like</u> red apples. They are sweet.";
        // The path points into a folder that does not exist, so no recording can be written there.
        question.mRecordFile = "/no-such-folder/vanishing.mp3";
        StudyDataUtil.setCurrentStudyStatus(Host.app(), "S01");
        VanishingExamActivity exam = (VanishingExamActivity) Host.start(new Intent(Host.app(), VanishingExamActivity.class));
        TextView step = exam.findViewById(R.id.vanishing_cloze_step_info);
        View record = exam.findViewById(R.id.vanishing_cloze_record_btn);

        long end = System.currentTimeMillis() + 90000;
        while ((Host.dialog() == null || Host.dialog().findViewById(R.id.btn_confirm) == null) && System.currentTimeMillis() < end) {
            Host.run(200);
            if (record.isEnabled() && microphone.spoken()) {
                record.performClick();
            }
        }
        assertEquals("1/1 학습 Step.3", step.getText().toString());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(
                exam.getString(R.string.string_vanishing_step_complete).replace("%1$d", "1").replace("%2$s", "1")));
        // The sentence still ends its steps and gets -99 as its result.
        assertEquals(-99, StudyData.getInstance().mVanishingResult.get(0).mIsCorrect);
    }

    /** The words shown as blanks (their line without the word). */
    private static String hiddenWords(VanishingExamActivity exam) {
        StringBuilder words = new StringBuilder();
        // Words are looked up by view ids 0 to 19 inside text_linear. A word counts as blanked
        // when its underline is visible but its text is not.
        for (int id = 0; id < 20; id++) {
            View word = exam.findViewById(R.id.text_linear).findViewById(id);
            if (word != null && word.findViewById(R.id.vanishing_line).getVisibility() == View.VISIBLE
                    && word.findViewById(R.id.vanishing_txt).getVisibility() != View.VISIBLE) {
                words.append(words.length() == 0 ? "" : " ").append(((TextView) word.findViewById(R.id.vanishing_txt)).getText());
            }
        }
        return words.toString();
    }

}
