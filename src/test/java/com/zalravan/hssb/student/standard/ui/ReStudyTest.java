/*
 * Runs the app's review of the previous unit end to end under Robolectric. Each test uploads
 * yesterday's finished SE2U01 result and its wrong word and sentence rows to the server through
 * upload, logs in, opens today's unit SE2U02 from home, walks the review screens and then reads
 * the app's SQLite database to check what it kept. setUp fixes every MediaPlayer source at 800 ms
 * and gives the microphone silence; a test that needs speech calls microphone with a wav before
 * the recording screen opens. tearDown clears the microphone source and stops the server.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

/**
 * The review of the last unit before today's: yesterday's unit SE2U01, finished and uploaded with two
 * words (apple, Really?) and a sentence (Do you want an orange?) wrong, comes back from the stand-in
 * server in the login's sync; today's unit opened from home then starts with its review. The host
 * plays every MediaPlayer source as 0.8 s of sound and hears the microphone from the stand-in's
 * speech references.
 */
@RunWith(RobolectricTestRunner.class)
public class ReStudyTest {
    /**
     * Read by microphone as 16-bit little-endian samples after the 44-byte header; only the test
     * where the sentence is said right uses it.
     */
    private static final String SENTENCE_WAV = "stubs/server/data/speech/7_2_1_p_2.wav";

