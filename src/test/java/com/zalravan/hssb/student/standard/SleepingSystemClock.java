package com.zalravan.hssb.student.standard;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as a device does it: the calling thread waits that long. Robolectric's own
 * only moves the main thread's clock on, so an app thread that ticks with it (the recording
 * screens' volume meters) spins and races the clock. For test classes that run such screens:
 * {@code @Config(shadows = SleepingSystemClock.class)}.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class SleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
