/*
 * An on/off control made of two inflated layouts, one per state; which one is visible is the state
 * itself, so isOn reads visibility rather than a stored flag. A click anywhere on the view flips
 * the state through setOn, which notifies the listener only on a real change, while setOnDefault
 * changes it silently.
 */
package com.zalravan.hssb.student.standard.ui.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalravan.hssb.student.standard.R;

public class Switch extends RelativeLayout implements View.OnClickListener {
    public interface OnSwitchChangedListener {
        void onSwitchChanged(boolean isOn, View v);
    }

    private OnSwitchChangedListener mSwitchChangedListener = null;

    private LinearLayout mOnLayout = null;
    private LinearLayout mOffLayout = null;

    public Switch(Context context) {
        super(context);
        init();
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnSwitchChangedListener(final OnSwitchChangedListener listener) {
        this.mSwitchChangedListener = listener;
    }

    private void init() {
        inflate(getContext(), R.layout.layout_on_off_switch, this);

        mOnLayout = findViewById(R.id.switch_on_layout);
        mOffLayout = findViewById(R.id.switch_off_layout);

        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setOn(!isOn());
    }

    /**
     * Keeps exactly one of the two layouts visible.
     */
    private void setValue(boolean value) {
        mOnLayout.setVisibility(value ? View.VISIBLE : View.GONE);
        mOffLayout.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    public boolean isOn() {
        // Before any setValue call, the state is whatever visibility the inflated layout gives
        // switch_on_layout.
        return mOnLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Never calls the listener.
     */
    public void setOnDefault(boolean value) {
        if (isOn() == value)
            return;
        setValue(value);
    }

    /**
     * The listener gets the new value and this switch.
     */
    public void setOn(boolean value) {
        if (isOn() != value) {
            setValue(value);

            if (mSwitchChangedListener != null)
                mSwitchChangedListener.onSwitchChanged(value, this);
        }
    }
}