    /**
     * Set in setUp; noTextReview edits its rows in place and tearDown stops it.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // MediaInfo takes a duration and a preparation delay, so every source lasts 800 ms and
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // A silent microphone by default, so a test that records without calling microphone(wav)
        // hears only zeros.
        microphone(null);
    }

    @After
    public void tearDown() {
        // Removes the provider installed by microphone, so no later test reads this test's speech.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    /** Uploads a row of hana's as the app's sync does: the table's columns but the server's own, then the device. */
    private static void upload(String table, String... pairs) throws IOException {
        // Defaults of customer 5001, product 7002, unit SE2U01, re_study_cnt 0 and study_kind 1;
        // the copy into a HashMap is needed because Map.of is immutable and pairs override it.
        Map<String, String> row = new HashMap<>(Map.of("customer_no", "5001", "product_no", "7002",
                "study_unit_code", "SE2U01", "re_study_cnt", "0", "study_kind", "1"));
        // pairs alternate name and value, so the arguments come two at a time.
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        // catalogue.tsv holds a line "@table" followed by a line of that table's tab-separated
        // columns, some marked with an asterisk that is stripped.
        List<String> catalogue = Files.readAllLines(Paths.get("stubs/server/data/catalogue.tsv"));
        StringBuilder url = new StringBuilder(ServiceCommon.SERVER_URL + "study/gateway.do?p_nm=");
        int n = 0;
        for (String column : catalogue.get(catalogue.indexOf("@" + table) + 1).replace("*", "").split("\t")) {
            // The four listed columns are left out; every other column becomes the next positional
            // inN, URL-encoded and empty when the row has no value. For columns customer_no,
            // study_result_no, product_no this gives in1=5001 and in2=7002.
            if (!List.of("study_result_no", "last_update_dt", "crud", "book_check_dt").contains(column)) {
                url.append("&in").append(++n).append('=').append(URLEncoder.encode(row.getOrDefault(column, ""), "UTF-8"));
            }
        }
        // Only sbm_study_result takes the device ID, as the parameter after its last column.
        url.append(table.equals("sbm_study_result") ? "&in" + (++n) + "=" + Host.DEVICE_ID : "");
        // Three outputs are declared; the upload counts only when the JSON answer has out3 equal
        // to 0, and a failure reports the whole answer.
        HttpURLConnection http = (HttpURLConnection) new URL(url + "&out1=int&out2=string&out3=int").openConnection();
        http.setRequestMethod("POST");
        try (InputStream in = http.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"out3\":0"));
        }
    }

    /** SE2U01 finished yesterday; its word exam got the given words wrong, its sentence exam the given sentences. */
    private static void studiedYesterday(int[] wrongWords, int[] wrongSentences) throws IOException {
        // LocalDate.toString gives yyyy-MM-dd, so the finish time is yesterday at 17:00.
        String yesterday = LocalDate.now().minusDays(1).toString();
        // The result row goes first with study_status SFN and yesterday as both finish date and
        // record date.
        upload("sbm_study_result", "study_status", "SFN", "study_finish_dt", yesterday + " 17:00:00", "record_file_ymd", yesterday);
        // study_order is the word's offset from 70200: word 70203 is uploaded as order 3 with
        // is_correct 0.
        for (int word : wrongWords) {
            upload("sbm_study_word_detail", "study_order", String.valueOf(word - 70200), "is_correct", "0",
                    "word_question_no", String.valueOf(word));
        }
        // Likewise from 70210: sentence 70212 is uploaded as order 2, with is_correct 1.
        for (int sentence : wrongSentences) {
            upload("sbm_study_sentence_detail", "study_order", String.valueOf(sentence - 70210), "is_correct", "1",
                    "sentence_question_no", String.valueOf(sentence));
        }
    }

    /** hana's text of the last unit is not reviewed (her is_review_book off). */
    private void noTextReview() {
        // Changes hana's row on the server before login, so the login's sync brings the setting
        // down; get() throws if no hana row exists.
        server.rows("sbm_customer").stream().filter(c -> c.get("user_id").equals("hana")).findFirst().get()
                .put("is_review_book", "0");
    }

    /** Logs in, opens today's unit from home and returns the review's title paper the study starts with. */
    private static ReStudyTitlePaperActivity openTodaysUnit() {
        // Host.home logs in and returns null when home is not reached.
        NewHomeActivity home = Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD);
        assertNotNull("home not reached", home);
        // Both guides are turned off before the study menu is clicked.
        Preferences.setShowGuide(Host.app(), false);
        Preferences.setShowLearningGuide(Host.app(), false);
        home.findViewById(R.id.home_menu_studying).performClick();
        // runUntil waits up to the given milliseconds for that activity and returns null when it
        // does not appear.
        StudyBookSelectActivity list = Host.runUntil(StudyBookSelectActivity.class, 10000, null);
        assertNotNull(list);
        // Gives the list time to fill; getChildAt(0) is null while the ListView has no child
        // views.
        Host.run(1000);
        ((ListView) list.findViewById(R.id.book_listview)).getChildAt(0).performClick();
        // Opening the first book must lead to the review's title paper within 30 s.
        ReStudyTitlePaperActivity title = Host.runUntil(ReStudyTitlePaperActivity.class, 30000, null);
        assertNotNull("the review's title paper not reached", title);
        // The study data must name today's unit and yesterday's as the one under review.
        assertEquals("SE2U02", StudyData.getInstance().mStudyUnitCode);
        assertEquals("SE2U01", StudyData.getInstance().mReviewStudyUnitCode);
        return title;
    }

    /** The microphone: the speech of a 16 kHz wav at the start of each recording (none: silence), in real time. */
    private static void microphone(String wav) {
        // An empty array means every read returns zeros.
        short[] speech = new short[0];
        if (wav != null) {
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(wav));
                // The 44-byte header is skipped and two bytes make one sample: 32,044 bytes give
                // 16,000 samples, one second at 16 kHz; an odd last byte is dropped.
                speech = new short[(bytes.length - 44) / 2];
                ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speech);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // An effectively final copy for the anonymous class to capture.
        short[] heard = speech;
        // Read positions are kept per AudioRecord, so each new recording starts at the beginning
        // of the speech.
        Map<Object, Integer> position = new HashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Guards the shared map, as reads can come from more than one thread.
                synchronized (position) {
                    int from = position.getOrDefault(record, 0);
                    for (int i = 0; i < size; i++) {
                        // Past the end of the speech the buffer is filled with zeros.
                        data[offset + i] = from + i < heard.length ? heard[from + i] : 0;
                    }
                    position.put(record, from + size);
                }
                try {
                    // Sleeps as long as the samples last at the record's rate: 1,600 samples at
                    // 16,000 Hz take 100 ms, so the microphone runs in real time.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 samples.
                    return 0;
                }
                return size;
            }
        });
    }

    /** The columns of today's study result (SE2U02) as the app keeps it. */
    private static Map<String, String> todaysResult(String... columns) {
        // Selects the named columns of today's row; row fails the test when the app holds none.
        return row("SELECT " + String.join(", ", columns) + " FROM sbm_study_result WHERE study_unit_code = 'SE2U02'");
    }

    /**
     * Opens the app's database read-only, asserts a first row exists and returns its columns by
     * name as strings; try-with-resources closes cursor and database.
     */
    private static Map<String, String> row(String sql) {
        Map<String, String> row = new HashMap<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            assertTrue(sql, c.moveToFirst());
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
        }
        return row;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * isShown is false when the view or any ancestor is not visible.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    @Test
    public void theTextIsHeardToItsEndWithARecordingThenTheWordsComeNext() throws Exception {
        // Words 70201 and 70203 and sentence 70212 are wrong; is_review_book is left as synced,
        // and the review opens on the text step.
        studiedYesterday(new int[] {70201, 70203}, new int[] {70212});
        ReStudyTitlePaperActivity title = openTodaysUnit();
        assertEquals("본문 듣기", text(title, R.id.active_name));
        // Title paper shows two words and one sentence to review.
        assertEquals("2", text(title, R.id.word_count));
        assertEquals("1", text(title, R.id.sentence_count));

        title.findViewById(R.id.go_next).performClick();
        AudioReStudyActivity audio = Host.runUntil(AudioReStudyActivity.class, 5000, null);
        assertNotNull(audio);
        // Positions are zero-padded mm:ss, so string order is time order: after 1.5 s of running
        // the position is at least 00:01, of 00:06 in all.
        Host.run(1500);
        assertTrue(text(audio, R.id.audio_study_position_text), text(audio, R.id.audio_study_position_text).compareTo("00:01") >= 0);
        assertEquals("00:06", text(audio, R.id.audio_study_position_text2));

        // a recording of one's own voice, heard back, and the text goes on
        View record = audio.findViewById(R.id.audio_study_record_btn);
        // The first click starts recording; the loop waits up to 5 s for audio_record.mp3 to
        // appear.
        record.performClick();
        File recording = new File(ServiceCommon.CONTENTS_PATH + "audio_record.mp3");
        for (long end = System.currentTimeMillis() + 5000; !recording.exists() && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        // After two more seconds the button must be enabled again; the second click stops the
        // recording.
        Host.run(2000);
        assertTrue(record.isEnabled());
        record.performClick();
        assertTrue(recording.length() > 0);
        // The text ends, and the words' title paper follows with targetActivity 1; the recording
        // file is deleted by then.
        ReStudyTitlePaperActivity words = Host.runUntil(ReStudyTitlePaperActivity.class, 15000, null);

        assertNotNull("the words' title paper not reached", words);
        assertEquals(1, words.getIntent().getIntExtra("targetActivity", -1));
        assertFalse(recording.exists());
        // Review dates are compared as strings; today's row must have status R12 and SE2U01 as the
        // reviewed unit.
        Map<String, String> result = todaysResult("review_status", "review_book_start_dt", "review_book_end_dt", "review_study_unit_code");
        assertEquals("R12", result.get("review_status"));
        assertEquals("SE2U01", result.get("review_study_unit_code"));
        assertTrue(result.toString(), result.get("review_book_end_dt").compareTo(result.get("review_book_start_dt")) >= 0);
    }

    @Test
    public void theWordsMissedAreAnsweredAgainAndKeptThenTheSentencesComeNext() throws Exception {
        studiedYesterday(new int[] {70201, 70203}, new int[] {70212});
        // With the text review off the review starts with the words.
        noTextReview();
        ReStudyTitlePaperActivity title = openTodaysUnit();
        assertEquals("단어 보충", text(title, R.id.active_name));
        assertEquals("2", text(title, R.id.count_badge));
        assertFalse(shown(title, R.id.first_point));

        title.findViewById(R.id.go_next).performClick();
        WordReStudyActivity words = Host.runUntil(WordReStudyActivity.class, 5000, null);
        assertNotNull(words);
        // apple is the first of two; option 2 is chosen for it and option 3 for Really?.
        assertEquals("1/2", text(words, R.id.word_restudy_count_text));
        assertEquals("apple", text(words, R.id.word_restudy_question_text));
        assertEquals("바나나", text(words, R.id.word_restudy_option_2));
        words.findViewById(R.id.word_restudy_option_2).performClick();
        // 600 ms lets the next question or the result come up.
        Host.run(600);
        assertEquals("Really?", text(words, R.id.word_restudy_question_text));
        words.findViewById(R.id.word_restudy_option_3).performClick();
        Host.run(600);
        assertTrue(shown(words, R.id.word_restudy_result_layout));
        // The result text is the string formatted with 1, then the word kept for more study with
        // its meaning.
        assertEquals(words.getString(R.string.string_restudy_word_result, 1) + "\napple - 사과", text(words, R.id.word_restudy_result_text));

        words.findViewById(R.id.word_restudy_next_btn).performClick();
        ReStudyTitlePaperActivity sentences = Host.runUntil(ReStudyTitlePaperActivity.class, 5000, null);
        assertNotNull(sentences);
        // targetActivity 2 opens the sentences' title paper.
        assertEquals(2, sentences.getIntent().getIntExtra("targetActivity", -1));
        Map<String, String> result = todaysResult("review_status", "review_word_cnt", "review_word_incorrect_cnt",
                "review_word_exam_start_dt", "review_word_exam_end_dt");
        // Two words reviewed, one still wrong, status R32, exam end not before its start.
        assertEquals("R32", result.get("review_status"));
        assertEquals("2", result.get("review_word_cnt"));
        assertEquals("1", result.get("review_word_incorrect_cnt"));
        assertTrue(result.toString(), result.get("review_word_exam_end_dt").compareTo(result.get("review_word_exam_start_dt")) >= 0);
        // Joins the study_kind 2 rows of SE2U01 in study order as question:is_correct:answer:
        // apple answered 2 is kept wrong, Really? answered 3 counts right.
        Map<String, String> details = row("SELECT group_concat(word_question_no || ':' || is_correct || ':' || customer_answer)"
                + " d FROM (SELECT * FROM sbm_study_word_detail WHERE study_kind = 2 AND study_unit_code = 'SE2U01' ORDER BY study_order)");
        assertEquals("70201:0:2,70203:1:3", details.get("d"));
    }

    @Test
    public void withNoSentenceMissedTheWordsEndTheReviewAndTheDaysStudyGoesOn() throws Exception {
        // Only word 70202 is wrong and no sentence, so the words are the whole review.
        studiedYesterday(new int[] {70202}, new int[0]);
        noTextReview();
        openTodaysUnit().findViewById(R.id.go_next).performClick();
        WordReStudyActivity words = Host.runUntil(WordReStudyActivity.class, 5000, null);
        assertNotNull(words);
        assertEquals("orange", text(words, R.id.word_restudy_question_text));
        words.findViewById(R.id.word_restudy_option_2).performClick();
        // The all-correct message is already there right after the click, before the 600 ms run.
        assertEquals(words.getString(R.string.string_study_result_all_correct), text(words, R.id.word_restudy_result_text));
        Host.run(600);

        words.findViewById(R.id.word_restudy_next_btn).performClick();
        // nextScreen returns the intent of the next activity started within 3 s; here it is
        // today's study, not a sentence step.
        Intent next = Host.nextScreen(3000);
        assertNotNull(next);
        assertEquals(SmartStudyTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        // The review is finished: status RFN, no word wrong and a finish date set.
        Map<String, String> result = todaysResult("review_status", "review_word_incorrect_cnt", "review_finish_dt");
        assertEquals("RFN", result.get("review_status"));
        assertEquals("0", result.get("review_word_incorrect_cnt"));
        assertFalse(result.get("review_finish_dt").isEmpty());
    }

    @Test
    public void theSentenceMissedIsSaidRightThenTheDaysStudyGoesOn() throws Exception {
        // Only sentence 70212 is wrong and the text review is off, so the sentence step opens
        // first.
        studiedYesterday(new int[0], new int[] {70212});
        noTextReview();
        ReStudyTitlePaperActivity title = openTodaysUnit();
        assertEquals("문장 보충", text(title, R.id.active_name));
        assertEquals("1", text(title, R.id.count_badge));
        // The word count is hidden when no word is wrong.
        assertFalse(shown(title, R.id.word_count));

        // Installed before go_next so the sentence screen's recording reads the wav.
        microphone(SENTENCE_WAV);
        title.findViewById(R.id.go_next).performClick();
        SentenceReStudyActivity sentence = Host.runUntil(SentenceReStudyActivity.class, 5000, null);
        assertNotNull(sentence);
        View record = sentence.findViewById(R.id.sentence_study_record_btn);
        // Waits up to 10 s for the record button to be enabled, while the question's audio plays.
        for (long end = System.currentTimeMillis() + 10000; !record.isEnabled() && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        assertEquals("Do you want an orange?", text(sentence, R.id.sentence_study_question_text));
        Thread.sleep(1500); // the microphone is heard in real time while the screen's clock, and its time limit, stand
        record.performClick();
        View confirm = sentence.findViewById(R.id.sentence_study_result_confirm_btn);
        // Recognition can take a while; the confirm button shows up to 20 s later.
        for (long end = System.currentTimeMillis() + 20000; !confirm.isShown() && System.currentTimeMillis() < end; ) {
            Host.run(200);
        }
        assertEquals(sentence.getString(R.string.string_study_result_all_correct), text(sentence, R.id.sentence_study_result_wrong_info_text));

        confirm.performClick();
        Intent next = Host.nextScreen(3000);
        assertNotNull(next);
        assertEquals(SmartStudyTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        // Review finished with one sentence, none wrong and voice recognition flagged 1.
        Map<String, String> result = todaysResult("review_status", "review_sentence_cnt", "review_sentence_incorrect_cnt",
                "is_review_voice_recoginition", "review_finish_dt");
        assertEquals("RFN", result.get("review_status"));
        assertEquals("1", result.get("review_sentence_cnt"));
        assertEquals("0", result.get("review_sentence_incorrect_cnt"));
        assertEquals("1", result.get("is_review_voice_recoginition"));
        // The recognized answer is kept with a full stop, with an is_correct of at least 3, and
        // the question's record file is not empty.
        Map<String, String> detail = row("SELECT is_correct, customer_answer FROM sbm_study_sentence_detail WHERE study_kind = 2");
        assertTrue(detail.toString(), Integer.parseInt(detail.get("is_correct")) >= 3);
        assertEquals("Do you want an orange.", detail.get("customer_answer"));
        assertTrue(new File(StudyData.getInstance().mReviewSentenceQuestion.get(0).mRecordFile).length() > 0);
    }

    @Test
    public void aSentenceNotSaidIsWrongAndPractisedBeforeTheDaysStudy() throws Exception {
        // The silent microphone from setUp stays, so nothing is heard.
        studiedYesterday(new int[0], new int[] {70212});
        noTextReview();
        openTodaysUnit().findViewById(R.id.go_next).performClick();
        SentenceReStudyActivity sentence = Host.runUntil(SentenceReStudyActivity.class, 5000, null);
        assertNotNull(sentence);
        View record = sentence.findViewById(R.id.sentence_study_record_btn);
        for (long end = System.currentTimeMillis() + 10000; !record.isEnabled() && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        Thread.sleep(1500); // the microphone is heard in real time while the screen's clock, and its time limit, stand
        record.performClick();
        View confirm = sentence.findViewById(R.id.sentence_study_result_confirm_btn);
        for (long end = System.currentTimeMillis() + 20000; !confirm.isShown() && System.currentTimeMillis() < end; ) {
            Host.run(200);
        }
        // The wrong-info text begins with the message for one wrong sentence.
        assertTrue(text(sentence, R.id.sentence_study_result_wrong_info_text).startsWith("1개 틀렸네요."));

        confirm.performClick();
        // Confirming a wrong answer opens the practice layout on the same screen.
        assertTrue(shown(sentence, R.id.sentence_study_wrong_layout));
        // Waits up to 5 s for the practice question text to be filled in.
        for (long end = System.currentTimeMillis() + 5000; text(sentence, R.id.sentence_study_wrong_question_text).isEmpty()
                && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        assertEquals("Do you want an orange?", text(sentence, R.id.sentence_study_wrong_question_text));
        View next = sentence.findViewById(R.id.sentence_study_wrong_next_status_btn);
        // The practice runs through its steps; its next button shows within 40 s.
        for (long end = System.currentTimeMillis() + 40000; !next.isShown() && System.currentTimeMillis() < end; ) {
            Host.run(200);
        }
        assertTrue("the practice did not end", next.isShown());
        next.performClick();
        Intent day = Host.nextScreen(3000);
        assertNotNull(day);
        assertEquals(SmartStudyTitlePaperActivity.class.getName(), day.getComponent().getClassName());
        // The review still finishes with status RFN and keeps one sentence wrong.
        Map<String, String> result = todaysResult("review_status", "review_sentence_incorrect_cnt");
        assertEquals("RFN", result.get("review_status"));
        assertEquals("1", result.get("review_sentence_incorrect_cnt"));
    }

    @Test
    public void aReviewBroughtBackWithNoUnitToReviewClosesTheApp() {
        // Logging in first brings the app to its ordinary state before the study data is emptied.
        assertNotNull(Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD));
        // the app's process ended during the review and the system brings its title paper back
        StudyData.clear();
        // Opened directly with targetActivity 0 while StudyData holds no unit to review.
        ReStudyTitlePaperActivity title = (ReStudyTitlePaperActivity) Host.start(
                new Intent(Host.app(), ReStudyTitlePaperActivity.class).putExtra("targetActivity", 0));
        Host.run(1000);

        // The screen answers with a dialog holding the invalid-close message; confirming it
        // finishes the title paper.
        assertNotNull(Host.dialog());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(title.getString(R.string.string_msg_invalid_close_app)));
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(500);
        assertTrue(title.isFinishing());
    }
}
