package com.zalravan.hssb.student.standard;

import android.media.AudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The tablet's microphone under the host: each recording the app makes hears the next of the
 * given 16 kHz mono WAV files (the last one again once they are used up) as fast as it reads, then
 * silence in real time, so that a test can stop it while the app's own time limit is far off.
 * Robolectric asks its source provider at every read, so each AudioRecord keeps its place here.
 */
public final class Microphone {

    private final short[][] utterances;
    /**
     * Keyed by identity, so each AudioRecord keeps its own {file index, next sample} across reads.
     */
    private final Map<AudioRecord, int[]> places = new IdentityHashMap<AudioRecord, int[]>();
    private volatile int recordings = 0;
    private volatile boolean spoken = false;

    private Microphone(String... wavs) {
        utterances = new short[wavs.length][];
        for (int i = 0; i < wavs.length; i++) {
            utterances[i] = samples(wavs[i]);
        }
    }

    /** The microphone hears these files (paths from the project's folder), one a recording. */
    public static Microphone hearing(String... wavs) {
        Microphone microphone = new Microphone(wavs);
        // Replaces any source provider set before, so only the latest microphone is heard.
        ShadowAudioRecord.setSourceProvider(record -> microphone.source(record));
        return microphone;
    }

    /** Recordings made so far. */
    public int recordings() {
        return recordings;
    }

    /**
     * True once a recording has heard all of its file; then false until the next one has, so that a
     * recording the app has started but not yet read is not taken for the last one.
     */
    public synchronized boolean spoken() {
        // Read and clear under the same lock that source() takes.
        boolean was = spoken;
        spoken = false;
        return was;
    }

    public void off() {
        ShadowAudioRecord.clearSource();
    }

    private synchronized ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        int[] place = places.get(record);
        if (place == null) {
            // Recordings past the last file reuse it: with two files, the third and later
            // recordings hear file 1.
            place = new int[] {Math.min(recordings, utterances.length - 1), 0};
            places.put(record, place);
            recordings++;
            // A new recording clears the flag, so the previous recording's end is not taken for
            // this one's.
            spoken = false;
        }
        final int[] at = place;
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                short[] pcm = utterances[at[0]];
                if (at[1] < pcm.length) {
                    int count = Math.min(size, pcm.length - at[1]);
                    System.arraycopy(pcm, at[1], data, offset, count);
                    at[1] += count;
                    // True exactly when this read reaches the file's end.
                    spoken = at[1] >= pcm.length;
                    return count;
                }
                // Past the end: silence, paced at the record's rate. For example, 1600 samples at
                // 16 kHz sleep 100 ms.
                Arrays.fill(data, offset, offset + size, (short) 0);
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples.
                    return 0;
                }
                return size;
            }
        };
    }

    private static short[] samples(String wav) {
        try {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wav))).order(ByteOrder.LITTLE_ENDIAN);
            // Expects the plain 44-byte header with samples right after it. Every byte to the end
            // of the file is read as a sample.
            bytes.position(44);
            // An odd trailing byte is dropped.
            short[] pcm = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(pcm);
            return pcm;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
