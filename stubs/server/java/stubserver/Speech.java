/*
 * Stand-in for the speech services the recognizers call (com.zalravan.recognition): Whisper
 * (v1/audio/transcriptions), Azure speech-to-text REST (speech/recognition/...), Google full-duplex
 * (speech-api/full-duplex/v1/up|down) and Wit.ai (speech), each answering in its own format. It
 * recognises a recording by template matching against the sample content's own audio (the
 * sentence, vanishing and word recordings in data/speech, named as the content is): the log
 * spectra of both, 16 bands every 20 ms, are aligned by dynamic time warping, and the nearest
 * text is the answer when it is near enough; otherwise nothing is heard. The keys are not checked.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Speech {

    private static final double HOP = 0.02, MATCH = 0.4;
    private static final int BANDS = 16;
    private final Map<String, double[][]> references = new LinkedHashMap<>();
    private final Map<String, String> google = new HashMap<>();

    Speech(StubServer server) throws IOException {
        Map<String, Map<String, String>> units = new HashMap<>();
        for (Map<String, String> u : server.db.rows("wye_befly_study_unit")) {
            units.put(u.get("product_no") + "/" + u.get("study_unit_code"), u);
        }
        Path dir = server.data.resolve("speech");
        for (String[] kind : new String[][] {{"yfs_sm_sentence_question", "p", "sentence"}, {"yfs_sm_pa_sentence_question", "vc", "text_sentence"}}) {
            for (Map<String, String> q : server.db.rows(kind[0])) {
                Map<String, String> u = units.get(q.get("product_no") + "/" + q.get("study_unit_code"));
                String name = String.format("%s_%s_%s_%s_%s.wav", u.get("series_no"), u.get("item_no"), u.get("study_order"), kind[1], q.get("question_order"));
                reference(dir.resolve(name), q.get(kind[2]));
            }
        }
        for (Map<String, String> q : server.db.rows("yfs_sm_word_question")) {
            reference(dir.resolve("word").resolve(q.get("question").replace("?", "^").replace("\u2019", "`") + ".wav"), q.get("question"));
        }
    }

    private void reference(Path wav, String text) throws IOException {
        references.put(text.replace('`', '\'').replace('\u2019', '\''), features(Files.readAllBytes(wav), 16000, new double[1]));
    }

    /** Answers a speech call; false when the path is none of them. */
    boolean handle(HttpExchange ex, String path, byte[] body) throws IOException {
        String json = "application/json; charset=utf-8";
        if (path.equals("/v1/audio/transcriptions")) {                     // Whisper, verbose_json
            byte[] audio = null;
            for (Map.Entry<String, byte[]> part : StubServer.multipart(ex, body).entrySet()) {
                audio = part.getKey().startsWith("file:") ? part.getValue() : audio;
            }
            if (audio == null) {
                StubServer.send(ex, 400, json, StubServer.json(Map.of("error", Map.of("message", "file is missing", "type", "invalid_request_error"))));
                return true;
            }
            Heard heard = recognise(audio, 16000, null);
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("task", "transcribe");
            // The language and task are fixed, and the request's model, language and
            // response_format parts are not read. Every answer carries the verbose_json fields,
            // whereas the service's default json format gives the text alone.
            a.put("language", "english");
            a.put("duration", heard.seconds);
            a.put("text", heard.text);
            a.put("segments", heard.text.isEmpty() ? List.of()
                    : List.of(Map.of("id", 0, "start", 0.0, "end", heard.seconds, "text", heard.text)));
            StubServer.send(ex, 200, json, StubServer.json(a));
        } else if (path.equals("/speech/recognition/conversation/cognitiveservices/v1")) {  // Azure REST
            // Only ReferenceText is read from this header; its grading system, granularity and
            // other settings change nothing here.
            String assessment = ex.getRequestHeaders().getFirst("Pronunciation-Assessment"), reference = null;
            if (assessment != null) {
                Matcher m = Pattern.compile("\"ReferenceText\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(Base64.getDecoder().decode(assessment), StandardCharsets.UTF_8));
                reference = m.find() ? m.group(1) : null;
            }
            // The Content-Type samplerate is not read, so raw audio is taken as 16 kHz, whereas
            // the service decodes by the rate that header names.
            Heard heard = recognise(body, 16000, reference);
            Map<String, Object> a = new LinkedHashMap<>();
            // DisplayText and NBest both come back whatever format the query asks for, whereas the
            // service gives NBest only for its detailed format.
            a.put("RecognitionStatus", heard.text.isEmpty() ? "NoMatch" : "Success");
            a.put("Offset", 0);
            a.put("Duration", Math.round(heard.seconds * 1e7));
            if (!heard.text.isEmpty()) {
                a.put("DisplayText", heard.text);
                Map<String, Object> best = new LinkedHashMap<>();
                best.put("Confidence", heard.score);
                best.put("Lexical", heard.text.toLowerCase().replaceAll("[^a-z' ]", ""));
                best.put("Display", heard.text);
                if (reference != null) {  // the reference's own nearness, less when another text is nearer
                    long score = Math.round(100 * heard.referenceScore * Math.pow(heard.referenceScore / heard.ranking.get(0).getValue(), 2));
                    // One number fills all four scores and no Words list is sent, whereas the
                    // service rates accuracy, fluency and completeness separately and word by
                    // word.
                    best.put("AccuracyScore", score);
                    best.put("FluencyScore", score);
                    best.put("CompletenessScore", score);
                    best.put("PronScore", score);
                }
                a.put("NBest", List.of(best));
            }
            StubServer.send(ex, 200, json, StubServer.json(a));
        } else if (path.startsWith("/speech-api/full-duplex/v1/")) {       // Google full duplex: up posts, down answers
            String pair = StubServer.query(ex).getOrDefault("pair", "");
            if (path.endsWith("/up")) {
                Matcher rate = Pattern.compile("rate=(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
                Heard heard = recognise(body, rate.find() ? Integer.parseInt(rate.group(1)) : 16000, null);
                List<Object> alternatives = new ArrayList<>();
                double floor = heard.text.isEmpty() ? 2 : Math.max(MATCH, heard.ranking.get(0).getValue() - 0.1);  // close runners-up
                for (int i = 0; i < heard.ranking.size() && i < 3 && heard.ranking.get(i).getValue() >= floor; i++) {
                    Map<String, Object> alt = new LinkedHashMap<>();
                    alt.put("transcript", heard.ranking.get(i).getKey());
                    alt.put("confidence", Math.round(heard.ranking.get(i).getValue() * 1000) / 1000.0);
                    alternatives.add(alt);
                }
                String lines = "{\"result\":[]}\n" + (alternatives.isEmpty() ? ""
                        : StubServer.json(Map.of("result", List.of(Map.of("alternative", alternatives, "final", true)), "result_index", 0)) + "\n");
                synchronized (google) {
                    google.put(pair, lines);
                    google.notifyAll();
                }
                StubServer.send(ex, 200, json, "");
            } else {
                synchronized (google) {
                    long end = System.currentTimeMillis() + 20000;     // the down stream answers once its up stream is heard
                    while (!google.containsKey(pair) && System.currentTimeMillis() < end) {
                        try {
                            google.wait(Math.max(1, end - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    StubServer.send(ex, 200, json, google.getOrDefault(pair, "{\"result\":[]}\n"));
                }
            }
        } else if (path.equals("/speech")) {                                // Wit.ai: partial and final objects
            // The Content-Type is not read, so raw audio is taken as 16 kHz 16-bit mono, whereas
            // the service decodes by the encoding and rate that header names.
            Heard heard = recognise(body, 16000, null);
            Map<String, Object> last = new LinkedHashMap<>();
            last.put("text", heard.text);
            last.put("is_final", true);
            last.put("speech", Map.of("confidence", heard.score, "tokens", List.of()));
            last.put("entities", Map.of());
            last.put("intents", List.of());
            last.put("traits", Map.of());
            StubServer.send(ex, 200, json, StubServer.json(Map.of("text", heard.text, "is_final", false)) + "\r\n" + StubServer.json(last) + "\r\n");
        } else {
            return false;
        }
        return true;
    }

    static final class Heard {
        String text = "";
        double score, referenceScore, seconds;
        List<Map.Entry<String, Double>> ranking = new ArrayList<>();
    }

    /** The best matching reference (empty when none is near enough), and how near the given reference text is. */
    private Heard recognise(byte[] audio, int rate, String referenceText) {
        Heard heard = new Heard();
        double[] seconds = new double[1];
        double[][] f = features(audio, rate, seconds);
        heard.seconds = seconds[0];
        if (f == null) {
            return heard;
        }
        for (Map.Entry<String, double[][]> ref : references.entrySet()) {
            heard.ranking.add(Map.entry(ref.getKey(), Math.max(0, 1 - dtw(f, ref.getValue()) / 10)));
        }
        heard.ranking.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        Map.Entry<String, Double> best = heard.ranking.get(0);
        if (best.getValue() >= MATCH) {
            heard.text = best.getKey();
            heard.score = Math.round(best.getValue() * 1000) / 1000.0;
        }
        for (Map.Entry<String, Double> e : heard.ranking) {
            heard.referenceScore = words(e.getKey()).equals(words(String.valueOf(referenceText))) ? e.getValue() : heard.referenceScore;
        }
        return heard;
    }

    private static String words(String text) {
        return text.replace('\u2019', '\'').toLowerCase().replaceAll("[^\\p{L}\\p{N}' ]", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Log energies of 16 bands (200-3800 Hz) of 40 ms Hann windows every 20 ms, silence trimmed
     * (35 dB under the loudest frame), each band less its mean; null for silence. The audio is a
     * WAV file (PCM 8/16-bit, any rate and channels; a wrong data size is read to the end), or raw
     * 16-bit little-endian mono at the given rate. seconds[0] gets its length.
     */
    private static double[][] features(byte[] audio, int rate, double[] seconds) {
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1, bits = 16, start = 0, end = audio.length;
        if (audio.length > 12 && new String(audio, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            for (int pos = 12; pos + 8 <= audio.length; ) {
                String id = new String(audio, pos, 4, StandardCharsets.ISO_8859_1);
                int size = b.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    channels = b.getShort(pos + 10);
                    rate = b.getInt(pos + 12);
                    bits = b.getShort(pos + 22);
                } else if (id.equals("data")) {
                    start = pos + 8;
                    end = size <= 0 || start + size > audio.length ? audio.length : start + size;
                    break;
                }
                pos += 8 + Math.max(size, 0) + (size & 1);
            }
        }
        int bytes = bits / 8, frames = (end - start) / (bytes * channels);
        double[] x = new double[frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                int at = start + (i * channels + c) * bytes;
                x[i] += (bytes == 1 ? (audio[at] & 0xff) - 128 : b.getShort(at) / 256.0) / 128.0 / channels;
            }
        }
        seconds[0] = frames / (double) rate;
        int hop = (int) (rate * HOP), win = 2 * hop, n = frames / hop - 1;
        if (n < 3) {
            return null;
        }
        double[][] cos = new double[BANDS][win], sin = new double[BANDS][win];
        for (int k = 0; k < BANDS; k++) {
            double freq = 200 * Math.pow(3800 / 200.0, k / (BANDS - 1.0));
            for (int t = 0; t < win; t++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * t / (win - 1));
                cos[k][t] = w * Math.cos(2 * Math.PI * freq * t / rate);
                sin[k][t] = w * Math.sin(2 * Math.PI * freq * t / rate);
            }
        }
        double[][] spec = new double[n][BANDS];
        double[] energy = new double[n];
        double loudest = -1e9;
        for (int i = 0; i < n; i++) {
            double e = 0;
            for (int t = 0; t < win; t++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * t / (win - 1)), s = x[i * hop + t] * w;
                e += s * s;
            }
            energy[i] = 10 * Math.log10(e / win + 1e-12);
            loudest = Math.max(loudest, energy[i]);
            for (int k = 0; k < BANDS; k++) {
                double re = 0, im = 0;
                for (int t = 0; t < win; t++) {
                    re += x[i * hop + t] * cos[k][t];
                    im += x[i * hop + t] * sin[k][t];
                }
                spec[i][k] = Math.log(re * re + im * im + 1e-9);
            }
        }
        if (loudest < -55) {
            return null;
        }
        int first = 0, last = n - 1;
        while (energy[first] <= loudest - 35) {
            first++;
        }
        while (energy[last] <= loudest - 35) {
            last--;
        }
        double[][] f = Arrays.copyOfRange(spec, first, last + 1);
        for (int k = 0; k < BANDS; k++) {
            double mean = 0;
            for (double[] frame : f) {
                mean += frame[k] / f.length;
            }
            for (double[] frame : f) {
                frame[k] -= mean;
            }
        }
        return f;
    }

    /** The dynamic time warping distance per step of two feature sequences; endless past a 2:1 tempo. */
    private static double dtw(double[][] a, double[][] b) {
        int n = a.length, m = b.length;
        if (Math.max(n, m) > 2 * Math.min(n, m)) {
            return Double.MAX_VALUE;
        }
        double[] prev = new double[m + 1], cur = new double[m + 1];
        Arrays.fill(prev, Double.MAX_VALUE);
        prev[0] = 0;
        for (int i = 1; i <= n; i++) {
            cur[0] = Double.MAX_VALUE;
            for (int j = 1; j <= m; j++) {
                double d = 0;
                for (int k = 0; k < BANDS; k++) {
                    d += (a[i - 1][k] - b[j - 1][k]) * (a[i - 1][k] - b[j - 1][k]);
                }
                cur[j] = Math.sqrt(d) + Math.min(prev[j - 1], Math.min(prev[j], cur[j - 1]));
            }
            double[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[m] / (n + m);
    }
}
