/*
 * Checks the content-check login, LoginContentsTest, reached the way a launcher reaches it: the
 * activity is looked up among the app's own MAIN/LAUNCHER entries and started from that match. A
 * tester's login leads to ReviewBookSelectActivity. A tap on a unit downloads missing content and
 * opens ReviewStepSelectActivity, and a step fills the StudyData singleton before
 * WordTitlePaperActivity. Other tests cover a wrong password, a kept login the server refuses, and
 * a stopped server. Each test starts its own StubServer in setUp and stops it in tearDown.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.EncryptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The content check (ServiceCommon.IS_CONTENTS_TEST), started from its own launcher entry: a login with the
 * stand-in's content tester (stubs/server/data/customers.tsv, kind A), every unit of the catalogue, any step of a unit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginContentsTestTest {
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

    /** The content check's own launcher entry, from the manifest, as a launcher finds it. */
    private static Intent launcherEntry() {
        // setPackage limits the query to this app's manifest, so entries of other installed
        // packages never match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        for (ResolveInfo entry : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(LoginContentsTest.class.getName())) {
                // The entry's label is checked as well, so a renamed or unlabelled entry fails
                // here rather than later.
                assertEquals("Content check", entry.loadLabel(Host.app().getPackageManager()).toString());
                // Returns a copy of the MAIN intent made explicit with the matched class, the same
                // kind of intent a launcher would send.
                return new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        // A missing entry is treated as a setup error, not an assertion failure, and aborts the
        // test at once.
        throw new IllegalStateException("no launcher entry for the content check in the manifest");
    }

    private static LoginContentsTest login(String id, String password) {
        // Fills id and password and presses login without waiting for the server.
        LoginContentsTest login = (LoginContentsTest) Host.start(launcherEntry());
        ((EditText) login.findViewById(R.id.id_edittext)).setText(id);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    private static List<String> shown(android.app.Activity screen) {
        // Returns all texts in the screen's window, in the order Host.texts collects them. Later
        // checks rely on that order to find the value that follows a label.
        return Host.texts(screen.getWindow().getDecorView());
    }

    @Test
    public void contentsLoginListsTheBookUnitsAndAStepOpensItsTitlePaper() throws Exception {
        // the catalogue and two units' content come with a student's sync; the third unit is not on the tablet
        assertNotNull("home not reached", Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD));
        // Drops the student's kept login after the sync, so the tester is the only kept login that
        // the end of this test counts.
        DatabaseUtil.getInstance(Host.app()).deleteCustomerOnly(5001);
        // Removes unit 3's content folder for series 7, book 2, so that unit has to be downloaded
        // when tapped.
        CommonUtil.deleteDirectory(new File(ServiceCommon.STUDY_CONTENT_PATH + "7/2/3"));

        login("qa", "qa1234");
        // Allows up to 20 seconds for the tester's login reply and the book list to open.
        ReviewBookSelectActivity books = Host.runUntil(ReviewBookSelectActivity.class, 20000, null);
        assertNotNull("the book list not reached", books);
        Host.run(500);
        ListView list = books.findViewById(R.id.book_listview);
        // Exactly one book row is expected for the tester.
        assertEquals(1, list.getChildCount());
        ViewGroup book = (ViewGroup) list.getChildAt(0);
        // Tapping the row's main layout opens its row of units, whose texts are read below.
        book.findViewById(R.id.main_layout).performClick();
        Host.run(500);
        List<String> texts = shown(books);
        assertTrue(texts.toString(), texts.containsAll(List.of("Smart English 2권 [7_2]", "1", "2", "3")));
        // The text right after each unit number is its download share. Unit 2's content is
        // complete, while unit 3, whose folder was removed, is not.
        assertEquals("100%", texts.get(texts.indexOf("2") + 1));
        assertFalse("100%".equals(texts.get(texts.indexOf("3") + 1)));
        Host.picture(books.getWindow().getDecorView(), new File("target/screens/review_book_select.png"));

        // a tap on unit 3 in the book's row of units downloads it, then its steps are offered
        ViewGroup units = (ViewGroup) book.getChildAt(1);
        View unit3 = units.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point, 20 px into unit 3 and 20 px from
        // the top, form a tap. They go to the row, not the unit view, so the row's touch handling
        // has to find the unit from the x position.
        units.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, unit3.getLeft() + 20, 20, 0));
        units.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, unit3.getLeft() + 20, 20, 0));
        // Allows 60 seconds so the unit can download before its steps are offered.
        ReviewStepSelectActivity steps = Host.runUntil(ReviewStepSelectActivity.class, 60000, null);
        assertNotNull("the step list not reached", steps);
        Host.run(300);
        Host.picture(steps.getWindow().getDecorView(), new File("target/screens/review_step_select.png"));
        assertTrue(shown(steps).toString(), shown(steps).containsAll(List.of("Smart English 12권 - SE2U03", "Word exam")));
        // This unit offers no dictation step.
        assertEquals(View.GONE, steps.findViewById(R.id.dictation_btn).getVisibility());

        steps.findViewById(R.id.word_exam_btn).performClick();
        // The click starts the next screen; its intent is read from Robolectric's queue instead of
        // waiting for the screen to open.
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(WordTitlePaperActivity.class.getName(), next.getComponent().getClassName());
        // The step fills the StudyData singleton before leaving: product 7002, unit SE2U03 and
        // three word questions. The first question's sound file must exist, which shows the
        // downloaded content reached disk.
        StudyData data = StudyData.getInstance();
        assertEquals(7002, data.mProductNo);
        assertEquals("SE2U03", data.mStudyUnitCode);
        assertEquals(3, data.mWordQuestion.size());
        assertTrue(data.mWordQuestion.get(0).mSoundFile, new File(data.mWordQuestion.get(0).mSoundFile).exists());

        // the tester is saved with the password's hash, and the next time logs straight in with it
        ArrayList<DatabaseData.LoginCustomer> saved = DatabaseUtil.getInstance(Host.app()).selectLoginCustomer();
        // There is one kept login, the tester's, since the student's was deleted at the start.
        assertEquals(1, saved.size());
        assertEquals("qa", saved.get(0).mUserId);
        // Started again from the launcher entry, the kept login goes straight to the book list
        // with no form filled.
        Host.start(launcherEntry());
        assertNotNull(Host.runUntil(ReviewBookSelectActivity.class, 20000, null));
    }

    @Test
    public void wrongPasswordIsRefused() {
        // The test expects the server to refuse this password for the tester.
        LoginContentsTest login = login("qa", "qa4321");
        Host.run(3000);
        assertNotNull(Host.dialog());
        // The failure message carries both the screen's and the dialog's texts, to show what
        // appeared instead.
        assertTrue(shown(login).toString() + Host.texts(Host.dialog().getWindow().getDecorView()),
                Host.texts(Host.dialog().getWindow().getDecorView()).contains(login.getString(R.string.string_msg_does_not_match)));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // A refused login leaves no account kept.
        assertEquals(0, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
    }

    /** A saved login the server refuses, once its message is closed, leaves the form to log in again. */
    @Test
    public void refusedSavedLoginLeavesTheFormToLogInAgain() {
        // Keeps a login for the tester with the SHA-256 hash of a password the server refuses, so
        // opening the screen logs in with it at once.
        DatabaseUtil.getInstance(Host.app()).insertCustomer(9001, "qa", EncryptUtil.getSHA256("qa4321"), "Content QA");
        LoginContentsTest login = (LoginContentsTest) Host.start(launcherEntry());
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for a dialog that has a confirm button, not just any dialog, so a
        // dialog without one does not end the wait.
        while ((Host.dialog() == null || Host.dialog().findViewById(R.id.btn_confirm) == null) && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        assertNotNull("no message", Host.dialog());
        // Closing the message must bring back the form rather than close the screen.
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        Host.run(300);

        assertNotNull("no login form", login.findViewById(R.id.login_btn));
        ((EditText) login.findViewById(R.id.id_edittext)).setText("qa");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("qa1234");
        login.findViewById(R.id.login_btn).performClick();
        // Logging in with the right password after the refusal still reaches the book list.
        assertNotNull(Host.runUntil(ReviewBookSelectActivity.class, 20000, null));
    }

    /** With the server out of reach, the login's own retries end in a message. */
    @Test
    public void unreachableServerEndsInAMessage() {
        // The server is stopped before the login, so no request can be answered.
        server.stop();
        LoginContentsTest login = login("qa", "qa1234");
        long end = System.currentTimeMillis() + 20000;
        // The 20-second window leaves room for the login's retries before the message.
        while ((Host.dialog() == null || Host.dialog().findViewById(R.id.btn_confirm) == null) && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        assertNotNull("no message", Host.dialog());
        // The expected text is the not-registered message, which the app shows here for an
        // unreachable server.
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).toString(), Host.texts(Host.dialog().getWindow().getDecorView()).contains(login.getString(R.string.string_msg_id_not_registerd)));
        assertFalse(login.isFinishing());
    }
}
