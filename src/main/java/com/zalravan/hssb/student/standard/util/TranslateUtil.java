/*
 * Builds slide animations for view transitions, each a new TranslateAnimation measured as a
 * fraction of the parent's size. Every one lasts 300 ms and uses an AccelerateInterpolator. The
 * horizontal ones travel one full parent width. The vertical ones travel 1.2 parent heights, so
 * the view ends or starts fully past the parent's edge. Nothing is cached, and each call returns a
 * new object.
 */
package com.zalravan.hssb.student.standard.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateUtil
{

    /**
     * Shared by every animation here, in milliseconds; the AccelerateInterpolator starts slowly
     * and speeds up over this span.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * X runs from +1.0 parent widths, one width to the right, back to the view's own place, with
     * no vertical motion.
     */
    public static Animation inFromRightAnimation()
    {
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromRight.setDuration(ANIMATION_DURATION);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }


    /**
     * X runs from 0 to -1.0, moving the view one parent width to the left.
     */
    public static Animation outToLeftAnimation()
    {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        outtoLeft.setDuration(ANIMATION_DURATION);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }


    /**
     * X runs from -1.0 to 0, so the view enters from one width to the left.
     */
    public static Animation inFromLeftAnimation()
    {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromLeft.setDuration(ANIMATION_DURATION);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }


    /**
     * X runs from 0 to +1.0, moving the view one parent width to the right.
     */
    public static Animation outToRightAnimation()
    {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        outtoRight.setDuration(ANIMATION_DURATION);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }


    /**
     * Y runs from +1.2 parent heights to 0. Positive Y points downward in Android view
     * coordinates, so the view rises into place from below.
     */
    public static Animation inFromTopAnimation()
    {
        Animation inFromTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.2f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromTop.setDuration(ANIMATION_DURATION);
        inFromTop.setInterpolator(new AccelerateInterpolator());
        return inFromTop;
    }


    /**
     * Y runs from 0 to -1.2, moving the view upward past the parent's top edge.
     */
    public static Animation outToBottomAnimation()
    {
        Animation outToBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.2f);
        outToBottom.setDuration(ANIMATION_DURATION);
        outToBottom.setInterpolator(new AccelerateInterpolator());
        return outToBottom;
    }


    /**
     * Y runs from -1.2 to 0, so the view drops into place from above.
     */
    public static Animation inFromBottomAnimation()
    {
        Animation inFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.2f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromBottom.setDuration(ANIMATION_DURATION);
        inFromBottom.setInterpolator(new AccelerateInterpolator());
        return inFromBottom;
    }


    /**
     * Y runs from 0 to +1.2, moving the view downward past the parent's bottom edge.
     */
    public static Animation outToTopAnimation()
    {
        Animation outToTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                +1.2f);
        outToTop.setDuration(ANIMATION_DURATION);
        outToTop.setInterpolator(new AccelerateInterpolator());
        return outToTop;
    }

}
