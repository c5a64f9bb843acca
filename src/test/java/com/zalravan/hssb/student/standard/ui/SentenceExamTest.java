/*
 * Robolectric tests of the sentence exam against the stub server's speech services. setUp logs in,
 * chooses the unit, records the day's study status and gives the microphone the two sentence
 * recordings. speakUntilResults drives the exam by clicking a record button whenever the
 * microphone has played its sentence. Each test then reads the result screen, the next started
 * activity and the sbm_study_* rows through Host.query. One test keeps the recognizer type as it
 * is, one switches it to Google, and one stops the server first so that the retry and next buttons
 * run.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.Microphone;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;
import com.zalravan.hssb.student.voice.VoiceRecognizerWrapper;
import com.zalravan.recognition.VoiceRecoginzerWebConst;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The sentence exam of the sample unit (SE2U01: "I like apples.", "Do you want an orange?"): the
 * student hears each sentence and says it into the microphone, which hears the stand-in's own
 * recordings of the sentences; the speech stand-in recognises them.
 */
@RunWith(RobolectricTestRunner.class)
public class SentenceExamTest {
    /**
     * Folder of the stub server's data that holds the recordings the microphone plays.
     */
    private static final String SPEECH = "stubs/server/data/speech/";

    private StubServer server;
    private Microphone microphone;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // Every clip reports 800 ms with no preparation delay, so each sentence's playback can
        // complete under Robolectric's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        assertNotNull("the unit was not made ready", Host.chooseUnit(Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD)));
        // the day's study has begun with the smart study, as its screen records
        StudyDataUtil.setCurrentStudyStatus(Host.app(), "S01");
        // Recordings for question orders 1 and 2, the unit's two sentences.
        microphone = Microphone.hearing(SPEECH + "7_2_1_p_1.wav", SPEECH + "7_2_1_p_2.wav");
    }

    @After
    public void tearDown() {
        // The microphone is turned off before the server stops, after every test.
        microphone.off();
        server.stop();
    }

    @Test
    public void eachSpokenSentenceIsScoredSavedWithItsRecordingAndTheExamMovesOn() {
        SentenceExamActivity exam = start();
        View results = speakUntilResults(exam);
        // One recording per sentence: two sentences and no retry.
        assertEquals(2, microphone.recordings());
        List<String> shown = Host.texts(results);
        assertTrue(shown.toString(), shown.contains(exam.getString(R.string.string_study_result_all_correct)));
        assertTrue(shown.contains("Do you want an orange?"));

        Host.run(600); // a tap within 500 ms of the last one is ignored (singleProcessChecker)
        exam.findViewById(R.id.new_result_complete_btn).performClick();
        assertTrue(exam.isFinishing());
        assertEquals(VanishingTitlePaperActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // One row per sentence, as study_order|is_correct|correct_answer|customer_answer ended by
        // ';'. The second row keeps the recognised answer with a full stop instead of the question
        // mark, and it still scores 6.
        assertEquals("1|6|I like apples.|I like apples.;2|6|Do you want an orange?|Do you want an orange.;", details());
        // Status S42, with 2 sentences, 0 wrong and the voice recognition flag set to 1.
        assertEquals("S42|2|0|1;", Host.query("SELECT study_status, sentence_cnt, sentence_incorrect_cnt, is_voice_recoginition FROM sbm_study_result"));
        for (StudyData.SentenceQuestion question : StudyData.getInstance().mSentenceQuestion) {
            // Each question's record file and the .wav beside it must both exist with content; the
            // sizes are lower bounds only.
            assertTrue(question.mRecordFile, new File(question.mRecordFile).length() > 1000);
            assertTrue(new File(question.mRecordFile.replace(".mp3", ".wav")).length() > 16000);
        }
    }

    @Test
    public void theGoogleEngineGivesItsTranscriptOnTheDownStreamOfItsPair() {
        // sASRType is static, so the finally block sets it back to HYBRID; without that, later
        // tests would keep the Google engine.
        VoiceRecognizerWrapper.sASRType = VoiceRecoginzerWebConst.ASRType.GOOGLE;
        try {
            SentenceExamActivity exam = start();
            View results = speakUntilResults(exam);
            assertTrue(Host.texts(results).toString(), Host.texts(results).contains(exam.getString(R.string.string_study_result_all_correct)));
        } finally {
            VoiceRecognizerWrapper.sASRType = VoiceRecoginzerWebConst.ASRType.HYBRID;
        }
    }

    @Test
    public void unreachableRecognizersScoreNothingAndTheWrongSentencesArePractisedOnce() {
        // With the server stopped before the exam starts, no recognizer answers, so both sentences
        // count as wrong.
        server.stop();
        SentenceExamActivity exam = start();
        View results = speakUntilResults(exam);
        assertTrue(Host.texts(results).contains(String.format(exam.getString(R.string.string_study_result_first_incorrect), 2, 0)));
        assertEquals(View.VISIBLE, exam.findViewById(R.id.first_incorrect_wrapper).getVisibility());

        Host.run(600); // a tap within 500 ms of the last one is ignored (singleProcessChecker)
        // Retry opens the wrong-sentence practice, where both sentences are spoken again, making
        // four recordings in all.
        exam.findViewById(R.id.new_result_retry_btn).performClick();
        assertEquals(View.VISIBLE, exam.findViewById(R.id.sentence_study_wrong_layout).getVisibility());
        speakUntilResults(exam);
        assertEquals(4, microphone.recordings());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.second_incorrect_wrapper).getVisibility());
        assertEquals(String.format(exam.getString(R.string.string_study_result_second_incorrect), 2, 0),
                Host.texts(exam.findViewById(R.id.second_incorrect_txt)).get(0));

        Host.run(600); // a tap within 500 ms of the last one is ignored (singleProcessChecker)
        exam.findViewById(R.id.new_result_next_btn).performClick();
        assertTrue(exam.isFinishing());
        // Both detail rows score 0 with an empty customer answer, and the result row counts 2
        // sentences with 2 wrong.
        assertEquals("1|0|I like apples.|;2|0|Do you want an orange?|;", details());
        assertEquals("S42|2|2;", Host.query("SELECT study_status, sentence_cnt, sentence_incorrect_cnt FROM sbm_study_result"));
    }

    /** The exam as the sentence title paper's OK starts it. */
    private static SentenceExamActivity start() {
        return (SentenceExamActivity) Host.start(new Intent(Host.app(), SentenceExamActivity.class));
    }

    /** Lets the exam run, stopping each recording once the student has said the sentence, until the results show. */
    private View speakUntilResults(SentenceExamActivity exam) {
        View results = exam.findViewById(R.id.new_sentence_study_result_layout);
        // A 60 s wall-clock deadline bounds the loop; each pass first runs the app for 200 ms.
        long end = System.currentTimeMillis() + 60000;
        while (results.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Host.run(200);
            // Both the exam's record button and the wrong-practice record button are checked, so
            // the retry pass uses the same loop.
            for (int id : new int[] {R.id.sentence_study_record_btn, R.id.sentence_study_wrong_record_btn}) {
                View record = exam.findViewById(id);
                // A button is clicked only while it is shown and enabled and only once the
                // microphone has played its sentence, so no recording is cut short.
                if (record.isShown() && record.isEnabled() && microphone.spoken()) {
                    record.performClick();
                }
            }
        }
        assertEquals("no results", View.VISIBLE, results.getVisibility());
        return results;
    }

    private static String details() {
        // Limited to customer 5001, product 7002, unit SE2U01 and study_kind 1, and ordered by
        // study_order so the expected strings are stable.
        return Host.query("SELECT study_order, is_correct, correct_answer, customer_answer FROM sbm_study_sentence_detail"
                + " WHERE customer_no = 5001 AND product_no = 7002 AND study_unit_code = 'SE2U01' AND study_kind = 1 ORDER BY study_order");
    }

}
