/*
 * Exercises DatabaseSync and DatabaseUtil under Robolectric against a StubServer. Downloads are
 * judged by how many word-question rows unit SE2U01 of product 7002 ends with, and network-use
 * counters by what is stored locally, what reaches the server and what remains afterwards. setUp
 * starts the server, prepares the device through Host, stores customer 5001 in Preferences and
 * takes the shared DatabaseUtil, and tearDown stops the server so the next test can start its own.
 * The private sync helper turns the handler-driven, asynchronous sync into a blocking call that
 * returns the final message code.
 */
package com.zalravan.hssb.student.standard.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The rules the sync rests on: what the download asks for, and the network use it records and uploads. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncTest {
    private StubServer server;
    private DatabaseUtil db;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
        // Customer 5001 is the same number the download sync below is started for.
        Preferences.setCustomerNo(Host.app(), 5001);
        db = DatabaseUtil.getInstance(Host.app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs an upload or a download sync to its end; returns its result (220 / 210 done, 221 / 211 failed). */
    private int sync(boolean upload) {
        // A one-element array lets the anonymous Handler hand the result back to this method; 0
        // means no message has arrived yet.
        final int[] result = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.what;
            }
        };
        if (upload) {
            new DatabaseSync(Host.app()).uploadSyncStart(handler);
        } else {
            new DatabaseSync(Host.app()).downloadSyncStart(handler, 5001);
        }
        // Each pass runs the app for 100 ms; the loop ends on the first non-zero message or after
        // 20 seconds, and then 0 is returned so the caller's assertEquals fails.
        for (long end = System.currentTimeMillis() + 20000; result[0] == 0 && System.currentTimeMillis() < end; ) {
            Host.run(100);
        }
        return result[0];
    }

    private int wordQuestions() {
        return db.selectWordQuestionWordList(7002, "SE2U01").size();
    }

    @Test
    public void theDownloadAsksOnlyForRowsNewerThanTheNewestHeldAndForAllWhenItHoldsNone() {
        // First download into an empty table brings all three word questions of the unit.
        assertEquals(210, sync(false));
        assertEquals(3, wordQuestions());

        // The deleted row is older than the newest one kept, so a download that asks only for
        // newer rows does not bring it back: 3 - 1 = 2.
        db.execSQL("DELETE FROM yfs_sm_word_question WHERE question = 'apple'");
        assertEquals(210, sync(false));
        assertEquals(2, wordQuestions());

        // With no rows left there is no newest one, so the download asks for everything and the
        // count is 3 again.
        db.execSQL("DELETE FROM yfs_sm_word_question");
        assertEquals(210, sync(false));
        assertEquals(3, wordQuestions());
    }

    /** The rows of sbm_network_used, "kind=used" by kind. */
    private static Map<String, String> used(List<Map<String, String>> rows) {
        // TreeMap keeps the kinds sorted, so toString gives a stable text such as {A=1500, M=300}.
        Map<String, String> used = new TreeMap<String, String>();
        for (Map<String, String> row : rows) {
            assertEquals(Host.DEVICE_ID, row.get("udid"));
            assertEquals(CommonUtil.getCurrentYYYYMMDD2(), row.get("ymd"));
            // A second row of the same kind would overwrite the first; the expected text relies on
            // one row per kind.
            used.put(row.get("network_kind"), row.get("used"));
        }
        return used;
    }

    @Test
    public void networkUseIsAddedUpByDayAndKindThenUploadedAndCleared() {
        // The two calls passing false add up under kind A, 1000 + 500 = 1500, and the one-argument
        // call is kept under kind M as 300.
        assertTrue(db.addNetworkUsed(1000, false));
        assertTrue(db.addNetworkUsed(500, false));
        assertTrue(db.addNetworkUsed(300));
        // While a transaction is open, addNetworkUsed returns false and adds nothing, so the
        // totals stay 1500 and 300.
        db.beginTransaction();
        assertFalse(db.addNetworkUsed(7, false)); // not while a sync holds the database
        db.endTransaction(true);

        List<Map<String, String>> local = new ArrayList<Map<String, String>>();
        // Each stored row comes back as column/value pairs and is turned into a map by column name
        // for used().
        for (ArrayList<DatabaseDefine.ColValue> row : db.selectNetworkUsed()) {
            Map<String, String> cells = new TreeMap<String, String>();
            for (DatabaseDefine.ColValue cell : row) {
                cells.put(cell.mColumn, cell.mValue);
            }
            local.add(cells);
        }
        assertEquals("{A=1500, M=300}", used(local).toString());

        // 220 is a finished upload; afterwards the server holds the same totals and the local
        // table has been emptied.
        assertEquals(220, sync(true));
        assertEquals("{A=1500, M=300}", used(server.rows("sbm_network_used")).toString());
        assertTrue(db.selectNetworkUsed().isEmpty());
    }
}
