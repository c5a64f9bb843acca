/*
 * Runs NewGuideActivity on its own under Robolectric's activity controller, with no server. It
 * checks page turning, the page dots and the don't-show-again choice. swipe sends a down and an up
 * event to the guide's parent layout and runs the app briefly. dotOn tells whether an indicator is
 * lit by comparing drawables. The controller takes the activity through destroy before the kept
 * preference is read.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The guide of the first study (NewGuideActivity), as today's books start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGuideActivityTest {

    @Test
    public void pagesTurnBySwipesAndDontShowAgainIsKeptOnClosing() throws Exception {
        Host.device();
        // setup() takes the activity through create, start and resume, so its views are ready.
        ActivityController<NewGuideActivity> controller =
                Robolectric.buildActivity(NewGuideActivity.class, new Intent(Host.app(), NewGuideActivity.class)).setup();
        NewGuideActivity guide = controller.get();
        ViewFlipper flipper = guide.findViewById(R.id.flipper);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(dotOn(guide, R.id.first_dot));
        Spanned info1 = (Spanned) ((TextView) guide.findViewById(R.id.info1)).getText();
        // The first colour span in the first page's info text must cover exactly those words.
        assertEquals("Today list", info1.subSequence(info1.getSpanStart(info1.getSpans(0, info1.length(), ForegroundColorSpan.class)[0]),
                info1.getSpanEnd(info1.getSpans(0, info1.length(), ForegroundColorSpan.class)[0])).toString());
        Host.picture(guide.getWindow().getDecorView(), new File("target/screens/guide.png"));

        // a short move turns nothing; a swipe to the left turns on, and the last page is the end
        swipe(guide, 700, 600);
        assertEquals(0, flipper.getDisplayedChild());
        // Four 600 px swipes to the left turn to pages 1, 2 and 3; the fourth leaves the last
        // page, 3, in place.
        int[] pages = {1, 2, 3, 3};
        for (int page : pages) {
            swipe(guide, 900, 300);
            assertEquals(page, flipper.getDisplayedChild());
        }
        assertTrue(dotOn(guide, R.id.forth_dot));
        // A swipe to the right turns back one page and moves the lit dot to the third.
        swipe(guide, 300, 900);
        assertEquals(2, flipper.getDisplayedChild());
        assertTrue(dotOn(guide, R.id.third_dot));
        assertFalse(dotOn(guide, R.id.forth_dot));

        // Ticks the don't-show-again box before closing with the skip button.
        guide.findViewById(R.id.cb_show).performClick();
        guide.findViewById(R.id.btn_skip).performClick();
        assertTrue(guide.isFinishing());
        // The preference is read only after the activity has been paused, stopped and destroyed.
        controller.pause().stop().destroy();
        assertFalse(Preferences.getShowGuide(Host.app()));
    }

    private static void swipe(NewGuideActivity guide, float fromX, float toX) {
        View parent = guide.findViewById(R.id.user_guide_parent_layout);
        long now = SystemClock.uptimeMillis();
        // Both events share a down time, and the up comes 100 ms later at the same y, so only the
        // x distance varies between calls.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 400, 0));
        // Runs the app for 300 ms so the page change settles before it is read.
        Host.run(300);
    }

    private static boolean dotOn(NewGuideActivity guide, int id) {
        Drawable on = guide.getResources().getDrawable(R.drawable.img_guide_navi_on);
        // Drawables loaded from one resource share a ConstantState, so identity tells whether the
        // dot shows the lit image.
        return ((ImageView) guide.findViewById(id)).getDrawable().getConstantState() == on.getConstantState();
    }
}
