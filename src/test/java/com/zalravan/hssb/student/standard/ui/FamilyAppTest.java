/*
 * Robolectric tests of the family-app screens against the stub server. setUp starts the server,
 * prepares the device, sets external storage and logs in until home is reached. Each test then
 * starts one screen, clicks its views and checks what the app started, read from the shadow
 * application's queue of started activities. Both download tests share one helper: it waits for
 * the dialog to close, compares the saved APK byte for byte with the server's file and checks the
 * installer intent. tearDown stops the server after every test.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** The family apps: the list the login got from the server (requestAppList, stubs/server/data/catalogue.tsv). */
@RunWith(RobolectricTestRunner.class)
public class FamilyAppTest {
    /**
     * Kept from setUp so that tearDown can stop the server after each test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // the external storage the app took its paths from at its start, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ServiceCommon.STORAGE_PATH));
        // Login uses the fixed customer account and comes after the storage directory is set; a
        // null home fails every test here, before its own steps.
        assertNotNull("home not reached", Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void familyListShowsTheServersAppsEachOpenedOrSentToTheStore() {
        NewFamilyAppActivity family = (NewFamilyAppActivity) Host.start(new Intent(Host.app(), NewFamilyAppActivity.class));
        List<String> texts = Host.texts(family.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("HSSB Words", "HSSB Reading")));
        // Only the two apps named above are expected, so the third item's layout stays GONE.
        assertEquals(View.GONE, family.findViewById(R.id.third_item_layout).getVisibility());

        // The words app is not installed, so its item gives an ACTION_VIEW intent on the store's
        // details page for its package instead of a launch.
        family.findViewById(R.id.family_app_1).performClick();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalravan.hssb.words", store.getDataString());

        // Registering the reading app's package and main activity first turns its click into an
        // ACTION_MAIN launch of that component in a new task.
        Host.install("com.zalravan.hssb.reading", "com.zalravan.hssb.reading.Main");
        family.findViewById(R.id.family_app_2).performClick();
        Intent launch = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(new ComponentName("com.zalravan.hssb.reading", "com.zalravan.hssb.reading.Main"), launch.getComponent());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        family.findViewById(R.id.restart).performClick();
        // Waits up to 5000 ms for the home screen, by which time the family screen must be
        // finishing.
        assertNotNull(Host.runUntil(NewHomeActivity.class, 5000, null));
        assertTrue(family.isFinishing());
    }

    @Test
    public void settingsDownloadAFamilyAppsApkAndHandItToTheInstaller() throws IOException {
        SettingsActivity settings = (SettingsActivity) Host.start(new Intent(Host.app(), SettingsActivity.class));
        settings.findViewById(R.id.setting_family_app_install_0).performClick();
        // The settings screen saves the words app's APK with the _setting suffix; the older screen
        // saves the same file with _family.
        assertDownloadedAndHandedToTheInstaller("com.zalravan.hssb.words_setting.apk");
    }

    /** The words app's APK was downloaded under the given name, and the package installer opened on it, which it may read. */
    private static void assertDownloadedAndHandedToTheInstaller(String apk) throws IOException {
        // The download counts as over once no dialog is shown, waiting up to 20 s.
        assertTrue(Host.runUntil(() -> Host.dialog() == null, 20000));
        // The file saved under CONTENTS_PATH/update/ must equal the APK the server serves, byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/www/app/family/com.zalravan.hssb.words.apk")),
                Files.readAllBytes(Paths.get(ServiceCommon.CONTENTS_PATH + "update/" + apk)));
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull("nothing installs the download", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI mirrors the saved path: the FileProvider authority, then update/ and the
        // same file name.
        assertEquals("content://com.zalravan.hssb.student.standard.fileprovider/update/" + apk, install.getDataString());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void olderFamilyScreenOpensAndDownloadsAnAppsApk() throws IOException {
        FamilyAppActivity family = (FamilyAppActivity) Host.start(new Intent(Host.app(), FamilyAppActivity.class));
        List<String> texts = Host.texts(family.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Family apps", "HSSB Words", "Not installed")));
        assertEquals(2, ((android.view.ViewGroup) family.findViewById(R.id.page_mark)).getChildCount());

        // an app that is not installed and not on the store: its APK from app_url
        family.findViewById(R.id.btn_install).performClick();
        assertDownloadedAndHandedToTheInstaller("com.zalravan.hssb.words_family.apk");

        // Switching the view mode shows the list layout, whose adapter then holds two rows.
        family.findViewById(R.id.family_app_view_mode).performClick();
        assertEquals(View.VISIBLE, family.findViewById(R.id.family_app_list_layout).getVisibility());
        assertEquals(2, ((android.widget.ListView) family.findViewById(R.id.family_app_listview)).getAdapter().getCount());
    }
}
