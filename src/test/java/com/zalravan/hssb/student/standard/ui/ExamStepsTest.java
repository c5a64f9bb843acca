/*
 * Robolectric tests that walk sample unit SE2U01's exam steps through the app against a stub
 * server. setUp starts the server and device, logs in, chooses the unit and records the smart
 * study as begun. ShadowMediaPlayer's create listener keeps every player the app creates, in
 * order. Each test opens a step's title paper, drives it with clicks, Host.run and Host.runUntil,
 * then checks the activity that follows and the study rows Host.query reads. A media file must be
 * registered through playable or addMediaInfo before the app sets it as a data source.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The steps after study on the sample unit SE2U01 (stubs/server/data/catalogue.tsv: the words apple,
 * orange and Really?, answers 1, 2 and 3; one dictation; a movie), each from its title paper.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamStepsTest {
    private StubServer server;
    /** The media players the app made, in order. */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // Registered before any activity starts, so no player the app creates is missed; JUnit
        // makes a new test instance per test, so the list starts empty each time.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The expected rows below hold only for this customer and unit SE2U01.
        assertNotNull("the unit was not made ready", Host.chooseUnit(Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD)));
        assertEquals("SE2U01", StudyData.getInstance().mStudyUnitCode);
        // the day's study has begun with the smart study, as its screen records
        StudyDataUtil.setCurrentStudyStatus(Host.app(), "S01");
    }

    @After
    public void tearDown() {
        // Stops the server this test's setUp started, so the next setUp starts its own.
        server.stop();
    }

    /** The players the app made for a file, in order. */
    private List<MediaPlayer> playersOf(String path) {
        List<MediaPlayer> made = new ArrayList<MediaPlayer>();
        for (MediaPlayer player : players) {
            // Matched by the DataSource built from the same path, the key ShadowMediaPlayer uses;
            // creation order is kept.
            if (DataSource.toDataSource(path).equals(shadowOf(player).getDataSource())) {
                made.add(player);
            }
        }
        return made;
    }

    /** Whether a player was started (the host's clock may have moved on past the file's end since). */
    private static boolean started(MediaPlayer player) {
        return EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(shadowOf(player).getState());
    }

    /** The host plays a media file of the given path (ShadowMediaPlayer needs each one registered). */
    private static void playable(String path, int durationMs) {
        // A preparation delay of 0 lets prepare finish at once; a negative delay, used later,
        // leaves the player preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private static String studyResult(String columns) {
        // As these assertions read it, Host.query joins columns with '|' and ends each row with
        // ';', so a one-column result ends in ';', which callers strip.
        return Host.query("SELECT " + columns + " FROM sbm_study_result WHERE customer_no = 5001 AND study_unit_code = 'SE2U01'");
    }

    /** The movie review as its title paper's OK starts it. */
    private static MovieReviewActivity startMovieReview() {
        MovieReviewTitlePaperActivity paper = (MovieReviewTitlePaperActivity) Host.start(new Intent(Host.app(), MovieReviewTitlePaperActivity.class));
        paper.findViewById(R.id.btn_ok).performClick();
        // Waits up to 5000 ms for the activity; null means it never came.
        MovieReviewActivity review = Host.runUntil(MovieReviewActivity.class, 5000, null);
        assertNotNull("the movie review did not start", review);
        return review;
    }

    private static WordExamActivity startWordExam() {
        for (StudyData.WordQuestion word : StudyData.getInstance().mWordQuestion) {
            // Each word's sound is made playable at 1 s before the exam can create its player.
            playable(word.mSoundFile, 1000);
        }
        WordTitlePaperActivity paper = (WordTitlePaperActivity) Host.start(new Intent(Host.app(), WordTitlePaperActivity.class));
        paper.findViewById(R.id.btn_ok).performClick();
        WordExamActivity exam = Host.runUntil(WordExamActivity.class, 5000, null);
        assertNotNull("the word exam did not start", exam);
        return exam;
    }

    private static void choose(WordExamActivity exam, int option) {
        int[] ids = {R.id.word_exam_option_1, R.id.word_exam_option_2, R.id.word_exam_option_3, R.id.word_exam_option_4};
        exam.findViewById(ids[option - 1]).performClick();
        // Lets the exam move to the next question before the next choice is clicked.
        Host.run(600);
    }

    @Test
    public void wordExamSavesEachAnswerAndGoesOnToTheSentenceExam() {
        WordExamActivity exam = startWordExam();
        // Opening the exam alone records S31.
        assertEquals("S31", studyResult("study_status").replace(";", ""));
        // the step bar names each of the unit's 7 steps
        ViewGroup bar = exam.findViewById(R.id.learning_status_layout);
        int labels = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView && bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                // Widths are read after layout, so each visible label must have been given room.
                assertTrue(((TextView) bar.getChildAt(i)).getText() + " has no width", bar.getChildAt(i).getWidth() > 0);
                labels++;
            }
        }
        assertEquals(7, labels);
        assertEquals("apple", ((TextView) exam.findViewById(R.id.word_exam_question_text)).getText().toString());
        StudyData.WordQuestion apple = StudyData.getInstance().mWordQuestion.get(0);
        // The sound is a local file already on disk, and exactly one player was made for it.
        assertTrue(apple.mSoundFile, apple.mSoundFile.endsWith("/7/2/1/apple.mp3") && new File(apple.mSoundFile).exists());
        assertEquals(1, playersOf(apple.mSoundFile).size());
        assertTrue("the word is not heard", started(playersOf(apple.mSoundFile).get(0)));

        choose(exam, 1); // apple: right
        choose(exam, 1); // orange: wrong (2 is right)
        choose(exam, 3); // Really?: right
        assertEquals(View.VISIBLE, exam.findViewById(R.id.word_exam_result_layout).getVisibility());
        exam.findViewById(R.id.word_exam_next_btn).performClick();

        assertNotNull("the sentence exam's title paper did not follow", Host.runUntil(SentenceTitlePaperActivity.class, 5000, null));
        // Three words with one wrong: word_cnt 3, word_incorrect_cnt 1, and the status moved on to
        // S32.
        assertEquals("S32|3|1;", studyResult("study_status, word_cnt, word_incorrect_cnt"));
        // Per word: order, correct flag, right answer, chosen answer; orange's row 2|0|2|1 is
        // choice 1 against the right 2.
        assertEquals("1|1|1|1;2|0|2|1;3|1|3|3;", Host.query("SELECT study_order, is_correct, correct_answer, customer_answer"
                + " FROM sbm_study_word_detail WHERE study_unit_code = 'SE2U01' AND study_kind = 1 ORDER BY study_order"));
    }

    @Test
    public void wrongWordsTakenAgainReplaceTheirResults() {
        WordExamActivity exam = startWordExam();
        // First pass: two words wrong, Really? right.
        choose(exam, 2); // apple: wrong
        choose(exam, 1); // orange: wrong
        choose(exam, 3);
        exam.findViewById(R.id.word_exam_retry_btn).performClick();
        Host.run(600);
        // The retry starts from the first wrong word.
        assertEquals("apple", ((TextView) exam.findViewById(R.id.word_exam_question_text)).getText().toString());
        choose(exam, 1); // apple: right now
        choose(exam, 4); // orange: wrong again
        // Orange is still wrong, so retry stays offered, yet Next still moves on.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.word_exam_retry_btn).getVisibility());
        exam.findViewById(R.id.word_exam_next_btn).performClick();

        assertNotNull(Host.runUntil(SentenceTitlePaperActivity.class, 5000, null));
        // The counts come from the latest answers: one wrong of three.
        assertEquals("S32|3|1;", studyResult("study_status, word_cnt, word_incorrect_cnt"));
        // The retaken words' rows hold their new answers, 1 and 4, not the first pass's 2 and 1.
        assertEquals("1|1|1;2|0|4;3|1|3;", Host.query("SELECT study_order, is_correct, customer_answer"
                + " FROM sbm_study_word_detail WHERE study_unit_code = 'SE2U01' AND study_kind = 1 ORDER BY study_order"));
    }

    @Test
    public void examPreparationEndsAfterItsThreeMinutesWithTheWordExamNext() {
        Host.DeviceClock.quick = true;
        ExamPreparingTitlePaperActivity paper = (ExamPreparingTitlePaperActivity) Host.start(
                new Intent(Host.app(), ExamPreparingTitlePaperActivity.class));
        // Opening the title paper alone records S21.
        assertEquals("S21", studyResult("study_status").replace(";", ""));

        // No click is made: the preparation ends by itself within the 10000 ms allowed.
        assertNotNull("the word exam's title paper did not follow", Host.runUntil(WordTitlePaperActivity.class, 10000, null));
        // The paper is still referenced after the next activity comes, so its final countdown can
        // be read.
        assertEquals("00:00", ((TextView) paper.findViewById(R.id.exam_preparing_position_text)).getText().toString());
        // IS NOT NULL gives 1 for a set column, so both preparation times were written.
        assertEquals("S22|1|1;", studyResult("study_status, exam_ready_start_dt IS NOT NULL, exam_ready_end_dt IS NOT NULL"));
    }

    @Test
    public void dictationPlaysTheUnitsSentenceAgainUntilFinishedThenTheMovieFollows() {
        String audio = StudyData.getInstance().mDictation.get(0);
        // The dictation sound is a local file of the unit, registered at 3 s before its player is
        // made.
        assertTrue(audio, audio.endsWith("7_2_1_d_1.ogg") && new File(audio).exists());
        playable(audio, 3000);
        DictationTitlePaperActivity paper = (DictationTitlePaperActivity) Host.start(new Intent(Host.app(), DictationTitlePaperActivity.class));
        paper.findViewById(R.id.btn_ok).performClick();
        DictationActivity dictation = Host.runUntil(DictationActivity.class, 5000, null);
        assertNotNull("the dictation did not start", dictation);
        Host.run(3000);
        assertEquals("S51", studyResult("study_status").replace(";", ""));
        assertEquals(1, playersOf(audio).size());
        assertTrue("the sentence is not heard", started(playersOf(audio).get(0)));

        dictation.findViewById(R.id.btn_next).performClick(); // the last sentence: asks whether to finish
        Host.dialog().findViewById(R.id.btn_cancel).performClick(); // not yet: it plays again
        Host.run(500);
        // A replay makes a new player for the same file, and the status stays until finishing is
        // confirmed.
        assertEquals(2, playersOf(audio).size());
        assertTrue("the sentence is not heard again", started(playersOf(audio).get(1)));
        assertEquals("S51", studyResult("study_status").replace(";", ""));
        dictation.findViewById(R.id.btn_next).performClick();
        Host.dialog().findViewById(R.id.btn_confirm).performClick();

        assertNotNull("the movie's title paper did not follow", Host.runUntil(MovieReviewTitlePaperActivity.class, 5000, null));
        // Confirming records S52 and the dictation's end time.
        assertEquals("S52|1;", studyResult("study_status, dictation_end_dt IS NOT NULL"));
    }

    @Test
    public void movieReviewPlaysTheUnitsMovieFromTheServerThenTheOutcomeFollows() {
        String movie = StudyData.getInstance().mMovieFile;
        // The movie is played from the server URL, so its media info is registered under that URL.
        assertEquals(ServiceCommon.SERVER_URL + "smartbefly/contents/study/7/2/7_2_1_1.mp4", movie);
        playable(movie, 2000);
        MovieReviewActivity review = startMovieReview();
        assertEquals("S61", studyResult("study_status").replace(";", ""));

        // the device makes the surface the video is drawn on
        SurfaceView surface = (SurfaceView) review.findViewById(R.id.video_view);
        // Each registered callback is told the surface exists, as the system would do on a device.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Host.run(4000); // played to its end: watch it again?
        assertNotNull("the movie did not end", Host.dialog());
        // Declining to watch again ends the step.
        Host.dialog().findViewById(R.id.btn_cancel).performClick();
        Host.run(500);

        // getNextStartedActivity reads the intent Robolectric recorded, so the outcome screen is
        // checked without running it.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(StudyOutcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("S62|1;", studyResult("study_status, study_movie_end_dt IS NOT NULL"));
    }

    @Test
    public void aPausedMovieWhoseSurfaceIsRemadeWaitsForItsNewPlayer() {
        String movie = StudyData.getInstance().mMovieFile;
        playable(movie, 60000);
        MovieReviewActivity review = startMovieReview();
        SurfaceView surface = (SurfaceView) review.findViewById(R.id.video_view);
        // A copy, so the later destroy and re-create calls reach these same callbacks.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks());
        callbacks.forEach(callback -> callback.surfaceCreated(surface.getHolder()));
        // Waits until exactly one player exists for the movie and it is playing.
        assertTrue("the movie does not play", Host.runUntil(() -> playersOf(movie).size() == 1 && shadowOf(playersOf(movie).get(0)).getState() == State.STARTED, 5000));
        View play = review.findViewById(R.id.video_play_pause_btn);
        play.performClick();
        assertTrue("the movie is not paused", Host.runUntil(() -> shadowOf(playersOf(movie).get(0)).getState() == State.PAUSED, 5000));

        // the surface goes and comes back, and its new player is still loading when play is pressed
        callbacks.forEach(callback -> callback.surfaceDestroyed(surface.getHolder()));
        // Re-registered with a preparation delay of -1, so the next player made stays preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(60000, -1));
        callbacks.forEach(callback -> callback.surfaceCreated(surface.getHolder()));
        // The new surface made a second player, held in PREPARING.
        assertTrue(Host.runUntil(() -> playersOf(movie).size() == 2 && shadowOf(playersOf(movie).get(1)).getState() == State.PREPARING, 5000));
        play.performClick();
        Host.run(500);
        // Pressing play while the new player loads leaves it preparing rather than starting it.
        assertEquals(State.PREPARING, shadowOf(playersOf(movie).get(1)).getState());
    }

    @Test
    public void aMovieThatCannotBeReadIsReportedAndItsPlayerReleased() {
        String movie = StudyData.getInstance().mMovieFile;
        // setDataSource on this URL will throw the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(movie), new IOException("unreadable"));
        MovieReviewActivity review = startMovieReview();
        SurfaceView surface = (SurfaceView) review.findViewById(R.id.video_view);
        // Counted before the surface exists, so players.get(made) is the movie's player made
        // afterwards.
        int made = players.size();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue("no message of the error", Host.runUntil(() -> Host.dialog() != null, 5000));
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).toString().contains("MEDIA_ERROR_IO"));
        // END is a player's state after release.
        assertEquals("the movie's player is not released", State.END, shadowOf(players.get(made)).getState());

        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(500);
        // Confirming the message moves on to the outcome screen, as a finished movie does.
        assertEquals(StudyOutcomeActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
