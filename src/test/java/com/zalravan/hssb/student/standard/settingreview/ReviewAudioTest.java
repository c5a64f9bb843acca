/*
 * Runs both audio reviews end to end: ReviewAudioStudyActivity, opened from home, downloads a
 * studied unit and starts the smart study on it, and ReviewAudioCdnActivity plays the unit from
 * the server and saves the time listened. Study results are first posted to the StubServer so the
 * login's sync brings them in; homeWithoutUnit1 then logs in, waits for the download queue to
 * empty and deletes unit 1's folder, so each review must fetch it again. Played audio is caught
 * through ShadowAudioTrack into heard, and the saved review is read straight from the SQLite file
 * by reviewRow. The last two tests check the refusal without a network and what IS_REVIEW lets the
 * database write.
 */
package com.zalravan.hssb.student.standard.settingreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.custom.CustomVorbisPlayer;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.ui.NewHomeActivity;
import com.zalravan.hssb.student.standard.ui.SmartStudyTitlePaperActivity;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import stubserver.StubServer;

/**
 * The audio reviews of settings and home: the units hana studied (their results on the stand-in
 * server, brought in by the login's sync), reviewed from the downloaded audio in the smart study,
 * or listened to as the server streams it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewAudioTest {
    private StubServer server;
    /**
     * Collects every PCM byte written to any AudioTrack; listenOneSecond measures playback by how
     * much it grows.
     */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (heard) {
            heard.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // The listener is registered on ShadowAudioTrack itself, so tearDown removes it to keep
        // later tests from writing into this instance's buffer.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        server.stop();
    }

    /** The server holds hana's study of the unit finished that many days ago, as the app uploads a study result. */
    private static void studied(String unitCode, int daysAgo) throws Exception {
        // daysAgo * 86400000L is computed as a long: 40 days is 3,456,000,000 ms, more than an int
        // holds.
        String finished = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        StringBuilder query = new StringBuilder("p_nm=");
        int n = 0;
        // The instance is taken first so DatabaseUtil has its database in place before the file at
        // DB_PATH is opened read-only.
        DatabaseUtil.getInstance(Host.app());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        // Parameters follow the table's column order: every column except the four skipped becomes
        // in1, in2, ..., with a value picked by column name and an empty string for all others.
        try (Cursor columns = db.rawQuery("PRAGMA table_info(sbm_study_result)", null)) {
            while (columns.moveToNext()) {
                String column = columns.getString(1);
                if (List.of("study_result_no", "last_update_dt", "book_check_dt", "crud").contains(column)) continue;
                String value = column.equals("customer_no") ? "5001" : column.equals("product_no") ? "7002"
                        : column.equals("study_unit_code") ? unitCode : column.equals("re_study_cnt") ? "0"
                        : column.equals("study_status") ? "SFN" : column.equals("study_finish_dt") ? finished : "";
                // Values are URL-encoded because the finish date holds a space and colons.
                query.append("&in").append(++n).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        db.close();
        // The device id is the last in parameter; out1 to out3 declare the outputs as int, string
        // and int.
        query.append("&in").append(++n).append('=').append(Host.DEVICE_ID).append("&out1=int&out2=string&out3=int");
        HttpURLConnection post = (HttpURLConnection) new URL(ServiceCommon.SERVER_URL + "study/gateway.do?" + query).openConnection();
        post.setRequestMethod("POST");
        // Only the 200 status is checked; the response body is not read.
        assertEquals(200, post.getResponseCode());
        post.disconnect();
    }

    /** hana at home after the login and the day's downloads, with unit 1 studied and nothing of it left on the tablet. */
    private static NewHomeActivity homeWithoutUnit1() throws Exception {
        studied("SE2U01", 0);
        NewHomeActivity home = Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD);
        assertNotNull("home not reached", home);
        // the day's other units are still downloading: the review's download waits for the queue to empty
        for (long end = System.currentTimeMillis() + 60000; !DatabaseUtil.getInstance(Host.app()).selectDownloadContent().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Host.run(200);
        }
        // One more second lets the last downloads finish writing before the folder is deleted.
        Host.run(1000);
        // With 7/2/1 gone, neither review finds a local copy of unit 1.
        CommonUtil.deleteDirectory(new File(ServiceCommon.STUDY_CONTENT_PATH + "7/2/1"));
        return home;
    }

    private static List<String> shown(Activity screen) {
        return Host.texts(screen.getWindow().getDecorView());
    }

    /** Touches the list's row showing the text. */
    private static void tap(Activity screen, String text) {
        ExpandableListView list = screen.findViewById(R.id.review_audio_cdn_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(text)) {
                // getChildAt reaches visible rows only, so the row's adapter position is looked up
                // for the click; a row not on screen ends in the AssertionError.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError(text + " not listed: " + shown(screen));
    }

    /** Runs the app until one more second of audio has been played. */
    private int listenOneSecond() {
        int from = heard.size();
        // 16000 * 2 bytes is taken as one second, 16000 samples of 2 bytes; after 15 seconds the
        // wait gives up and returns whatever arrived.
        for (long end = System.currentTimeMillis() + 15000; heard.size() < from + 16000 * 2 && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        return heard.size() - from;
    }

    private static String[] reviewRow() {
        // Returns null when there is no review row and fails when there is more than one; values
        // follow the SELECT, so index 6 is use_time and 7 is use_cnt.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT customer_no, product_no, study_unit_code, re_study_cnt, audio_play_time, review_time, use_time, use_cnt"
                + " FROM sbm_study_result_review", null)) {
            if (!row.moveToFirst()) return null;
            String[] values = new String[8];
            for (int i = 0; i < 8; i++) values[i] = row.getString(i);
            assertFalse("one row", row.moveToNext());
            return values;
        } finally {
            db.close();
        }
    }

    @Test
    public void theStudiedUnitIsListedAndItsReviewStartsTheSmartStudyOnTheDownloadedAudio() throws Exception {
        studied("SE2U02", 40);          // finished too long ago to be reviewed
        NewHomeActivity home = homeWithoutUnit1();
        home.findViewById(R.id.home_menu_reviewing).performClick();
        ReviewAudioStudyActivity review = Host.runUntil(ReviewAudioStudyActivity.class, 5000, null);
        assertNotNull("the review not reached", review);
        Host.run(300);
        Host.picture(review.getWindow().getDecorView(), new File("target/screens/review_audio_study.png"));
        assertTrue(shown(review).toString(), shown(review).containsAll(List.of("Smart English 1~3권", "SE2U01")));
        assertFalse(shown(review).contains("SE2U02"));
        // a download of the service's ends before any unit is picked here
        review.sendBroadcast(new Intent("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT")
                .setPackage(review.getPackageName()).putExtra("event_type", 135));
        Host.run(200);

        // the unit's files come through the download service, then its audio is made playable
        tap(review, "SE2U01");
        // Waits up to 90 seconds for a dialog with a confirm button, running the app 200 ms at a
        // time while the download and audio preparation go on.
        for (long end = System.currentTimeMillis() + 90000; (Host.dialog() == null || Host.dialog().findViewById(R.id.btn_confirm) == null)
                && System.currentTimeMillis() < end; ) {
            Host.runUntil(ReviewAudioStudyActivity.class, 200, null);
        }
        assertNotNull("no start of the review", Host.dialog());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("Smart English 12권 - SE2U01\nStart the audio review?"));
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(500);

        // Robolectric records started activities; the next one must be the smart study's title
        // screen.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SmartStudyTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ServiceCommon.IS_REVIEW);
        StudyData data = StudyData.getInstance();
        assertEquals(7002, data.mProductNo);
        assertEquals("SE2U01", data.mStudyUnitCode);
        // Unit code SE2U01 is unit number 1, whose files live under 7/2/1.
        assertEquals(1, data.mStudyUnitNo);
        assertEquals(ServiceCommon.STUDY_CONTENT_PATH + "7/2/1/7_2_1.ogg", data.mAudioSoundFile);
        // The first four bytes OggS begin an Ogg stream, so the downloaded audio was made into a
        // playable Ogg file.
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(data.mAudioSoundFile)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("OggS", new String(head, "US-ASCII"));
        assertTrue(new File(data.mAudioTagFile).exists());
        assertTrue("the popups unzipped", new File(data.mPopupStudyPath).isDirectory());
    }

    @Test
    public void theStreamedReviewPlaysTheUnitFromTheServerAndKeepsTheTimeListened() throws Exception {
        homeWithoutUnit1();
        // as settings start it
        ActivityController<ReviewAudioCdnActivity> controller = Robolectric.buildActivity(ReviewAudioCdnActivity.class).setup();
        ReviewAudioCdnActivity cdn = controller.get();
        Host.run(300);
        assertTrue(shown(cdn).toString(), shown(cdn).containsAll(List.of("Online audio review", "Smart English 1~3권", "12권 - SE2U01")));

        tap(cdn, "12권 - SE2U01");
        // The first tap starts the stream; at least one second of audio must reach the track.
        assertTrue("the unit's audio is heard", listenOneSecond() >= 16000 * 2);
        Host.picture(cdn.getWindow().getDecorView(), new File("target/screens/review_audio_cdn.png"));
        assertTrue(shown(cdn).toString(), shown(cdn).containsAll(List.of("Smart English", "12권 - SE2U01")));
        // list() gives null for a folder that does not exist, so streaming saved nothing under
        // 7/2/1.
        assertNull("nothing downloaded", new File(ServiceCommon.STUDY_CONTENT_PATH + "7/2/1").list());

        // the time listened is kept when the unit is left: first as a new row, then added to it
        tap(cdn, "12권 - SE2U01");
        String[] first = reviewRow();
        assertNotNull("the review's result not saved", first);
        // The served file's duration is read with the app's own player so audio_play_time can be
        // compared exactly; review_time is that duration * 120 / 100, for example 11000 gives
        // 13200.
        CustomVorbisPlayer served = new CustomVorbisPlayer(new Handler(Looper.getMainLooper()),
                "stubs/server/data/www/smartbefly/contents/study/7/2/7_2_1.yda.txt");
        int duration = served.getDuration();
        served.release();
        assertEquals(List.of("5001", "7002", "SE2U01", "0", String.valueOf(duration), String.valueOf(duration * 120 / 100)),
                List.of(first).subList(0, 6));
        // use_cnt is 1 after the first leave.
        assertEquals("1", first[7]);
        // Another second of audio before the close, so the second save has at least 500 more to
        // add.
        assertTrue(listenOneSecond() >= 16000 * 2);
        cdn.findViewById(R.id.titlebar_btn_close).performClick();
        assertTrue(cdn.isFinishing());
        // The lifecycle is run through to destroy after the close, so leaving is complete before
        // the row is read again.
        controller.pause().stop().destroy();
        String[] second = reviewRow();
        assertEquals("2", second[7]);
        int firstTime = Integer.parseInt(first[6]), time = Integer.parseInt(second[6]);
        // The first save must hold at least 500, the second at least 500 more than the first, and
        // the total must stay below 30000.
        assertTrue(first[6] + " then " + second[6], firstTime >= 500 && time >= firstTime + 500 && time < 30000);
    }

    @Test
    public void withoutANetworkNeitherReviewFetchesTheUnit() throws Exception {
        NewHomeActivity home = homeWithoutUnit1();
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String noNetwork = home.getString(R.string.string_msg_can_not_connect);

        home.findViewById(R.id.home_menu_reviewing).performClick();
        ReviewAudioStudyActivity review = Host.runUntil(ReviewAudioStudyActivity.class, 5000, null);
        Host.run(300);
        tap(review, "SE2U01");
        Host.run(500);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(noNetwork));
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        // The refusal left nothing downloaded for unit 1.
        assertNull(new File(ServiceCommon.STUDY_CONTENT_PATH + "7/2/1").list());

        Activity cdn = Host.start(new Intent(Host.app(), ReviewAudioCdnActivity.class));
        Host.run(300);
        tap(cdn, "12권 - SE2U01");
        Host.run(1000);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(noNetwork));
        // Not a single audio byte reached an AudioTrack.
        assertEquals(0, heard.size());
        assertFalse(shown(cdn).contains("Smart English"));
    }

    @Test
    public void aReviewLeftBeforeItsEndStillQueuesDownloadsButWritesNothingElse() {
        // IS_REVIEW stays set from the review's start to the smart study's end (SmartStudyActivity)
        DatabaseUtil db = DatabaseUtil.getInstance(Host.app());
        ServiceCommon.IS_REVIEW = true;
        db.insertDownloadContent(7201, ServiceCommon.SERVER_URL + "smartbefly/contents/study/7/2/7_2_1.tag.txt",
                ServiceCommon.STUDY_CONTENT_PATH + "7/2/1/7_2_1.tag", true);
        // Play time 11000, review time 13200 (11000 * 120 / 100), use time 500 and count 1; with
        // IS_REVIEW true the download row is still queued but no review row is written.
        db.insertReviewStudyResult(5001, 7002, "SE2U01", 0, 11000, 13200, 500, 1);
        assertEquals(1, db.selectDownloadContent().size());
        assertNull(reviewRow());

        // IS_REVIEW is static, so it is cleared here; the same call now writes the row with
        // use_time 500.
        ServiceCommon.IS_REVIEW = false;
        db.insertReviewStudyResult(5001, 7002, "SE2U01", 0, 11000, 13200, 500, 1);
        assertEquals("500", reviewRow()[6]);
    }
}
