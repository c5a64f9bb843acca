package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.zalravan.hssb.student.standard.Host;

import java.io.File;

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
        Host.Screens seen = new Host.Screens();
        Activity intro = Host.start(Host.launcherIntent());
        seen.add(intro);
        show(intro, 1);

        LoginActivity login = Host.runUntil(LoginActivity.class, 20000, seen);
        if (login == null && Host.dialog() != null)
            System.out.println("dialog: " + Host.texts(Host.dialog().getWindow().getDecorView()));
        assertNotNull("the start did not reach the login screen", login);
        Host.run(500);
        show(login, seen.activities.size());
        server.stop();
    }

    private static void show(Activity screen, int index) throws Exception {
        File picture = Host.picture(screen.getWindow().getDecorView(),
                new File("target/screens/" + index + "-" + screen.getClass().getSimpleName() + ".png"));
        System.out.println("== " + screen.getClass().getName() + "  " + Host.texts(screen.getWindow().getDecorView())
                + "  (" + picture + ")");
    }
}
