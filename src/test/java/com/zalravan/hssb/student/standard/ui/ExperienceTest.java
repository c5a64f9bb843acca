/*
 * Drives the trial flow under Robolectric against a StubServer. A coupon typed on
 * ExperienceLoginActivity leads to ExperienceStartActivity's package list, and a package card
 * leads on to NewHomeActivity. A bad or empty coupon must leave the login screen open with a
 * dialog. Each test gets a fresh server from Host.server() and a prepared device, and points
 * ServiceCommon at the app's server address before anything else; tearDown stops the server. The
 * helpers enter, packages and assertRefused share no state: they only read views, preferences,
 * Host's dialog and Robolectric's started-activity queue.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The trial: coupons of the stand-in server (stubs/server/data/coupons.tsv) and its trial database. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceTest {
    /**
     * The server's copy of the trial database sits under the directory named by the
     * stubserver.data system property, or under stubs/server/data when that property is unset. One
     * test copies it to the app's trial path.
     */
    private static final File SERVER_DB = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"),
            "www", "experience", "study_exp.db").toFile();
    private StubServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        ServiceCommon.setServerUrl(Host.app()); // as the start (IntroActivity) does
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Types the coupon and presses login without waiting; callers run the app loop themselves for
     * as long as the reply needs.
     */
    private ExperienceLoginActivity enter(String coupon) {
        ExperienceLoginActivity login = (ExperienceLoginActivity) Host.start(new Intent(Host.app(), ExperienceLoginActivity.class));
        ((EditText) login.findViewById(R.id.id_edittext)).setText(coupon);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** The packages the trial screen lists once its database is there. */
    private static RecyclerView packages(ExperienceStartActivity start) {
        // Polls in 100 ms steps for at most 10 seconds until an adapter is set and every item has
        // a bound child row. At the deadline the loop just stops, and only a missing adapter fails
        // the check.
        RecyclerView list = start.findViewById(R.id.exp_list_recyclerview);
        long end = System.currentTimeMillis() + 10000;
        while ((list.getAdapter() == null || list.getChildCount() < list.getAdapter().getItemCount())
                && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        assertNotNull("no package list", list.getAdapter());
        return list;
    }

    /**
     * A refusal means all of these: a dialog holding the given message, the login screen still
     * open, no screen started, and no coupon kept in the preferences.
     */
    private static void assertRefused(ExperienceLoginActivity login, int message) {
        assertNotNull(Host.dialog());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(login.getString(message)));
        assertFalse(login.isFinishing());
        // getNextStartedActivity takes the intent off Robolectric's queue, so null here means
        // nothing was started since the queue was last read.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals("", Preferences.getExpCode(Host.app()));
    }

    @Test
    public void validCouponReachesThePackageListAndTheTrialHome() {
        // Reaches the trial login through the normal login screen's trial button rather than
        // starting it directly.
        Host.start(new Intent(Host.app(), LoginActivity.class)).findViewById(R.id.login_exp).performClick();
        ExperienceLoginActivity login = Host.runUntil(ExperienceLoginActivity.class, 5000, null);
        ((EditText) login.findViewById(R.id.id_edittext)).setText("EXP-2024-OPEN");
        login.findViewById(R.id.login_btn).performClick();
        ExperienceStartActivity start = Host.runUntil(ExperienceStartActivity.class, 10000, null);
        assertNotNull("trial package list not reached", start);
        assertEquals("EXP-2024-OPEN", Preferences.getExpCode(Host.app()));

        RecyclerView list = packages(start);
        assertEquals(2, list.getAdapter().getItemCount());
        // Opens the second package; the assertions below expect that row's program index to be 2.
        list.getChildAt(1).findViewById(R.id.exp_package_card).performClick();
        assertNotNull("trial home not reached", Host.runUntil(NewHomeActivity.class, 5000, null));
        assertTrue(ServiceCommon.IS_EXP);
        assertEquals(2, ServiceCommon.EXP_PROGRAM_INDEX);
        assertEquals("EXP-2024-OPEN", ServiceCommon.EXPERIENCE_CODE); // what end_experience.do reports
        assertEquals(2, DatabaseUtil.getInstance(Host.app()).selectExpPackageInfo().size()); // the trial database
    }

    @Test
    public void expiredCouponIsRefusedWithTheAppsMessage() {
        ExperienceLoginActivity login = enter("EXP-2023-OLD");
        // Gives the server's refusal three seconds of app time to arrive and its dialog to show.
        Host.run(3000);
        assertRefused(login, R.string.string_msg_exp_code_fail);
    }

    @Test
    public void emptyCouponFieldIsRefusedAsTheCodeChecks() {
        ExperienceLoginActivity login = enter("");
        // An empty field needs only a short run, as the expected message is the app's own
        // empty-field one.
        Host.run(500);
        assertRefused(login, R.string.string_msg_id_password_is_empty);
    }

    @Test
    public void savedCouponLogsInByItself() {
        // With a coupon already kept, opening the trial login is enough to reach the package list,
        // with nothing typed.
        Preferences.setExpCode(Host.app(), "EXP-2024-OPEN");
        Host.start(new Intent(Host.app(), ExperienceLoginActivity.class));
        assertNotNull(Host.runUntil(ExperienceStartActivity.class, 10000, null));
    }

    @Test
    public void trialDatabaseAsLongAsTheServersIsNotFetchedAgain() throws Exception {
        // a local copy as long as the server's, with one package less
        File local = new File(ServiceCommon.EXP_DB_PATH);
        local.getParentFile().mkdirs();
        // Files.copy fails if the target exists, so this relies on a device that has no trial
        // database yet.
        Files.copy(SERVER_DB.toPath(), local.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(local.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // SQLite deletes rows without shrinking the file, so the copy keeps the server file's
        // length while holding one package fewer; the assertion below checks that.
        db.execSQL("DELETE FROM sbm_exp_package WHERE program_index = ?", new Object[] {2});
        db.close();
        assertEquals(SERVER_DB.length(), local.length());

        ExperienceStartActivity start = (ExperienceStartActivity) Host.start(new Intent(Host.app(), ExperienceStartActivity.class));
        // One package rather than two shows that the screen kept the local copy instead of
        // downloading the server's.
        assertEquals("kept", 1, packages(start).getAdapter().getItemCount());
    }

    @Test
    public void settingButtonOpensSettings() {
        ExperienceLoginActivity login = (ExperienceLoginActivity) Host.start(new Intent(Host.app(), ExperienceLoginActivity.class));
        // The trial login's gear leads to SettingsActivity, not NewSettingActivity.
        login.findViewById(R.id.titlebar_btn_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
