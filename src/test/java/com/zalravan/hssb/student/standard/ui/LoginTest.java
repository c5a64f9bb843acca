/*
 * Tests LoginActivity against a StubServer's customer accounts. A good login reaches home and
 * keeps the account. Two kept accounts appear as easy-login cards that log in, and a wrong
 * password leaves the form open. Host.home does the whole login in the first test; the others
 * drive the form or the cards directly. Each test starts a server in setUp and stops it in
 * tearDown.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.EncryptUtil;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Logging in against the stand-in server's customers (stubs/server/data/customers.tsv). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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

    private LoginActivity login(String id, String password) {
        // Types both fields and presses login, returning at once; the caller runs the app until
        // the reply arrives.
        LoginActivity login = (LoginActivity) Host.start(new Intent(Host.app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.id_edittext)).setText(id);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void customerLogsInAndReachesHomeWithTheAccountSaved() {
        // Host.home logs in with the fixed test account and waits for the home screen.
        assertNotNull("home not reached", Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD));
        ArrayList<DatabaseData.LoginCustomer> saved = DatabaseUtil.getInstance(Host.app()).selectLoginCustomer();
        assertEquals(1, saved.size());
        // Customer number 5001 is the test account's number, both in the kept login and in the
        // preferences.
        assertEquals(5001, saved.get(0).mCustomerNo);
        assertEquals(5001, Preferences.getCustomerNo(Host.app()));
        assertTrue(Preferences.getUseAgree(Host.app()));

        // the login comes back with the sync as the account's last login, shown on its easy-login card
        LoginActivity next = (LoginActivity) Host.start(new Intent(Host.app(), LoginActivity.class));
        // The first easy-login card shows the kept account's last login date.
        TextView date = next.findViewById(R.id.easy_login_layout1).findViewById(R.id.login_date);
        // The date is formatted as yyyy.MM.dd from the machine's clock, so the check assumes the
        // date does not change during the test.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd")), date.getText().toString());
    }

    @Test
    public void twoSavedAccountsAreEasyLoginButtonsThatLogIn() {
        DatabaseUtil db = DatabaseUtil.getInstance(Host.app());
        // Kept accounts store the SHA-256 hash of the password, as EncryptUtil computes it.
        db.insertCustomer(5001, Host.CUSTOMER_ID, EncryptUtil.getSHA256(Host.CUSTOMER_PASSWORD), "Kim Hana");
        db.insertCustomer(5002, "minsu", EncryptUtil.getSHA256("minsu1234"), "Lee Minsu");
        Preferences.setIsShowUseAgree(Host.app(), true);
        LoginActivity login = (LoginActivity) Host.start(new Intent(Host.app(), LoginActivity.class));

        // With two kept accounts, the second card layout is shown and holds both names.
        assertEquals(View.VISIBLE, login.findViewById(R.id.easy_login_layout2).getVisibility());
        List<String> members = Host.texts(login.findViewById(R.id.easy_login_layout2));
        assertTrue(members.toString(), members.contains("Kim Hana") && members.contains("Lee Minsu"));
        // Which button to press depends on which name the card lists first; the first of the two
        // ids goes with the first-listed name.
        int hana = members.indexOf("Kim Hana") < members.indexOf("Lee Minsu") ? 1616324786 : 1616324787;
        // a message dismissed over the two cards sets them up again
        login.onDialogDismiss(0, 0);
        login.findViewById(hana).performClick();

        // Allows up to 60 seconds for the easy login and the sync that leads to home.
        assertNotNull("home not reached", Host.runUntil(NewHomeActivity.class, 60000, null));
        assertEquals(5001, Preferences.getCustomerNo(Host.app()));
        // Lets pending downloads run out, for up to 30 seconds, before the test ends.
        Host.drainDownloads(30000);
    }

    @Test
    public void wrongPasswordStaysOnLoginWithItsMessage() {
        LoginActivity login = login("hana", "wrong");
        Host.run(3000);
        assertNotNull(Host.dialog());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView())
                .contains(login.getString(R.string.string_msg_does_not_match)));
        assertFalse(login.isFinishing());
        // No account is kept after a refused login.
        assertEquals(0, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
    }
}
