/*
 * Tests of TagConverter. convert writes the given lines to a temporary .tag file, starts a
 * converter that posts to a Handler on its own HandlerThread, and takes the first message off a
 * queue that the handler fills. A result has what 12 and arg1 100 when the file was read, or 101
 * when the file is missing; obj is the ArrayList of TagEventData. A warning arrives as a later
 * message with what 5.
 */
package com.zalravan.hssb.student.standard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zalravan.hssb.student.standard.data.TagEventData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.annotation.Config;

/** Reading a unit's .tag timeline into the events the study follows, with the converter's corrections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled on the looper thread and drained on the test thread with timed polls, so a message
     * that is never sent shows up as null.
     */
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private HandlerThread looper;
    private Handler handler;

    @Before
    public void setUp() {
        // The thread is started before the handler is built on its looper.
        looper = new HandlerThread("study");
        looper.start();
        handler = new Handler(looper.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied, because the Looper recycles the message once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        looper.quit();
    }

    private Message convert(String... lines) throws Exception {
        File tag = tmp.newFile();
        // Lines are joined with \n, with a final newline, and written as UTF-8.
        Files.write(tag.toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
        new TagConverter(handler, tag.getPath()).start();
        Message msg = messages.poll(5, TimeUnit.SECONDS);
        // 12 marks the conversion result; any warning stays in the queue for the test to take.
        assertEquals(12, msg.what);
        return msg;
    }

    @SuppressWarnings("unchecked")
    private static String events(Message msg) {
        List<String> events = new ArrayList<>();
        for (TagEventData e : (ArrayList<TagEventData>) msg.obj) {
            // Each event reads as its type and its time in ms, for example R1@800.
            events.add(e.getEventType() + "@" + e.getEventTime());
        }
        return String.join(" ", events);
    }

    @SuppressWarnings("unchecked")
    private static TagEventData event(Message msg, int index) {
        return ((ArrayList<TagEventData>) msg.obj).get(index);
    }

    @Test
    public void timelineIsReadWithItsCorrections() throws Exception {
        Message msg = convert(
                "00:00:00.000\tPAGE0",
                "00:00:01.000\tS1",
                "00:00:01.100\tR1\t01_roleplay_i",   // the repeat's start just inside S1: before it, 200 ms early
                "00:00:03.000\tS2",
                "00:00:03.100\tPQ0",                 // less than 200 ms after the last: moved on
                "00:00:04.000\tPQ2",
                "00:00:05.000\tR2\t01_roleplay_o",
                "00:00:06.000\tJ1",
                "00:00:06.500\tS0",                  // inside a silence: dropped
                "00:00:07.000\tJ2",
                "00:00:08.000\tV",
                "00:00:09.000\tPAGE0",
                "00:00:10.000\tVS",
                "00:00:11.000\tXX");                 // no such tag: dropped
        assertEquals(100, msg.arg1);
        // Worked through: R1 at 1100 lies 100 ms inside S1 at 1000, so it moves to 800, ahead of
        // S1. PQ0 at 3100 is 100 ms after S2, so it moves to 3200. S0 and XX are gone, which
        // leaves twelve events.
        assertEquals("PAGE0@0 R1@800 S1@1000 S2@3000 PQ0@3200 PQ2@4000 R2@5000 J1@6000 J2@7000 V@8000 PAGE0@9000 VS@10000",
                events(msg));
        assertEquals("01_roleplay_i", event(msg, 1).getEventTypeArg());
        // Event 6 is R2, and its repeat start is R1's corrected 800, not the 1100 in the file.
        assertEquals(800, event(msg, 6).getRepeatStartTime());        // R2 repeats from the moved R1
        // Indexes 1 to 6, from R1 through R2, lie inside the repeat; J1 at index 7 does not.
        for (int i = 1; i <= 6; i++) {
            assertEquals("in the repeat: " + event(msg, i).getEventType(), 0, event(msg, i).getRepeatIndex());
        }
        assertEquals(-1, event(msg, 7).getRepeatIndex());
        assertEquals(1, event(msg, 4).getQuizIndex());                // quiz_01
        assertEquals(-1, event(msg, 5).getQuizIndex());
        // V and VS share one video count: V is 0 and VS is 1.
        assertEquals(0, event(msg, 9).getVideoIndex());               // the first AniTalk
        assertEquals(1, event(msg, 11).getVideoIndex());
        // Page indexes start at 1, so the second PAGE0 is 2; the event index is the position in
        // the list.
        assertEquals(1, event(msg, 0).getPageIndex());
        assertEquals(2, event(msg, 10).getPageIndex());
        assertEquals(11, event(msg, 11).getEventIndex());
        // A clean timeline posts nothing more within 500 ms of the result.
        assertNull("no warning", messages.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void repeatStartTaggedLateInsideAPairGoesAfterIt() throws Exception {
        Message msg = convert(
                "00:00:01.000\tS1",
                "00:00:02.500\tR1",                  // nearer S2 than S1: after S2, 200 ms late
                "00:00:03.000\tS2",
                "00:00:05.000\tR2");
        // R1 at 2500 is 1500 ms from S1 but 500 ms from S2, so it moves after S2 to 3200. It then
        // lies outside the repeat, and R2 repeats from 3200.
        assertEquals("S1@1000 S2@3000 R1@3200 R2@5000", events(msg));
        assertEquals(-1, event(msg, 1).getRepeatIndex());
        assertEquals(3200, event(msg, 3).getRepeatStartTime());
    }

    @Test
    public void blankLineBetweenTagsIsPassedOverAndTheRestReadAndCorrected() throws Exception {
        Message msg = convert(
                "00:00:01.000\tS1",
                "",
                "00:00:01.100\tR1",
                "00:00:03.000\tS2",
                "00:00:05.000\tR2");
        // The empty line does not stop the reading, and R1 still moves to 800.
        assertEquals("R1@800 S1@1000 S2@3000 R2@5000", events(msg));
    }

    @Test
    public void openerWithoutItsCloserRaisesTheTagWarning() throws Exception {
        Message msg = convert(
                "00:00:01.000\tW1",
                "00:00:02.000\tPAGE0");
        assertEquals("W1@1000 PAGE0@2000", events(msg));
        assertEquals(0, event(msg, 1).getPageIndex());              // a page inside an open W1 is not counted
        // The warning follows the result as a second message.
        Message warning = messages.poll(5, TimeUnit.SECONDS);
        assertTrue(warning != null && warning.what == 5);
    }

    @Test
    public void missingTagFileIsReported() throws Exception {
        // The file is never created in the temporary folder.
        new TagConverter(handler, new File(tmp.getRoot(), "7_2_9.tag").getPath()).start();
        Message msg = messages.poll(5, TimeUnit.SECONDS);
        assertEquals(12, msg.what);
        // Status 101, with no event list.
        assertEquals(101, msg.arg1);
        assertNull(msg.obj);
    }
}
