/*
 * Stand-in for FAImageView (kr.pe.burt.android.lib:faimageview), which no registry serves: an
 * ImageView that shows the frames it is given one after another, at an interval, once or in a
 * loop. Written from the app's calls; only the members the app uses.
 */
package kr.pe.burt.android.lib.faimageview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FAImageView extends ImageView {

    public interface OnFrameChangedListener {
        void onFrameChanged(int index);
    }

    private final List<Integer> frames = new ArrayList<Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int interval = 100;
    private boolean loop = false;
    private boolean animating = false;
    private int index = 0;
    private OnFrameChangedListener listener;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!animating) {
                return;
            }
            if (index >= frames.size()) {
                if (!loop) {
                    animating = false;
                    return;
                }
                index = 0;
            }
            setImageResource(frames.get(index));
            if (listener != null) {
                listener.onFrameChanged(index);
            }
            index++;
            handler.postDelayed(this, interval);
        }
    };

    public FAImageView(Context context) {
        super(context);
    }

    public FAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void addImageFrame(int resId) {
        frames.add(resId);
    }

    public void setOnFrameChangedListener(OnFrameChangedListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        if (frames.isEmpty()) {
            return;
        }
        handler.removeCallbacks(nextFrame);
        animating = true;
        index = 0;
        handler.post(nextFrame);
    }

    public void stopAnimation() {
        animating = false;
        handler.removeCallbacks(nextFrame);
    }

    public boolean isAnimating() {
        return animating;
    }
}
