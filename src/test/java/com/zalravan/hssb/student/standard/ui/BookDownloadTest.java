/*
 * Follows the login and the book download after it, checking the rows the sync writes to the
 * database and the files the download service puts at the paths ContentsUtil builds. Host.home
 * logs in and returns once home is reached; the second test instead opens BookDownloadActivity as
 * settings do and runs until today's audio appears. Host.Binding is installed as a shadow for
 * every test here. The package-visible helpers count and unitFile read the SQLite file directly
 * and build a unit's file paths.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The sync and download after a login (BookDownloadActivity, DownloadService, DatabaseSync) against the stand-in
 * server's sample catalogue: customer 5001 has SE2U01 planned yesterday, SE2U02 today and SE2U03 tomorrow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binding.class)
public class BookDownloadTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static int count(String sql) {
        // Opens the database file read-only, apart from DatabaseUtil; returns -1 when the query
        // yields no row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** A file of unit n of book 7/2 as ContentsUtil names it. */
    static File unitFile(int unit, String postfix) {
        // The format takes 7, 2 and the unit twice, then the suffix is appended.
        return new File(String.format(ContentsUtil.CONTENT_LOCAL_FILE_PREFIX, 7, 2, unit, 7, 2, unit) + postfix);
    }

    @Test
    public void loginSyncsThePlanAndPutsTheDaysUnitsWhereContentsUtilNamesThem() {
        assertNotNull("home not reached", Host.home(Host.CUSTOMER_ID, Host.CUSTOMER_PASSWORD));

        // One plan row per planned unit: yesterday, today and tomorrow give 3.
        assertEquals(3, count("SELECT COUNT(*) FROM tb_studyplan WHERE mcode = 5001"));
        assertEquals(3, count("SELECT COUNT(*) FROM wye_befly_study_unit WHERE product_no = 7002"));
        // The three units of product 7002 bring 9 word and 6 sentence questions.
        assertEquals(9, count("SELECT COUNT(*) FROM yfs_sm_word_question WHERE product_no = 7002"));
        assertEquals(6, count("SELECT COUNT(*) FROM yfs_sm_sentence_question WHERE product_no = 7002"));
        // The login's sync leaves exactly one sync_info row.
        assertEquals(1, count("SELECT COUNT(*) FROM sync_info"));

        // yesterday's and today's units are downloaded before home opens
        for (int unit = 1; unit <= 2; unit++) {
            assertTrue(new File(ContentsUtil.getTagFilePath(7, 2, unit)).length() > 0);
            assertTrue(unitFile(unit, ContentsUtil.AUDIO_LOCAL_POSTFIX).length() > 0);
            assertTrue(unitFile(unit, "_p_1.yda").length() > 0);
            assertTrue(unitFile(unit, ContentsUtil.POPUPSTUDY_POSTFIX).length() > 0);
        }
        // Unit 1's first video and one word file of each unit are checked by name; the word's
        // curly apostrophe is kept as it is.
        assertTrue(new File(ContentsUtil.getVideoFilePath(7, 2, 1, 1)).length() > 0);
        assertTrue(new File(ContentsUtil.getWordFilePath(7, 2, 2, "don\u2019t")).length() > 0);
        assertTrue(new File(ContentsUtil.getWordFilePath(7, 2, 1, "Really?")).length() > 0);
    }

    @Test
    public void theDownloadFromSettingsStartsTheServiceItBinds() {
        // a customer logged in before, the download service not running (the settings stop it)
        Preferences.setCustomerNo(Host.app(), 5001);
        Host.start(new Intent(Host.app(), BookDownloadActivity.class).putExtra("fromSetting", true));

        File todaysAudio = unitFile(2, ContentsUtil.AUDIO_LOCAL_POSTFIX);
        // Waits up to 40 seconds for today's audio, unit 2, running the app up to 500 ms at a
        // time.
        for (long end = System.currentTimeMillis() + 40000; !todaysAudio.exists() && System.currentTimeMillis() < end; ) {
            Host.runUntil(NewHomeActivity.class, 500, null);
        }
        // Runs the remaining downloads for up to 20 seconds before the check.
        Host.drainDownloads(20000);
        assertTrue("today's unit not downloaded", todaysAudio.exists());
    }
}
