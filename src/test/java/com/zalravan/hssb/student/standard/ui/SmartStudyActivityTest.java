/*
 * Robolectric end-to-end tests of the smart study screen for one sample unit, run against a stub
 * server with faked media. setUp installs host-side fakes. A MediaPlayer info provider records
 * each source, reports a one-second length and measures the echo mp3 when it is loaded. An
 * AudioTrack listener counts the bytes played, an AudioRecord source feeds a 440 Hz sine at
 * real-time pace, and Korean TTS is made available. Tests reach the study screen through
 * titlePaper and study, then poll with until while Host.run advances the app. They finish by
 * checking the app's SQLite rows through rows, the server's rows, and the mp3 files through level.
 * tearDown removes the static shadow settings so they don't carry into other tests.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.Preferences;

import de.sciss.jump3r.lowlevel.LameDecoder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The smart study of the day's sample unit SE2U01 (stubs/server/make-data.py: PAGE0, R1/R2, S1/S2, PAGE0,
 * V1/V2, PQ0/PQ2 quiz_01, J1/J2 over 12 s of speech). The host's part: every sound and video the
 * MediaPlayer is given lasts a second, the microphone gives a 440 Hz tone, the tablet's TTS engine has a
 * Korean voice and binds, and the video's surface is made when the player is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartStudyActivityTest {

    private StubServer server;
    /**
     * RMS of the echo mp3, measured when the player is given it and -1 until then; volatile so a
     * write from whichever thread loads the player is seen by the polling loop.
     */
    private volatile double echoLevel = -1;
    /**
     * Every data source handed to any MediaPlayer, in order; a copy-on-write list lets the test
     * read it while sources are still being added.
     */
    private final List<DataSource> media = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Total bytes written to any AudioTrack, used only as a threshold that audio has played.
     */
    private final AtomicLong played = new AtomicLong();
    /**
     * Samples handed to the recorder so far, which is also the sample index where the next read
     * continues the sine.
     */
    private final AtomicInteger heard = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            media.add(source);
            // The echo file is measured on load because it is deleted afterwards, as the recording
            // test asserts.
            if (source.equals(DataSource.toDataSource(ServiceCommon.CONTENTS_PATH + "audio_record.mp3"))) {
                echoLevel = level(new File(ServiceCommon.CONTENTS_PATH + "audio_record.mp3"));
            }
            // Duration 1000 ms with no preparation delay, for every source.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // getAndAdd reserves this read's sample range, so the wave continues across reads;
                // at 44100 Hz sample n is 8000·sin(2π·440·n/44100), whose RMS of about 5657 clears
                // the 3000 checks on the mp3s.
                int start = heard.getAndAdd(size);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / record.getSampleRate()));
                }
                try {
                    // Sleeps as long as the samples last, for example 4410 samples at 44100 Hz
                    // take 100 ms, so recording runs in real time; an interrupt reports 0 samples
                    // read.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
    }

    @After
    public void tearDown() {
        // The listener and the record source are static shadow settings, so they are removed here.
        Host.end();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    private static void until(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that turns true on the last round
        // still passes; each round runs the app for 50 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.run(50);
        }
    }

    private static Dialog dialogWith(int id) {
        Dialog dialog = Host.dialog();
        // Returns the current dialog only if it holds a shown view with that id, which tells the
        // popups apart; otherwise null.
        return dialog != null && dialog.findViewById(id) != null && dialog.findViewById(id).isShown() ? dialog : null;
    }

    /** The day's unit chosen from today's books, up to its title paper (the guide was seen before). */
    private SmartStudyTitlePaperActivity titlePaper() {
        // With the guide turned off, opening the list starts no guide screen ahead of the book
        // row.
        Preferences.setShowGuide(Host.app(), false);
        Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD).findViewById(R.id.home_menu_studying).performClick();
        ListView books = Host.runUntil(StudyBookSelectActivity.class, 10000, null).findViewById(R.id.book_listview);
        until("today's books", 10000, () -> books.getChildCount() > 0);
        books.getChildAt(0).performClick();
        SmartStudyTitlePaperActivity paper = Host.runUntil(SmartStudyTitlePaperActivity.class, 20000, null);
        assertNotNull("no title paper", paper);
        return paper;
    }

    /** The study screen from the title paper's start button, its tutorial closed. */
    private SmartStudyActivity study(SmartStudyTitlePaperActivity paper) {
        paper.findViewById(R.id.btn_ok).performClick();
        SmartStudyActivity study = Host.runUntil(SmartStudyActivity.class, 10000, null);
        assertNotNull("no smart study", study);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports a successful TTS init to the screen; the tutorial dialog is then awaited and
        // closed with its home button.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);     // the tablet's TTS engine is bound
        until("the tutorial", 5000, () -> dialogWith(R.id.btn_go_home) != null);
        dialogWith(R.id.btn_go_home).findViewById(R.id.btn_go_home).performClick();
        return study;
    }

    private static List<Map<String, String>> rows(String sql) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Opens the app's database read-only on each call and maps every column name to its string
        // value; the finally block closes the database even when the query fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                Map<String, String> row = new java.util.HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** What the page's button does: the arguments of its bridge call, read from the unit's page. */
    private static Object[] pageCall(String page, String button, String method) throws Exception {
        String html = new String(Files.readAllBytes(new File(StudyData.getInstance().mPopupStudyPath + page).toPath()), "UTF-8");
        // Matches bridge.method(args)"> immediately followed by the button's label, so the
        // arguments may not contain ')'; for bridge.sendQuizResult('a', 'b')">apple< the result is
        // [a, b] once quotes are removed and the text is split on commas.
        Matcher m = Pattern.compile("bridge\\." + method + "\\(([^)]*)\\)\">" + button + "<").matcher(html);
        assertTrue(button + " on " + page, m.find());
        return m.group(1).replace("'", "").split(",\\s*");
    }

    @Test
    public void studiesTheSampleUnitFromItsTitlePaperToTheNextStep() throws Exception {
        SmartStudyTitlePaperActivity paper = titlePaper();
        assertTrue(Host.texts(paper.getWindow().getDecorView()).contains("Smart English 12권 - SE2U01"));
        SmartStudyActivity study = study(paper);

        // R1/R2 is heard twice (repeat_cnt 2), then S1: the record popup, the start sound, the recording
        Dialog record = null;
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the record popup and for its OK button to become enabled, which the
        // test takes as the start sound having finished.
        while ((record = dialogWith(R.id.iv_popup_animation_record)) == null || !record.findViewById(R.id.tv_text_ok).isEnabled()) {
            assertTrue("no record popup", System.currentTimeMillis() < end);
            Host.run(50);
        }
        // More than 44100 bytes on the speaker shows the unit's audio played before the recording.
        assertTrue("the unit's audio is played", played.get() > 44100);
        // More than 22050 samples is half a second at 44100 Hz, so the recording holds enough tone
        // before OK.
        until("the recording", 5000, () -> heard.get() > 44100 / 2);
        record.findViewById(R.id.tv_text_ok).performClick();

        // the echo of the recording, then V1: the video in place of the audio, its surface made by the host
        View video = study.findViewById(R.id.animation_study_layout);
        until("the video", 15000, () -> video.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, study.findViewById(R.id.audio_study_ing_layout).getVisibility());
        SurfaceView surface = video.findViewById(R.id.video_view);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied before they are called, so a callback that changes the holder's
        // list can't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        until("the end of the video", 10000, () -> dialogWith(R.id.btn_cancel) != null);
        // The first video file of the unit must have reached a MediaPlayer.
        assertTrue(media.contains(DataSource.toDataSource(StudyData.getInstance().mVideoFile.get(0))));     // 7_2_1_v_1.mp4
        dialogWith(R.id.btn_cancel).findViewById(R.id.btn_cancel).performClick();    // OK, no replay

        // PQ0: the quiz page of the unit's zip, answered as its "apple" button does
        View popup = study.findViewById(R.id.main_content);
        until("the quiz", 10000, () -> popup.getVisibility() == View.VISIBLE);
        WebView page = study.findViewById(R.id.web_View);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
                .startsWith("file://" + StudyData.getInstance().mPopupStudyPath + "quiz_01.html"));
        Object bridge = shadowOf(page).getJavascriptInterface("bridge");
        // The bridge's method is found by reflection and made accessible, then called with the
        // page's own arguments, as a click on the page's apple button would call it.
        Method send = bridge.getClass().getMethod("sendQuizResult", String.class, String.class, String.class, String.class);
        send.setAccessible(true);
        send.invoke(bridge, pageCall("quiz_01.html", "apple", "sendQuizResult"));
        until("the quiz closed", 2000, () -> popup.getVisibility() == View.GONE);

        // past J1/J2 to the end: the closing text spoken, then the next step
        View done = study.findViewById(R.id.smart_study_completion_layout);
        until("the end of the unit", 15000, () -> done.getVisibility() == View.VISIBLE);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        until("the closing text", 5000, () -> shadowOf(tts).getLastSpokenText() != null);
        // The completion text on screen must be exactly what TTS spoke last.
        assertEquals(((android.widget.TextView) study.findViewById(R.id.smart_study_completion_text)).getText().toString(),
                shadowOf(tts).getLastSpokenText());
        study.findViewById(R.id.smart_study_completion_next_btn).performClick();
        assertNotNull("not on to the exam preparation", Host.runUntil(ExamPreparingTitlePaperActivity.class, 10000, null));
        assertTrue(study.isFinishing());

        // the status and play time saved, the quiz's answer with them, the statuses sent
        Map<String, String> result = rows("SELECT * FROM sbm_study_result WHERE study_unit_code = 'SE2U01'").get(0);
        assertTrue(result.get("book_start_dt") != null && result.get("book_end_dt") != null);
        // book_check_dt holds the play time and must be a positive integer.
        assertTrue("play time " + result.get("book_check_dt"), Integer.parseInt(result.get("book_check_dt")) > 0);
        List<Map<String, String>> quiz = rows("SELECT * FROM sbm_study_exam_detail WHERE study_unit_code = 'SE2U01'");
        assertEquals(1, quiz.size());
        // The page's apple answer is stored as the unit's only exam detail, marked correct.
        assertEquals("1", quiz.get(0).get("is_correct"));
        List<String> sent = new ArrayList<>();
        for (Map<String, String> status : server.rows("study_status")) {
            sent.add(status.get("study_status"));
        }
        // Other statuses may also have been sent; only S01, S11 and S12 are required.
        assertTrue(sent.toString(), sent.containsAll(List.of("S01", "S11", "S12")));

        // S1's recording kept for the upload under the name the code gives it, an mp3 of what was said
        File[] recorded = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH).listFiles((dir, name) -> name.matches(".*_5001_7002_SE2U01_0_SA_1_S1_0000\\d\\d\\.mp3"));
        assertEquals(1, recorded.length);
        // The mp3 must keep the recorded tone, with RMS above 3000 against about 5657 for the raw
        // sine.
        assertTrue("the tone comes back", level(recorded[0]) > 3000);

        // the study log: the start, the repeat, the recording, the quiz, and the log service's rows
        List<Map<String, String>> log = rows("SELECT * FROM sbm_study_log");
        // The log needs a row for the second of two repeats, one for the first recording and one
        // for the first popup study.
        assertTrue(log.stream().anyMatch(r -> r.get("cur_repeat_count").equals("2") && r.get("total_repeat_count").equals("2")));
        assertTrue(log.stream().anyMatch(r -> r.get("record_index").equals("1")));
        assertTrue(log.stream().anyMatch(r -> r.get("popup_study_index").equals("1")));
        // A row of the log service needs at least 10 s of duration, an S status and customer 5001.
        assertTrue(log.toString(), log.stream().anyMatch(r -> Integer.parseInt(r.get("study_duration")) >= 10
                && r.get("study_status").startsWith("S") && r.get("customer_no").equals("5001")));
    }

    @Test
    public void ownRecordingLandsAsAnMp3ForTheEchoAndIsNotKept() {
        SmartStudyActivity study = study(titlePaper());
        // Lets 22050 bytes of unit audio play before tapping record.
        until("the unit's audio", 5000, () -> played.get() > 22050);
        study.findViewById(R.id.audio_study_record_btn).performClick();

        until("the record popup", 5000, () -> dialogWith(R.id.iv_popup_animation_record) != null
                && dialogWith(R.id.iv_popup_animation_record).findViewById(R.id.tv_text_ok).isEnabled());
        until("the recording", 5000, () -> heard.get() > 44100 / 2);
        dialogWith(R.id.iv_popup_animation_record).findViewById(R.id.tv_text_ok).performClick();

        // echoLevel leaves -1 only once the echo mp3 is given to a MediaPlayer.
        until("the echo", 5000, () -> echoLevel >= 0);
        assertTrue("the echo is the recorded tone: " + echoLevel, echoLevel > 3000);
        long before = played.get();
        // Unit playback must go on past the echo with another 22050 bytes.
        until("the unit again", 10000, () -> played.get() > before + 22050);
        // After the echo, its file is gone, and the upload folder is either missing (list returns
        // null) or empty.
        assertFalse(new File(ServiceCommon.CONTENTS_PATH + "audio_record.mp3").exists());
        String[] kept = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH).list();
        assertTrue("kept for the upload: " + String.join(", ", kept), kept == null || kept.length == 0);
    }

    @Test
    public void missingAudioFileShowsTheErrorAndReportsIt() {
        SmartStudyTitlePaperActivity paper = titlePaper();
        // The unit's audio file is deleted after the title paper loads but before the study
        // starts.
        assertTrue(new File(StudyData.getInstance().mAudioSoundFile).delete());
        paper.findViewById(R.id.btn_ok).performClick();
        SmartStudyActivity study = Host.runUntil(SmartStudyActivity.class, 10000, null);
        assertEquals(study.getString(R.string.string_common_study_file_error), ShadowToast.getTextOfLatestToast());
        // The failure is reported to the server's error_log with a message beginning SmartStudy.
        until("the error report", 5000, () -> !server.rows("error_log").isEmpty());
        assertTrue(server.rows("error_log").get(0).get("Error_msg").startsWith("SmartStudy"));
        // After 3 s more, nothing has played, no tutorial is shown and no status has been sent.
        Host.run(3000);
        assertEquals(0, played.get());
        assertNull("the tutorial", dialogWith(R.id.btn_go_home));
        assertTrue(server.rows("study_status").isEmpty());
    }

    /** RMS of the mp3's middle frame as jump3r's decoder gives it. */
    private static double level(File mp3) {
        // The frame count is estimated at 400 bytes a frame, and half that many decodes leaves the
        // buffer on a middle frame; for example a 40000-byte file gives 100 frames and 50 decodes.
        LameDecoder decoder = new LameDecoder(mp3.getPath());
        ByteBuffer pcm = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        int frames = (int) (mp3.length() / 400);
        for (int f = 0; f < frames / 2; f++) {
            pcm.clear();
            decoder.decode(pcm, true);
        }
        double sum = 0;
        // RMS over the first 1152 16-bit little-endian samples in the buffer; if the file is too
        // short for a single decode, the buffer stays zero and the result is 0.
        for (int i = 0; i < 1152; i++) {
            sum += Math.pow(pcm.getShort(2 * i), 2);
        }
        decoder.close();
        return Math.sqrt(sum / 1152);
    }
}
