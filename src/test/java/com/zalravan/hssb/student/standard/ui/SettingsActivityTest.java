/*
 * Robolectric tests that drive the older settings screen and its guide screen against a stub
 * server, which is started for each test, and a prepared device. Each test starts SettingsActivity
 * through Host and clicks its views. It then waits with until or Host.run before checking the
 * views, the local database, system settings or the server's rows. A ViewSwitcher shadow
 * registered in Config lets the guide's page switches alternate between the switcher's two
 * children. The shown helper identifies the page on show by comparing one pixel with each guide
 * asset.
 */
package com.zalravan.hssb.student.standard.ui;

import static com.zalravan.hssb.student.standard.ui.NewSettingActivityTest.dialogText;
import static com.zalravan.hssb.student.standard.ui.NewSettingActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowViewAnimator;

import stubserver.StubServer;

/** The older settings screen (SettingsActivity) and its guide (GuideActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsActivityTest.ShadowViewSwitcher.class)
public class SettingsActivityTest {

    /**
     * Robolectric's ViewAnimator keeps the child on show apart from the one ViewSwitcher.getNextView reads;
     * as on a device, the next view is the one not on show.
     */
    @Implements(ViewSwitcher.class)
    public static class ShadowViewSwitcher extends ShadowViewAnimator {
        @Implementation
        protected View getNextView() {
            ViewSwitcher switcher = (ViewSwitcher) realView;
            // With two children, a displayed index of 0 gives child 1 and any other index gives
            // child 0, so the switcher always prepares the child that is hidden.
            return switcher.getChildAt(switcher.getDisplayedChild() == 0 ? 1 : 0);
        }
    }
    /**
     * Started fresh in setUp and stopped in tearDown; the account test reads its sbm_customer rows
     * to see where the added account is bound.
     */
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

    private static SettingsActivity settings() {
        // Starts the screen with an explicit intent and casts what Host returns, so each test
        // works on its own instance.
        return (SettingsActivity) Host.start(new Intent(Host.app(), SettingsActivity.class));
    }

    @Test
    public void accountBoundToAnotherTabletIsReleasedAndAdded() throws Exception {
        // A first account is stored locally and made current, so the account added next fills the
        // second-account row.
        DatabaseUtil.getInstance(Host.app()).insertCustomer(5001, "hana", "", "Kim Hana");
        Preferences.setCustomerNo(Host.app(), 5001);
        SettingsActivity settings = settings();

        ((EditText) settings.findViewById(R.id.setting_user_id)).setText("jisoo");
        ((EditText) settings.findViewById(R.id.setting_user_pwd)).setText("jisoo1234");
        settings.findViewById(R.id.setting_user_addition).performClick();
        // The first confirm sends the login; the server answers that the account is bound to
        // another tablet, and the second confirm accepts moving it here.
        Host.dialog().findViewById(R.id.btn_confirm).performClick();
        String other = settings.getString(R.string.string_msg_already_registered_other_device);
        until(() -> other.equals(dialogText()), 10000);
        Host.dialog().findViewById(R.id.btn_confirm).performClick();

        // Success shows the second-account row, and the local database then holds two login
        // customers.
        until(() -> settings.findViewById(R.id.setting_user_2nd_layout).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Account 2: Park Jisoo (jisoo)", ((TextView) settings.findViewById(R.id.setting_user_2nd_name)).getText().toString());
        assertEquals(2, DatabaseUtil.getInstance(Host.app()).selectLoginCustomer().size());
        // The server's row for the added account must now carry this device's id.
        for (Map<String, String> row : server.rows("sbm_customer")) {
            if (row.get("user_id").equals("jisoo")) {
                assertEquals(Host.DEVICE_ID, row.get("udid"));
            }
        }
        Host.picture(settings.getWindow().getDecorView(), new File("target/screens/old-settings.png"));
    }

    @Test
    public void brightnessIsSetOnYs25AndPutBackOnCancel() {
        // Brightness 100 is stored before the screen opens, so the dialog's bar is expected to
        // start at 100.
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        SettingsActivity settings = settings();

        // elsewhere the display button opens the system's display settings
        settings.findViewById(R.id.setting_prefs_display).performClick();
        // On the default model the button only starts the system display settings intent.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());

        // Once the model is set through ShadowBuild, the same button opens a brightness dialog
        // with a seek bar instead.
        ShadowBuild.setModel("YS25");
        settings.findViewById(R.id.setting_prefs_display).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        SeekBar bar = dialog.findViewById(R.id.seekBar1);
        assertEquals(100, bar.getProgress());
        bar.setProgress(200);
        // setProgress does not end a touch, so the stop-tracking callback is called directly; the
        // test expects 200 to reach system brightness at that moment.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(200, Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        // The positive button, followed by 100 ms of the main looper, must restore the starting
        // 100 and undo the 200 set above.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(100, Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void guidePagesOfTheAssetsOpenAndTurn() throws Exception {
        settings().findViewById(R.id.setting_help_manual).performClick();
        // runUntil waits up to 5 s for the guide started by the manual item.
        GuideActivity guide = Host.runUntil(GuideActivity.class, 5000, null);
        assertNotNull(guide);
        View prev = guide.findViewById(R.id.guide_prev);
        View next = guide.findViewById(R.id.guide_next);
        // The guide opens on asset page 1 with the previous arrow hidden.
        assertEquals(1, shown(guide));
        assertEquals(View.INVISIBLE, prev.getVisibility());
        Host.picture(guide.getWindow().getDecorView(), new File("target/screens/guide-pages.png"));

        // Four clicks on next give pages 2, 3, 4 and then 4 again, so a click on the last page
        // leaves it showing.
        int[] pages = {2, 3, 4, 4};
        for (int page : pages) {
            next.performClick();
            Host.run(100);
            assertEquals(page, shown(guide));
        }
        assertEquals(View.INVISIBLE, next.getVisibility());
        // One step back from page 4 gives page 3 and shows the next arrow again.
        prev.performClick();
        Host.run(100);
        assertEquals(3, shown(guide));
        assertEquals(View.VISIBLE, next.getVisibility());

        // Ticking the box clears the show-guide preference at once, before skip finishes the
        // guide.
        guide.findViewById(R.id.cb_show).performClick();
        assertFalse(Preferences.getShowGuide(Host.app()));
        guide.findViewById(R.id.btn_skip).performClick();
        assertTrue(guide.isFinishing());
    }

    /** The number of the asset page on show, told by its colour. */
    private static int shown(GuideActivity guide) throws Exception {
        ViewSwitcher switcher = guide.findViewById(R.id.guide_switcher);
        // Reads the pixel at (240, 80) of the current ImageView's bitmap, decodes guide/1.png to
        // guide/4.png in turn and returns the first page whose pixel at that point matches.
        int pixel = ((BitmapDrawable) ((android.widget.ImageView) switcher.getCurrentView()).getDrawable()).getBitmap().getPixel(240, 80);
        for (int page = 1; page <= 4; page++) {
            try (InputStream in = guide.getAssets().open("guide/" + page + ".png")) {
                if (BitmapFactory.decodeStream(in).getPixel(240, 80) == pixel) {
                    return page;
                }
            }
        }
        // 0 means no asset matched, which fails any page assertion.
        return 0;
    }
}
