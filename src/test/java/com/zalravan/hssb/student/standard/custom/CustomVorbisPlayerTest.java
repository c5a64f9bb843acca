/*
 * Tests CustomVorbisPlayer on hello.ogg. setUp copies the resource to a temporary file so the
 * player gets a real path, starts a handler thread that copies each message into `messages`, and
 * registers a listener that collects every PCM buffer written to an AudioTrack. awaitPlayer reads
 * player messages up to a given arg1 while tracking progress reports, and written() drains the
 * collected PCM. The first test checks pacing, length and content of a full play, then a seek and
 * replay. The second drives the seek button through a View touch listener and checks where forward
 * seeking stops.
 */
package com.zalravan.hssb.student.standard.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Playing a unit's .ogg: hello.ogg is 29922 frames (1357 ms) of espeak-ng speech at 22050 Hz mono,
 * made with oggenc -q 3 (two audio pages, ending at granules 18944 and 29922).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomVorbisPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    /**
     * The player's thread writes this buffer while the test thread drains it, so both sides lock
     * on it.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
    };
    private HandlerThread looper;
    private Handler handler;
    private String path;

    @Before
    public void setUp() throws Exception {
        looper = new HandlerThread("caller");
        looper.start();
        handler = new Handler(looper.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        File file = tmp.newFile("hello.ogg");
        // The resource is looked up next to this class, in its package.
        try (InputStream in = getClass().getResourceAsStream("hello.ogg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        path = file.getPath();
        // The listener is removed again in tearDown, so listeners from earlier tests do not keep
        // collecting.
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        looper.quit();
    }

    /** Waits for what 0 / arg1 and returns the last progress (arg1 1000) seen before it. */
    private int awaitPlayer(int arg1) throws InterruptedException {
        int position = -1;
        while (true) {
            // Each wait may take up to 10 s, and a timeout fails the test.
            Message msg = messages.poll(10, TimeUnit.SECONDS);
            assertTrue("no player message " + arg1, msg != null);
            if (msg.what == 0 && msg.arg1 == arg1) return position;
            if (msg.what == 0 && msg.arg1 == 1000) {
                // Progress must never go back. The value returned is the last progress seen before
                // the target, or -1 if there was none.
                assertTrue("progress goes forward", msg.arg2 >= position);
                position = msg.arg2;
            }
        }
    }

    private byte[] written() {
        synchronized (written) {
            byte[] bytes = written.toByteArray();
            // The reset means the next call returns only bytes written after this one.
            written.reset();
            return bytes;
        }
    }

    @Test
    public void playsTheWholeFileInRealTimeAndReportsTheEnd() throws Exception {
        CustomVorbisPlayer player = new CustomVorbisPlayer(handler, path);
        // 29922 frames at 22050 Hz last 1.357 s, which is 1357 ms.
        assertEquals(1357, player.getDuration());
        assertEquals(AudioTrack.STATE_INITIALIZED, player.getState());

        long start = System.nanoTime();
        player.play();
        assertTrue(player.isPlaying());
        int lastProgress = awaitPlayer(1001);
        long elapsed = (System.nanoTime() - start) / 1000000;

        // A 20 ms margin allows for timer granularity.
        assertTrue("paced by the audio clock: " + elapsed + " ms", elapsed >= 1357 - 20);
        assertTrue("progress reached " + lastProgress, lastProgress > 1000);
        assertFalse(player.isPlaying());
        byte[] pcm = written();
        // Each frame is 2 bytes of 16-bit mono, so every frame must be written exactly once.
        assertEquals(29922 * 2, pcm.length);
        int peak = 0;
        // The low byte is masked to unsigned, while the shifted high byte keeps the sign.
        for (int i = 0; i < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        assertTrue("speech, not silence: " + peak, peak > 5000);

        // a seek into the second page lands on the frame itself, and tells the listener
        BlockingQueue<int[]> seeks = new LinkedBlockingQueue<>();
        player.setOnVorbisSeekCompleteListener((position, prePosition) -> seeks.add(new int[] {position, prePosition}));
        // The argument is in seconds, which gives 1000 ms. The listener gets the new position and
        // the previous one, 1357, the end.
        player.seekTo(1);
        assertEquals(1000, player.getCurrentPosition());
        assertArrayEquals(new int[] {1000, 1357}, seeks.poll(5, TimeUnit.SECONDS));
        player.play();
        awaitPlayer(1001);
        // 22050 frames × 2 bytes = 44100 bytes, so the replay must match the first play byte for
        // byte from exactly 1 s. This holds even though the second page begins at granule 18944.
        assertArrayEquals(Arrays.copyOfRange(pcm, 22050 * 2, pcm.length), written());
        player.release();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player.getState());
    }

    @Test
    public void forwardSeekButtonStopsAtTheFurthestPointHeard() throws Exception {
        CustomVorbisPlayer player = new CustomVorbisPlayer(handler, path, false);
        BlockingQueue<int[]> seeks = new LinkedBlockingQueue<>();
        player.setOnVorbisSeekCompleteListener((position, prePosition) -> seeks.add(new int[] {position, prePosition}));
        player.play();
        int heard = 0;
        while (heard < 500) heard = awaitPlayer(1101);  // playing forward: no forward seek
        player.pause();
        Thread.sleep(100);
        // These are the progress messages still queued after the pause, and they may raise the
        // furthest point heard.
        for (Message msg; (msg = messages.poll()) != null; ) {
            if (msg.arg1 == 1000) heard = Math.max(heard, msg.arg2);
        }

        player.seekTo(0.2, true);               // the caller handles this one itself: no event
        player.play();
        awaitPlayer(1100);                      // behind the furthest point: forward seek allowed
        player.pause();

        View button = new View(RuntimeEnvironment.getApplication());
        button.setTag(1);
        button.setOnTouchListener(player.seekTouchListener);
        // Pressing the button starts seeking and releasing it ends it. The position must then be
        // the furthest point heard, and the listener must report the same value.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(player.isSeeking());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(player.isSeeking());
        assertEquals(heard, player.getCurrentPosition());
        assertEquals(heard, seeks.poll(5, TimeUnit.SECONDS)[0]);
        player.release();
    }
}
