/*
 * Checks DatabaseUtil on its own under Robolectric: the schema it opens, how customers and sync
 * rows are stored or replaced, and that written timestamps follow the server clock set through
 * CommonUtil.syncServerTime. setUp prepares the device through Host and then takes the
 * DatabaseUtil instance; no server is started, so only local storage is exercised. Host.query
 * returns the result as text, with columns joined by '|' and every row ended by ';'.
 */
package com.zalravan.hssb.student.standard.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database the jobs keep their data in. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {
    private DatabaseUtil db;

    @Before
    public void setUp() {
        Host.device();
        db = DatabaseUtil.getInstance(Host.app());
    }


    @Test
    public void opensTheCopyOfItsAssetWithTheWholeSchema() {
        // Tables that SQLite and Android create themselves are left out, so 27 counts only the
        // tables of the app's schema.
        assertEquals("27;", Host.query("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')"));
        assertEquals(0, db.selectLoginCustomerCount());
    }

    @Test
    public void savedCustomerIsReadBackAndTheSyncUpdatesOnlyKnownCustomers() throws Exception {
        db.insertCustomer(5001, "hana", "hash", "Kim Hana");
        // Customer 5002 is not held locally and, as the single result below shows, is not added;
        // the row for 5001 takes the new name and last login.
        db.insertOrUpdateSyncData("sbm_customer", new JSONArray()
                .put(new JSONObject().put("customer_no", 5001).put("customer_name", "Hana Kim").put("last_login_dt", "2026-01-02 03:04:05")
                        .put("is_studyguide", 0))
                .put(new JSONObject().put("customer_no", 5002).put("customer_name", "Lee Minsu")));

        ArrayList<DatabaseData.LoginCustomer> customers = db.selectLoginCustomer();
        assertEquals(1, customers.size());
        assertEquals("hana", customers.get(0).mUserId);
        assertEquals("Hana Kim", customers.get(0).mCustomerName);
        assertEquals("2026-01-02 03:04:05", customers.get(0).mLastLogin);
    }

    @Test
    public void syncRowsAreInsertedAndReplacedByTheirKey() throws Exception {
        // teststate is sent as the text null, and the SE2U02 row below shows it stored as empty.
        JSONObject plan = new JSONObject().put("mcode", 5001).put("studyplanymd", "2026-12-14").put("itemcode", 7002)
                .put("studyunitcode", "SE2U01").put("restudycnt", 0).put("teststate", "null");
        db.insertOrUpdateSyncData("tb_studyplan", new JSONArray().put(plan));
        // The copy with teststate S11 has the same key and replaces the first row; the copy with
        // unit SE2U02 has a new key and is inserted, giving two rows.
        db.insertOrUpdateSyncData("tb_studyplan", new JSONArray().put(new JSONObject(plan.toString()).put("teststate", "S11"))
                .put(new JSONObject(plan.toString()).put("studyunitcode", "SE2U02")));

        assertEquals("SE2U01|S11;SE2U02|;", Host.query("SELECT studyunitcode, teststate FROM tb_studyplan ORDER BY studyunitcode"));
    }

    @Test
    public void datesAreWrittenOnTheServersClock() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        // The server clock is set three hours ahead, so a date written on the device clock would
        // be off by about 10,800,000 ms, far above the 5000 ms allowed.
        String server = format.format(new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
        CommonUtil.syncServerTime(server, Host.app());
        db.insertStudyReivew(5001, 7002, "SE2U01", 0, 1);
        // Puts the offset back to the device clock so tests that follow are not shifted.
        CommonUtil.syncServerTime(format.format(new Date()), Host.app());

        String written = Host.query("SELECT last_update_dt FROM sbm_study_review").replace(";", "");
        long skew = Math.abs(format.parse(written).getTime() - format.parse(server).getTime());
        assertTrue("written " + written + ", server " + server, skew < 5000);
    }
}
