package com.zalravan.hssb.student.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalravan.hssb.student.standard.Host;
import com.zalravan.recognition.data.SentenceObj;
import com.zalravan.recognition.util.NumberUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * A single word is recognised by the hybrid recognizer's Azure side, which assesses the
 * pronunciation of the expected word; a word it does not accept is heard again by Whisper.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognizerWrapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SentenceObj recognise(String word, String spoken) throws Exception {
        File recording = new File(folder.getRoot(), "20240503_5001_7002_SE2U01_0_WS_1.wav");
        // Both calls in the test write to the same fixed file name, so REPLACE_EXISTING lets the
        // second recording overwrite the first.
        Files.copy(new File("stubs/server/data/speech/word/" + spoken + ".wav").toPath(), recording.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        AtomicReference<SentenceObj> result = new AtomicReference<SentenceObj>();
        VoiceRecognizerWrapper recognizer = new VoiceRecognizerWrapper(Host.app());
        // The listener only stores the result; the loop below is what waits for it.
        recognizer.setListener(result::set);
        recognizer.execute(recording.getName(), folder.getRoot().getPath() + "/", "16000", word, word, "5001", 800, 0);
        // Polls for at most 20 000 ms of wall time, handing 100 to Host.run on each pass; a
        // listener that never fires ends in the "no result" failure rather than a hang.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Host.run(100);
        }
        assertNotNull("no result", result.get());
        return result.get();
    }

    @Test
    public void aWordIsAssessedByAzureAndOneItRejectsIsHeardByWhisper() throws Exception {
        SentenceObj apple = recognise("apple", "apple");
        assertEquals("apple", apple.getRec_sentence());
        assertEquals(6, NumberUtil.Half6(apple.getTotal_score()));

        // The expected word stays "apple" while the recording says "orange": the transcript keeps
        // a trailing full stop and the level drops to 0.
        SentenceObj orange = recognise("apple", "orange");
        assertEquals("orange.", orange.getRec_sentence());
        assertEquals(0, NumberUtil.Half6(orange.getTotal_score()));
    }
}
