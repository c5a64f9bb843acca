/*
 * Tests the mp3 and mp3-plus-wav recorders against a fake microphone. setUp starts a handler
 * thread whose handler copies every message into `messages`, and installs a Robolectric
 * AudioRecord source that writes the tone and counts the samples in `fed`. Each test starts a
 * recorder, waits with awaitFed until enough samples were read, stops it, and waits with
 * awaitRecorder for the 4002 message before it reads the written files. Setting `error` makes the
 * source fail every read. tearDown removes the source and stops the handler thread.
 */
package com.zalravan.hssb.student.standard.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zalravan.hssb.student.standard.ServiceCommon;

import de.sciss.jump3r.lowlevel.LameDecoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Recording: the microphone is a host source that hands out a 440 Hz tone (amplitude 8000, about
 * -15 dBFS) in real time and counts the samples it gave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomMp3RecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * awaitRecorder takes from this queue with a timeout, so messages that arrive before anyone
     * waits are kept in order.
     */
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    /**
     * This is the running total of samples handed out. It serves both as the tone's sample index,
     * so the wave stays continuous across reads, and as the expected length of the recording.
     */
    private final AtomicInteger fed = new AtomicInteger();
    /**
     * This is set from the test thread and read on the recorder's reading thread, hence volatile.
     * Any nonzero value is returned by every later read as its result.
     */
    private volatile int error = 0;
    private HandlerThread looper;
    private Handler handler;

    @Before
    public void setUp() {
        looper = new HandlerThread("caller");
        looper.start();
        handler = new Handler(looper.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the Looper recycles the original message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (error != 0) return error;
                // Each read takes the next range of indices, e.g. two reads of 1024 start at 0 and
                // then 1024.
                int start = fed.getAndAdd(size);
                for (int i = 0; i < size; i++) data[offset + i] = tone(start + i, record.getSampleRate());
                try {
                    // The sleep paces reads at real time: 4410 samples at 44100 Hz sleep 100 ms.
                    // The 1000L keeps the product in long arithmetic.
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        looper.quit();
    }

    private static short tone(int i, int rate) {
        // The peak is 8000, so the RMS over whole periods is 8000/√2 ≈ 5657, which the tests
        // expect to decode back.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
    }

    /** Waits until the microphone has given at least that many samples (machine speed aside). */
    private void awaitFed(int samples) throws InterruptedException {
        // A 10 s limit makes a stalled recorder fail the later assertions instead of hanging the
        // test. After the target is reached, the method waits another 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (fed.get() < samples && System.currentTimeMillis() < end) Thread.sleep(10);
        Thread.sleep(50);
    }

    private void awaitRecorder(int arg1) throws InterruptedException {
        Message msg = messages.poll(10, TimeUnit.SECONDS);
        // A timeout leaves msg null and fails here. Otherwise the message must be what 1 carrying
        // exactly this arg1.
        assertTrue("recorder message " + arg1, msg != null && msg.what == 1 && msg.arg1 == arg1);
    }

    /** RMS of each mp3 frame (1152 samples at 44.1 kHz, 576 at 16 kHz) that jump3r's decoder gives. */
    private static double[] frameLevels(File mp3, int count, int frameSize) {
        LameDecoder decoder = new LameDecoder(mp3.getPath());
        ByteBuffer pcm = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        double[] levels = new double[count];
        for (int f = 0; f < count; f++) {
            // The buffer is zeroed before each decode, so a frame the decoder does not fill, such
            // as one past the end, measures 0.
            java.util.Arrays.fill(pcm.array(), (byte) 0);
            decoder.decode(pcm, true);
            double sum = 0;
            // Samples are read as little-endian 16-bit values from the start of the buffer.
            for (int i = 0; i < frameSize; i++) sum += Math.pow(pcm.getShort(2 * i), 2);
            levels[f] = Math.sqrt(sum / frameSize);
        }
        decoder.close();
        return levels;
    }

    @Test
    public void recordsTheMicrophoneIntoADecodableMp3AndReportsTheLevel() throws Exception {
        File mp3 = tmp.newFile("audio_record.mp3");
        CustomMp3Recorder recorder = new CustomMp3Recorder(handler, 44100);
        recorder.setFilePath(mp3.getPath());
        recorder.start();
        assertTrue(recorder.isRecording());
        awaitFed(44100 / 2);
        // While the tone plays, the reported level must be 74 ± 2.
        assertEquals(74, ServiceCommon.RECORD_VOLUME, 2);
        recorder.stop();
        assertFalse(recorder.isRecording());
        awaitRecorder(4002);
        assertEquals(0, ServiceCommon.RECORD_VOLUME);

        // For example, 22050 samples give 22050/1152 = 19 whole frames. The middle frame must
        // carry the tone, the second-to-last must still be loud, and frame 22 must be silent.
        int frames = fed.get() / 1152;
        double[] levels = frameLevels(mp3, frames + 4, 1152);
        assertEquals("the tone comes back", 8000 / Math.sqrt(2), levels[frames / 2], 500);
        assertTrue("all of it: " + levels[frames - 2], levels[frames - 2] > 4000);
        assertEquals("and no more", 0, levels[frames + 3], 1);
    }

    @Test
    public void recordsAWavForTheRecognizerBesideTheMp3() throws Exception {
        // The wav is expected in the same folder with the same base name and a .wav extension (see
        // below).
        File mp3 = new File(tmp.getRoot(), "20240503_10_7_A1_0_SS_2.mp3");
        CustomMp3WavRecorder recorder = new CustomMp3WavRecorder(mp3.getPath(), 16000);
        recorder.setHandler(handler);
        recorder.start();
        awaitFed(16000 / 4);
        recorder.stop();
        awaitRecorder(4002);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(tmp.getRoot(), "20240503_10_7_A1_0_SS_2.wav").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        int samples = fed.get();
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size is 36 plus the data bytes, e.g. 4000 samples give 36 + 8000 = 8036.
        assertEquals(36 + samples * 2, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(1, wav.getShort(20));         // PCM
        assertEquals(1, wav.getShort(22));         // mono
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(samples * 2, wav.getInt(40));
        assertEquals(44 + samples * 2, wav.capacity());
        // Every 97th sample must equal the tone exactly, so the wav holds the raw microphone
        // samples.
        for (int i = 0; i < samples; i += 97) assertEquals(tone(i, 16000), wav.getShort(44 + 2 * i));
        // At 16 kHz an mp3 frame holds 576 samples.
        assertEquals(8000 / Math.sqrt(2), frameLevels(mp3, samples / 576, 576)[samples / 576 / 2], 500);
    }

    @Test
    public void aFailingMicrophoneEndsTheRecordingWith4004() throws Exception {
        CustomMp3Recorder recorder = new CustomMp3Recorder(handler, 44100);
        recorder.setFilePath(tmp.newFile("audio_record.mp3").getPath());
        recorder.start();
        // The 100 ms delay lets the recorder start reading before the source begins to fail.
        Thread.sleep(100);
        error = -3;     // AudioRecord.ERROR_INVALID_OPERATION
        awaitRecorder(4004);
        // still recording until the caller's recordEnd() stops it
        assertTrue(recorder.isRecording());
        // Stopping after a 4004 still produces the normal 4002.
        recorder.stop();
        awaitRecorder(4002);
        assertFalse(recorder.isRecording());
    }
}
