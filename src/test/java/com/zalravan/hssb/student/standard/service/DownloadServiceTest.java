/*
 * Drives DownloadService through DownloadServiceAgent and records every broadcast it sends on
 * ACTION_RECEIVE_AGENT_EVENT in events. Files are put in the download_content queue with
 * DatabaseUtil.insertDownloadContent, then download() asks the agent to update and start, and runs
 * the app until the queue is empty, a 134 event arrives or 20 seconds pass. Outcomes are read from
 * the files on disk, the event extras and the rows still queued. The retry test serves its files
 * from its own HttpServer to count the requests per URL.
 */
package com.zalravan.hssb.student.standard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;
import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The download queue (download_content) as the service works it: the priority units first, a failure tried twice. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private StubServer server;
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> events = new ArrayList<Intent>();

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        Host.startService(new Intent(Host.app(), DownloadService.class));
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the app.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.zalravan.hssb.student.standard.service.ACTION_RECEIVE_AGENT_EVENT"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Queues a file of unit n of book 7/2 of the stand-in's content; returns where it lands. */
    private static File queue(int unit, String postfix, String localPostfix, boolean priority) {
        // The format takes 7, 2 and the unit twice, for the folder and then the file name, before
        // the local suffix is appended.
        String local = String.format(ContentsUtil.CONTENT_LOCAL_FILE_PREFIX, 7, 2, unit, 7, 2, unit) + localPostfix;
        // The content id is 7200 + unit, for example 7201 for unit 1, the id the retry test also
        // uses.
        DatabaseUtil.getInstance(Host.app()).insertDownloadContent(7200 + unit,
                String.format(ContentsUtil.CONTENT_URL, 7, 2, 7, 2, unit) + postfix, local, priority);
        return new File(local);
    }

    /** Asks the service to load the queue and work it, as the screens do; runs until the queue is empty or it fails. */
    private void download() {
        // Update is requested before start, the order the screens use, so the rows just queued are
        // loaded before the service works them.
        DownloadServiceAgent.RequestUpdate(Host.app());
        DownloadServiceAgent.RequestStart(Host.app());
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !DatabaseUtil.getInstance(Host.app()).selectDownloadContent().isEmpty() && event(134) == null; ) {
            Host.run(100);
        }
        // 300 ms more lets broadcasts and file writes that finish after the last row leaves the
        // queue be seen.
        Host.run(300);
    }

    /**
     * Returns the first recorded event with that event_type, or null; intents without the extra
     * read as 0.
     */
    private Intent event(int type) {
        for (Intent event : events) {
            if (event.getIntExtra("event_type", 0) == type) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void thePriorityUnitsAreDownloadedFirstAndStudyMayStartBeforeTheRest() {
        // Unit 3's non-priority files are queued before unit 1's, so only the priority flag can
        // put unit 1 first.
        File[] later = {queue(3, ContentsUtil.TAG_POSTFIX, ContentsUtil.TAG_LOCAL_POSTFIX, false),
                queue(3, ContentsUtil.AUDIO_POSTFIX, ContentsUtil.AUDIO_LOCAL_POSTFIX, false)};
        File[] first = {queue(1, ContentsUtil.TAG_POSTFIX, ContentsUtil.TAG_LOCAL_POSTFIX, true),
                queue(1, ContentsUtil.AUDIO_POSTFIX, ContentsUtil.AUDIO_LOCAL_POSTFIX, true)};

        download();

        assertNotNull(event(130)); // study may start: the priority units are in
        for (File f : first) {
            for (File l : later) {
                // Modification times show the order: every priority file was written no later than
                // any unit 3 file.
                assertTrue(f.getName() + " after " + l.getName(), f.lastModified() <= l.lastModified());
            }
        }
        // The non-priority audio is still fetched after the priority units.
        assertTrue(later[1].length() > 0);
    }

    @Test
    public void aFileThatFailsIsTriedOnceMoreAndThenReportedAsAServerFailure() throws Exception {
        AtomicInteger flakyHits = new AtomicInteger();
        AtomicInteger goneHits = new AtomicInteger();
        HttpServer cdn = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cdn.createContext("/flaky", exchange -> {
            // The first request fails with 500 and every later one returns the two bytes OK, so a
            // single retry is enough.
            boolean ok = flakyHits.incrementAndGet() > 1;
            // A length of -1 sends no body; 2 announces the two bytes written next.
            exchange.sendResponseHeaders(ok ? 200 : 500, ok ? 2 : -1);
            exchange.getResponseBody().write(ok ? new byte[] {'O', 'K'} : new byte[0]);
            exchange.close();
        });
        cdn.createContext("/gone", exchange -> {
            goneHits.incrementAndGet();
            // Every request gets 404, so this file can never be fetched.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        cdn.start();
        try {
            String base = "http://localhost:" + cdn.getAddress().getPort();
            File flaky = new File(ContentsUtil.getTagFilePath(7, 2, 1));
            File gone = new File(ContentsUtil.getBodyVideoFilePath(7, 2, 1));
            DatabaseUtil db = DatabaseUtil.getInstance(Host.app());
            db.insertDownloadContent(7201, base + "/flaky", flaky.getPath(), true);
            db.insertDownloadContent(7201, base + "/gone", gone.getPath(), true);

            download();
            Intent failure = event(134);

            // Two hits per URL: one try and one more.
            assertEquals(2, flakyHits.get());
            assertEquals("OK", new String(java.nio.file.Files.readAllBytes(flaky.toPath())));
            assertEquals(2, goneHits.get());
            // -3 is the fail reason the event carries here, and response_info names the URL that
            // failed.
            assertEquals(-3, failure.getIntExtra("fail_reason", 0));
            assertEquals(base + "/gone", failure.getStringExtra("response_info"));
            assertFalse(gone.exists());
            // Only the failed file stays in the queue for 7201; the fetched one is gone from it.
            assertEquals(1, db.selectDownloadContent().get(0).mUnitFileList.size());
        } finally {
            // stop(0) closes the server at once, also when an assertion has failed.
            cdn.stop(0);
        }
    }
}
