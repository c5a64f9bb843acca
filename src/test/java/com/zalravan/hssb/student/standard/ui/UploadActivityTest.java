/*
 * Sets up what an upload run starts from and checks where each recording ends up in three cases:
 * the default multipart upload, the blob store (ServiceCommon.IS_BLOB), and a server that is not
 * running. setUp creates the app's database and adds one row with study_order 1 to each of two
 * sentence tables, both not yet uploaded. It also creates the upload folder and the record folder
 * and writes the three recordings. Each test starts UploadActivity through upload(), which waits
 * for the screen to finish and returns its result code. The test then reads the same two rows
 * again through isUpload() and lists the folders.
 */
package com.zalravan.hssb.student.standard.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The recordings a unit leaves in the upload folder: a sentence's mp3 with the wav the recognizer
 * heard beside it, and a vanishing sentence's wav alone (sent zipped).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    /**
     * The name uses the same customer 5001, product 7002, unit SE2U01 and restudy count 0 as the
     * seeded rows. Its 20240503 part is the dated folder the recordings are moved into and the
     * blob path they are stored under.
     */
    private static final String SENTENCE = "20240503_5001_7002_SE2U01_0_SS_1";
    private static final String VANISHING = "20240503_5001_7002_SE2U01_0_VC_1";
    /**
     * These byte arrays are only compared byte for byte with what the server stored. The two wav
     * arrays differ in length, so one can never be taken for the other.
     */
    private static final byte[] MP3 = {(byte) 0xFF, (byte) 0xFB, 0x10, 0x44, 1, 2, 3};
    private static final byte[] SENTENCE_WAV = {'R', 'I', 'F', 'F', 0, 1, 2, 3};
    private static final byte[] VANISHING_WAV = {'R', 'I', 'F', 'F', 9, 8, 7, 6, 5};
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        server = Host.server();
        Host.device();
        // This creates the app's database file first, so the raw open at DB_PATH below finds the
        // tables.
        DatabaseUtil.getInstance(Host.app());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE)) {
            // is_upload 0 with an empty crud is the starting state. A successful run turns it into
            // "1 C" or "2 C", and a failed one leaves it as "0 ".
            db.execSQL("INSERT INTO sbm_study_sentence_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind,"
                    + " study_order, is_correct, is_upload, crud) VALUES (5001, 7002, 'SE2U01', 0, 1, 1, 4, 0, '')");
            db.execSQL("INSERT INTO sbm_study_pa_sentence_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind,"
                    + " study_order, is_correct, is_upload, crud) VALUES (5001, 7002, 'SE2U01', 0, 1, 1, 3, 0, '')");
        }
        File upload = new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH);
        upload.mkdirs();
        // The record folder has to exist before the run, because the recordings are moved into a
        // dated subfolder of it after they are sent.
        new File(ServiceCommon.EXAM_RECORD_PATH).mkdirs();  // as today's book makes it (StudyBookSelectActivity.makeStudyData)
        Files.write(new File(upload, SENTENCE + ".mp3").toPath(), MP3);
        Files.write(new File(upload, SENTENCE + ".wav").toPath(), SENTENCE_WAV);
        Files.write(new File(upload, VANISHING + ".wav").toPath(), VANISHING_WAV);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void recordingsGoAsMultipartTheWavZippedAndAreMarkedUploaded() throws IOException {
        assertEquals(200, upload());

        assertArrayEquals(MP3, server.file("upload/" + SENTENCE + ".mp3"));
        // The vanishing wav arrives as a zip whose single entry keeps the wav's own name and
        // bytes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.file("upload/" + VANISHING + ".zip")))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals(VANISHING + ".wav", entry.getName());
            assertArrayEquals(VANISHING_WAV, zip.readAllBytes());
        }
        // The wav that has an mp3 of the same name beside it gets no zip of its own. The mp3 alone
        // stands for that sentence.
        assertNull("the recognizer's wav beside the mp3 is not sent", server.file("upload/" + SENTENCE + ".zip"));
        assertEquals("1 C", isUpload("sbm_study_sentence_detail"));
        assertEquals("1 C", isUpload("sbm_study_pa_sentence_detail"));
        assertRecordingsMovedOutOfTheUploadFolder();
    }

    @Test
    public void recordingsGoToTheBlobStoreAndAreMarkedUploadedThere() throws IOException {
        // This switches the destination to the blob store. In that path the wav goes unzipped and
        // the rows are marked 2 instead of 1.
        ServiceCommon.IS_BLOB = true;
        assertEquals(200, upload());

        // The blob folder ends with the date taken from the file names.
        String folder = "blob/filecontainer/HSSB/srecord/sentense/20240503/";
        assertArrayEquals(MP3, server.file(folder + SENTENCE + ".mp3"));
        assertArrayEquals(VANISHING_WAV, server.file(folder + VANISHING + ".wav"));
        assertNull(server.file(folder + SENTENCE + ".wav"));
        assertEquals("2 C", isUpload("sbm_study_sentence_detail"));
        assertEquals("2 C", isUpload("sbm_study_pa_sentence_detail"));
        assertRecordingsMovedOutOfTheUploadFolder();
    }

    @Test
    public void failedUploadKeepsTheRecordingsForTheNextTry() {
        // The server is stopped so that every request fails. Setting it to null stops tearDown
        // from stopping it a second time.
        server.stop();
        server = null;
        assertEquals(500, upload());

        // After a failure the rows keep is_upload 0 and an empty crud, so the next attempt sends
        // them again.
        assertEquals("0 ", isUpload("sbm_study_sentence_detail"));
        assertEquals("0 ", isUpload("sbm_study_pa_sentence_detail"));
        assertTrue(new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH, SENTENCE + ".mp3").exists());
        assertTrue(new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH, VANISHING + ".wav").exists());
    }

    /** The upload screen as its callers start it, for a result; returns the result it hands back. */
    private static int upload() {
        // The screen is started the way its callers start it. The loop then waits up to 20 s for
        // it to finish before its result is read.
        Activity upload = Host.start(new Intent(Host.app(), UploadActivity.class));
        assertTrue(Host.runUntil(upload::isFinishing, 20000));
        return shadowOf(upload).getResultCode();
    }

    private static void assertRecordingsMovedOutOfTheUploadFolder() {
        // An empty upload folder shows that every recording left it. The loop then checks that
        // each one landed under the dated folder, including the recognizer's wav that was never
        // sent.
        assertEquals(0, new File(ServiceCommon.EXAM_RECORD_UPLOAD_PATH).list().length);
        for (String name : new String[] {SENTENCE + ".mp3", SENTENCE + ".wav", VANISHING + ".wav"}) {
            assertTrue(name, new File(ServiceCommon.EXAM_RECORD_PATH + "20240503/" + name).exists());
        }
    }

    /**
     * Each table holds only the one seeded row, so this returns "is_upload crud". An empty crud
     * leaves a trailing space, as in "0 ".
     */
    private static String isUpload(String table) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ServiceCommon.DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT is_upload, crud FROM " + table + " WHERE study_order = 1", null)) {
            row.moveToFirst();
            return row.getString(0) + " " + row.getString(1);
        }
    }
}
