/*
 * Tests NewSettingActivity against a StubServer. It covers adding, refusing, releasing, deleting
 * and switching kept accounts; the download, clean-up, upload and update sections; and the use
 * agreement, echo volume, guide and review entries. It also covers the reduced screen opened from
 * the login. Accounts are seeded locally with account, and the screen is opened directly with
 * settings or reached from another screen. Server effects are checked through server.rows and
 * server.file, and the dialog on top through dialogText. Asynchronous work is awaited with until,
 * which keeps running the app until a condition holds or fails on timeout.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioCdnActivity;
import com.zalravan.hssb.student.standard.settingreview.ReviewAudioStudyActivity;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The settings screen (NewSettingActivity) against the stand-in server's customers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewSettingActivityTest {
    private StubServer server;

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
    public void secondAccountIsLoggedInAgainstTheServerAndShown() throws Exception {
        Activity home = Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD);
        // The home screen's setting button must open this settings screen.
        home.findViewById(R.id.setting_base).performClick();
        NewSettingActivity settings = Host.runUntil(NewSettingActivity.class, 5000, null);
        assertNotNull("the title bar's setting button opens no settings", settings);
        // No second account is shown before one is added.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_user_2nd_layout).getVisibility());

        add(settings, "minsu", "minsu1234");
        // Waits up to 10 seconds for the server login of the added account to show its row.
        until(() -> settings.findViewById(R.id.setting_user_2nd_layout).getVisibility() == View.VISIBLE, 10000);
        assertEquals("minsu", text(settings, R.id.setting_user_2nd_id));
        // The shown name ends with a space, a colon and a space.
        assertEquals("Lee Minsu : ", text(settings, R.id.setting_user_2nd_name));
        assertEquals(2, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
        // The server row's udid now equals this device's id, so adding the account also registered
        // it to this tablet.
        assertEquals("the account is registered to this tablet", Host.DEVICE_ID, customer("minsu").get("udid"));
        Host.picture(settings.getWindow().getDecorView(), new File("target/screens/settings-accounts.png"));
    }

    @Test
    public void thirdAccountIsRefusedBeforeAnyRequest() {
        // Two kept accounts, the first marked as logged in, fill both places.
        account(5001, "hana", "Kim Hana", true);
        account(5002, "minsu", "Lee Minsu", false);
        NewSettingActivity settings = settings();

        add(settings, "jisoo", "jisoo1234");
        // With two accounts kept, the third is refused right after its confirmation, with no
        // server request.
        assertEquals(settings.getString(R.string.string_msg_can_not_add_more_users), dialogText());
        Host.run(1000);
        assertEquals(2, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
        // The server row's udid keeps its value, showing that no registration reached the server.
        assertEquals("hssb-other-device-77", customer("jisoo").get("udid"));

        // an account already kept is refused by its id first
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        add(settings, "minsu", "minsu1234");
        // With two accounts kept and a duplicate id, the message names the duplicate rather than
        // the limit, so the id is checked before the count.
        assertEquals(settings.getString(R.string.string_msg_registered_user), dialogText());
    }

    @Test
    public void wrongPasswordIsToldAndAnAccountOfAnotherTabletIsOfferedForRelease() {
        account(5001, "hana", "Kim Hana", true);
        NewSettingActivity settings = settings();

        add(settings, "minsu", "wrong");
        String wrong = settings.getString(R.string.string_msg_does_not_match);
        // A wrong password gives the no-match message, and the account is not added.
        until(() -> wrong.equals(dialogText()), 10000);
        Host.dialog().findViewById(R.id.btn_confirm).performClick();

        add(settings, "jisoo", "jisoo1234");
        String other = settings.getString(R.string.string_msg_already_registered_other_device);
        // An account registered to another tablet is answered with an offer to release it.
        until(() -> other.equals(dialogText()), 10000);
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        // Confirming the offer clears the account's udid on the server.
        until(() -> "".equals(customer("jisoo").get("udid")), 10000);
        assertEquals("기존 등록을 해제하였습니다.", ShadowToast.getTextOfLatestToast());
        // The release does not add the account here; only the logged-in one remains kept.
        assertEquals(1, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
    }

    @Test
    public void deletingTheOtherAccountSendsTheResultsReleasesItAndRemovesIt() {
        account(5001, "hana", "Kim Hana", true);
        account(5004, "yuna", "Choi Yuna", false);
        NewSettingActivity settings = settings();
        // The second account's row is shown for the seeded account that is not logged in.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_user_2nd_layout).getVisibility());

        settings.findViewById(R.id.setting_user_2nd_delete).performClick();
        assertEquals(settings.getString(R.string.string_msg_delete_user), dialogText());
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        // Deleting waits on server calls, so the test allows up to 20 seconds for the row to hide.
        until(() -> settings.findViewById(R.id.setting_user_2nd_layout).getVisibility() == View.GONE, 20000);

        assertEquals(1, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
        assertEquals("hana", DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().get(0).mUserId);
        // Deleting also frees the account's tablet registration on the server.
        assertEquals("the server frees the account's tablet", "", customer("yuna").get("udid"));
    }

    @Test
    public void choosingTheOtherAccountLogsOutToItsLogin() {
        account(5001, "hana", "Kim Hana", true);
        account(5002, "minsu", "Lee Minsu", false);
        NewSettingActivity settings = settings();

        settings.findViewById(R.id.setting_user_2nd_layout).performClick();
        // The confirmation names the account to switch to, formatted into the choose message.
        assertEquals(String.format(settings.getString(R.string.string_settings_user_choose), "Lee Minsu"), dialogText());
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(200);
        // Confirming starts the login screen with the chosen customer number in the loginid extra,
        // and closes settings.
        Intent login = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(5002, login.getIntExtra("loginid", 0));
        assertTrue("settings closes with the logout", settings.isFinishing());
    }

    @Test
    public void bookDownloadIsOfferedWhileBooksWaitAndOpensAsFromSettings() {
        NewSettingActivity settings = settings();
        // The book download entry stays hidden until books are reported as waiting.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.setting_book_download).getVisibility());

        // Sends the app's agent event broadcast to this package only. With a total count of 3 and
        // a position of 1, the screen reports 3 - 1 = 2 books waiting and shows the download
        // entry.
        settings.sendBroadcast(new Intent("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT")
                .setPackage(settings.getPackageName()).putExtra("event_type", 133)
                .putExtra("total_count", 3).putExtra("total_position", 1));
        Host.run(200);
        assertEquals("Download: 2 books are waiting to download.", text(settings, R.id.setting_data_sync_download_state));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_book_download).getVisibility());

        settings.findViewById(R.id.setting_book_download).performClick();
        Intent download = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BookDownloadActivity.class.getName(), download.getComponent().getClassName());
        // The download screen is told by the fromSetting extra that it was opened from settings.
        assertTrue(download.getBooleanExtra("fromSetting", false));
    }

    @Test
    public void cleanUpDeletesFinishedUnitsButTheLastFinishedAndPrunesEmptyFolders() throws Exception {
        // Called for its effect before the database file at DB_PATH is opened directly.
        DatabaseUtil.getInstance(Host.app());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // series/book/unit: 7/2/1 finished first, 7/3/1 next, 7/2/2 last; 7/2/3 not finished
        String[][] units = {{"7", "2", "1", "2024-03-01"}, {"7", "3", "1", "2024-03-02"}, {"7", "2", "2", "2024-03-03"}, {"7", "2", "3", null}};
        for (String[] unit : units) {
            // Each unit's code joins series, book and unit, so 7/2/1 becomes U721. Its product
            // number is 7000 plus the book, which gives 7002 for book 2.
            String code = "U" + unit[0] + unit[1] + unit[2];
            ContentValues row = new ContentValues();
            row.put("product_no", 7000 + Integer.parseInt(unit[1]));
            row.put("study_unit_code", code);
            row.put("series_no", unit[0]);
            row.put("item_no", unit[1]);
            row.put("study_order", unit[2]);
            db.insert("wye_befly_study_unit", null, row);
            ContentValues result = new ContentValues();
            result.put("customer_no", 5001);
            result.put("product_no", 7000 + Integer.parseInt(unit[1]));
            result.put("study_unit_code", code);
            result.put("re_study_cnt", 0);
            // A unit with a finish date is marked SFN; the unit without one is kept as S21 with no
            // finish date.
            result.put("study_status", unit[3] == null ? "S21" : "SFN");
            result.put("study_finish_dt", unit[3]);
            db.insert("sbm_study_result", null, result);
            // Each unit gets a series/book/unit folder under STUDY_CONTENT_PATH holding a 1 KiB
            // file, so there is content to delete.
            File dir = new File(ServiceCommon.STUDY_CONTENT_PATH + unit[0] + "/" + unit[1] + "/" + unit[2]);
            dir.mkdirs();
            Files.write(new File(dir, "audio.yda").toPath(), new byte[1024]);
        }
        db.close();
        NewSettingActivity settings = settings();

        // The clean-up runs from the capacity delete button, and its toast marks completion.
        settings.findViewById(R.id.setting_data_capacity_delete).performClick();
        // Waits up to 5 seconds for the completion toast.
        until(() -> "데이터 삭제가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        Host.run(200);

        File study = new File(ServiceCommon.STUDY_CONTENT_PATH);
        // Of the finished units, 7/2/1 and 7/3/1 are removed, and 7/3 goes with its only unit.
        // 7/2/2, finished last, and the unfinished 7/2/3 stay.
        assertFalse(new File(study, "7/2/1").exists());
        assertFalse("an emptied book folder goes too", new File(study, "7/3").exists());
        assertTrue("the unit finished last stays", new File(study, "7/2/2/audio.yda").exists());
        assertTrue("an unfinished unit stays", new File(study, "7/2/3/audio.yda").exists());
        // The clean-up leaves no dialog open.
        assertNull(Host.dialog());
    }

    @Test
    public void syncUploadSendsWhatIsLeftAndSaysSo() throws Exception {
        account(5001, "hana", "Kim Hana", true);
        // a recording of a sentence exam left to send, in the folders today's books make for the study
        new File(ServiceCommon.EXAM_RECORD_PATH).mkdirs();
        File record = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH, "20240301SE2U01_5001_1.mp3");
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), new byte[] {1, 2, 3});
        NewSettingActivity settings = settings();
        // The screen shows a waiting upload only because the file exists.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_data_sync_upload_exist_file_layout).getVisibility());

        settings.findViewById(R.id.setting_data_sync_upload_button).performClick();
        String sent = settings.getString(R.string.string_common_study_data_uploaded);
        // Waits up to 20 seconds for the uploaded message.
        until(() -> sent.equals(dialogText()), 20000);

        // An uploaded recording is removed locally and found on the server under upload/ with the
        // same name.
        assertFalse(record.exists());
        assertNotNull("the recording reached the server", server.file("upload/" + record.getName()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_data_sync_upload_complete_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_data_sync_upload_exist_file_layout).getVisibility());
    }

    @Test
    public void updateIsOfferedForANewerVersionAndIntroDownloadsIt() throws Exception {
        // Sets the server's app_version to 1.1; the test expects the check to find the app out of
        // date.
        server.settings.setProperty("app_version", "1.1");
        NewSettingActivity settings = settings();

        settings.findViewById(R.id.setting_update_check).performClick();
        // dialogText is null-checked first, since the version check may not have opened its dialog
        // yet.
        until(() -> dialogText() != null && dialogText().equals(settings.getString(R.string.string_msg_not_newest_version)), 10000);
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        // Confirming the update hands over to IntroActivity, where the download happens.
        assertNotNull("the update goes through the start", Host.runUntil(IntroActivity.class, 5000, null));

        String exist = settings.getString(R.string.string_msg_exist_latest_version);
        until(() -> exist.equals(dialogText()), 30000);
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        File update = new File(ServiceCommon.CONTENTS_PATH + "update/");
        // Done when the update folder holds a file and the server has logged an upgrade_history
        // row. list() returns null while the folder does not exist.
        until(() -> update.list() != null && update.list().length > 0 && !server.rows("upgrade_history").isEmpty(), 30000);

        File[] apks = update.listFiles();
        assertEquals(1, apks.length);
        assertTrue(apks[0].getName().endsWith("_hssb.apk"));
        // Exactly one apk is expected, ending in _hssb.apk and the same size as the server's file.
        assertEquals(new File("stubs/server/data/www/app/hssb_standard.apk").length(), apks[0].length());
    }

    @Test
    public void updateIsNotOfferedForTheSameVersion() {
        NewSettingActivity settings = settings();

        settings.findViewById(R.id.setting_update_check).performClick();
        // Waits until the checking message is replaced by a result.
        until(() -> dialogText() != null && !dialogText().equals(settings.getString(R.string.string_version_checking)), 10000);
        assertEquals(settings.getString(R.string.string_msg_newest_version), dialogText());
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(500);
        // Confirming the latest-version message starts no screen.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void useAgreeSwitchKeepsAndSendsTheChoice() {
        account(5001, "hana", "Kim Hana", true);
        Preferences.setUseAgree(Host.app(), true);
        NewSettingActivity settings = settings();

        // Turning the switch off is kept at once and sent as exactly one device_info row with
        // agree set to 0.
        settings.findViewById(R.id.setting_switch_use_agree).performClick();
        assertFalse(Preferences.getUseAgree(Host.app()));
        until(() -> !server.rows("device_info").isEmpty(), 10000);
        assertEquals(1, server.rows("device_info").size());
        assertEquals("0", server.rows("device_info").get(0).get("agree"));
    }

    @Test
    public void echoVolumeSnapsToItsFourSteps() {
        NewSettingActivity settings = settings();
        SeekBar volume = settings.findViewById(R.id.setting_volume_bar);
        // dragged to, shown, kept (the top step is kept as 40, the echo's share of the volume)
        int[][] steps = {{5, 0, 0}, {6, 10, 10}, {17, 20, 20}, {26, 30, 40}};
        for (int[] step : steps) {
            // Calls the screen's own listener as a finished drag would, then reads the snapped
            // value back.
            volume.setProgress(step[0]);
            shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
            // Per the table, 5 snaps down to 0, while 6 goes up to 10, 17 to 20 and 26 to 30. Only
            // the top step is kept as a different value, 40.
            assertEquals(step[1], volume.getProgress());
            assertEquals(step[2], Preferences.getStudyEchoVolume(Host.app()));
        }
    }

    @Test
    public void guideOpensFromSettingsWithAClosingButton() {
        NewSettingActivity settings = settings();
        settings.findViewById(R.id.setting_help_manual).performClick();
        NewGuideActivity guide = Host.runUntil(NewGuideActivity.class, 5000, null);
        assertNotNull(guide);
        // Opened from settings, the guide gets the fromsetting extra, a closing button in place of
        // skip, and no don't-show-again box.
        assertTrue(guide.getIntent().getBooleanExtra("fromsetting", false));
        assertEquals("닫기", text(guide, R.id.btn_skip));
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.cb_show).getVisibility());
        guide.findViewById(R.id.btn_skip).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void reviewScreensOpenButNotDuringTheMainStudy() {
        NewSettingActivity settings = settings();
        settings.findViewById(R.id.setting_review_study_audio).performClick();
        assertEquals(ReviewAudioStudyActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.setting_review_cnd_audio).performClick();
        assertEquals(ReviewAudioCdnActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // While a main study is marked as running, the review entry starts nothing and shows a
        // toast instead.
        Preferences.setStudying(Host.app(), true);
        settings.findViewById(R.id.setting_review_study_audio).performClick();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals("본학습 중에는 사용할 수 없는 메뉴입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginScreensSettingsShowOnlyTheHelp() throws Exception {
        Activity login = Host.start(new Intent(Host.app(), LoginActivity.class));
        // The login screen's own setting button opens this screen with the IsLoginSetting extra.
        login.findViewById(R.id.titlebar_btn_setting_new).performClick();
        NewSettingActivity settings = Host.runUntil(NewSettingActivity.class, 5000, null);
        assertNotNull(settings);
        assertTrue(settings.getIntent().getBooleanExtra("IsLoginSetting", false));

        Host.run(500);
        String[] texts = Host.texts(settings.getWindow().getDecorView()).toArray(new String[0]);
        // The help title comes first among the texts, so nothing above it is shown.
        assertEquals(settings.getString(R.string.string_settings_help_title), texts[0]);
        // The app bar and the account, data, update and calling controls are all hidden; only the
        // manual stays visible.
        for (int id : new int[] {R.id.app_bar, R.id.setting_user_addition, R.id.setting_data_all_delete, R.id.setting_update_check, R.id.setting_help_calling}) {
            assertFalse(settings.findViewById(id).isShown());
        }
        assertTrue(settings.findViewById(R.id.setting_help_manual).isShown());
        Host.picture(settings.getWindow().getDecorView(), new File("target/screens/settings-login.png"));
    }

    /** A customer kept on the tablet as a login keeps it, the logged-in one or not. */
    private static void account(int customerNo, String id, String name, boolean loggedIn) {
        // The password hash is left empty; these tests only need the kept rows.
        DatabaseUtil.getInstance(Host.app()).insertCustomer(customerNo, id, "", name);
        if (loggedIn) {
            // Only the logged-in account is written to the preferences as the current customer.
            Preferences.setCustomerNo(Host.app(), customerNo);
        }
    }

    private static NewSettingActivity settings() {
        return (NewSettingActivity) Host.start(new Intent(Host.app(), NewSettingActivity.class));
    }

    /**
     * Every add passes through the add confirmation, which is asserted and confirmed here,
     * followed by 100 ms of app time. The outcome is left for the caller to check.
     */
    private static void add(Activity settings, String id, String password) {
        ((EditText) settings.findViewById(R.id.setting_user_id)).setText(id);
        ((EditText) settings.findViewById(R.id.setting_user_pwd)).setText(password);
        settings.findViewById(R.id.setting_user_addition).performClick();
        assertEquals(settings.getString(R.string.string_msg_add_user), dialogText());
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(100);
    }

    private Map<String, String> customer(String id) {
        // Returns the first server customer row with that user_id, or null if none matches; id
        // must not be null.
        for (Map<String, String> row : server.rows("sbm_customer")) {
            if (id.equals(row.get("user_id"))) {
                return row;
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on top, or null. */
    static String dialogText() {
        // Returns null when no dialog is open, so callers check before comparing.
        if (Host.dialog() == null) {
            return null;
        }
        TextView message = Host.dialog().findViewById(R.id.message_box_text);
        // Reads a message box's text if it has one, and otherwise the loading dialog's message, so
        // progress dialogs such as the version check are read too.
        return message != null ? message.getText().toString()
                : ((TextView) Host.dialog().findViewById(R.id.loading_message)).getText().toString();
    }

    /** Runs the app, bringing up the screens it starts, until the condition holds. */
    static void until(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each round runs the app for 100 ms, opening any screen it starts, then checks the
        // condition again.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.runUntil(Activity.class, 100, null);
        }
        // The condition is checked once more, so a timeout fails the test.
        assertTrue("timed out", done.getAsBoolean());
    }
}
