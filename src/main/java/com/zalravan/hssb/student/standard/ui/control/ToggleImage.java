/*
 * An ImageView that flips between an on and an off drawable when clicked, keeping the state in
 * mIsOn. init takes both drawables and the starting state from XML attributes, falling back to the
 * platform checkbox images and off, and shows the matching image. setOn calls the listener only
 * when the value changes; setOnDefault never does.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalravan.hssb.student.standard.R;

public class ToggleImage extends ImageView implements View.OnClickListener {
    public interface OnChangedListener {
        void onChanged(boolean isOn, View v);
    }

    private boolean mIsOn = false;

    private Drawable mOn = null;
    private Drawable mOff = null;

    private OnChangedListener mListener = null;

    public ToggleImage(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnChangeListener(final OnChangedListener listener) {
        this.mListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        int OnResId = android.R.drawable.checkbox_on_background;
        int OffResId = android.R.drawable.checkbox_off_background;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.custom_attr);

            // The custom_attr values are read by index: 0 is the on drawable, 1 the starting
            // state, 2 the off drawable.
            OnResId = typedArray.getResourceId(0, android.R.drawable.checkbox_on_background);
            OffResId = typedArray.getResourceId(2, android.R.drawable.checkbox_off_background);
            mIsOn = typedArray.getBoolean(1, false);
        }

        mOn = context.getResources().getDrawable(OnResId);
        mOff = context.getResources().getDrawable(OffResId);

        // Sets the first image; no listener is attached yet, and setOnDefault never calls one.
        setOnDefault(mIsOn);

        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setOn(!isOn());
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setOnDefault(boolean value) {
        mIsOn = value;
        // The image is reset even when value is unchanged.
        this.setImageDrawable(value ? mOn : mOff);
    }

    public void setOn(boolean value) {
        if (isOn() != value) {
            setOnDefault(value);

            // Runs only when the state really changed.
            if (mListener != null)
                mListener.onChanged(mIsOn, this);
        }
    }
}
