/*
 * Starts the app from the launcher intent against a StubServer and follows it through the intro
 * screen. The first test runs until LoginActivity appears, printing each screen's texts and saving
 * a picture of it through show; the second turns the server's notice on, ticks its checkbox and
 * checks that Preferences holds the date three days ahead. Each test starts and stops its own
 * server instead of using setup methods.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start, as the README's "Start" runs it: the stand-in server, then the app from the
 * launcher's intent until it waits for the user at the login screen; each screen reached is printed
 * and drawn into target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startReachesTheLoginScreen() throws Exception {
        StubServer server = Host.server();
        Host.device();
        // Collects the activities runUntil passes through, so the login picture is numbered by how
        // many screens were seen.
        Host.Screens seen = new Host.Screens();
        Activity intro = Host.start(Host.launcherIntent());
        seen.add(intro);
        // The intro is screen 1.
        show(intro, 1);

        LoginActivity login = Host.runUntil(LoginActivity.class, 20000, seen);
        // Prints any dialog in the way before the assertion fails, to show why the login screen
        // was not reached.
        if (login == null && Host.dialog() != null)
            System.out.println("dialog: " + Host.texts(Host.dialog().getWindow().getDecorView()));
        assertNotNull("the start did not reach the login screen", login);
        Host.run(500);
        show(login, seen.activities.size());
        server.stop();
    }

    @Test
    public void noticeTickedForThreeDaysIsHiddenUntilThen() {
        StubServer server = Host.server();
        // The notice property makes the intro show its notification layout.
        server.settings.setProperty("notice.notice", "true");
        Host.device();
        Activity intro = Host.start(Host.launcherIntent());
        View notice = intro.findViewById(R.id.intro_notification_layout);
        long end = System.currentTimeMillis() + 20000;
        // The notice shows only after the intro hears from the server, so its visibility is polled
        // for up to 20 seconds.
        while (notice.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        assertEquals(View.VISIBLE, notice.getVisibility());

        // Ticking the box before closing stores the date until which the notice stays hidden.
        intro.findViewById(R.id.intro_notification_btn_chkbox).performClick();
        intro.findViewById(R.id.intro_notification_btn_close).performClick();
        assertNotNull(Host.runUntil(LoginActivity.class, 20000, null));
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 3);
        // The stored value is the date three days from today, in the format of
        // getCurrentYYYYMMDD2.
        assertEquals(CommonUtil.getCurrentYYYYMMDD2(inThreeDays), Preferences.getIsShowNoti(Host.app()));
        // isDiffOfDate with 3 is false for the stored date.
        assertFalse(CommonUtil.isDiffOfDate(Preferences.getIsShowNoti(Host.app()), 3));
        server.stop();
    }

    private static void show(Activity screen, int index) throws Exception {
        File picture = Host.picture(screen.getWindow().getDecorView(),
                new File("target/screens/" + index + "-" + screen.getClass().getSimpleName() + ".png"));
        System.out.println("== " + screen.getClass().getName() + "  " + Host.texts(screen.getWindow().getDecorView())
                + "  (" + picture + ")");
    }
}
