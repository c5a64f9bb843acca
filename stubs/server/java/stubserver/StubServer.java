/*
 * Stand-in for the servers the app calls, which can't be had here: the study gateway
 * (study/gateway.do, see Gateway), the trial server (experience/), the device-info and error
 * server (pm/), the recording upload (upload/record.do) and the Azure Blob store it can use instead
 * (blob/hssbrecord), the notices (HTTPS), the content CDN (smartbefly/contents, images, Anitalk,
 * the APKs, the trial database), the connectivity probe (generate_204) and the speech services
 * (see Speech). One small JDK-only server on this machine: HTTP on localhost:18090, HTTPS on
 * localhost:18443 (ServiceCommon.SERVER_URL and SECURE_SERVER_URL). Its data (customers, coupons,
 * the sample catalogue and content, the speech references, the HTTPS key) is in stubs/server/data;
 * state lives in memory, and in a state folder when one is given.
 *   mvn -q test-compile && java -cp target/test-classes stubserver.StubServer [state-folder]
 * Tests: StubServer server = StubServer.start(); ... server.stop();
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** Settings of data/server.properties (ports, app version, notices); tests may change them. */
    public final Properties settings = new Properties();
    final Path data;
    final Db db;
    private final Gateway gateway;
    private final Speech speech;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Paths.get(args[0]) : null);
        System.out.println("stand-in server: " + server.baseUrl() + " and https://localhost:"
                + server.settings.getProperty("https.port") + "/ (data " + server.data.toAbsolutePath() + ")");
    }

    /** Starts from the data files alone. */
    public static StubServer start() {
        return start(null);
    }

    /** Starts from the state kept in stateDir (from the data files when it holds none) and keeps it there. */
    public static StubServer start(Path stateDir) {
        try {
            StubServer server = new StubServer(Paths.get(System.getProperty("stubserver.data", "stubs/server/data")), stateDir);
            server.listen();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    /** The stored rows of a table: the catalogue's, the uploaded ones and the logs (e.g. "study_status"). */
    public List<Map<String, String>> rows(String table) {
        synchronized (db) {
            return new ArrayList<>(db.rows(table));
        }
    }

    /** A file kept by the server: "upload/{name}" (upload/record.do) or "blob/{container}/{blob}". */
    public byte[] file(String name) {
        synchronized (db) {
            return db.files.get(name);
        }
    }

    StubServer(Path data, Path stateDir) throws IOException {
        this.data = data;
        try (Reader in = Files.newBufferedReader(data.resolve("server.properties"))) {
            settings.load(in);
        }
        db = new Db(data, stateDir);
        gateway = new Gateway(this);
        speech = new Speech(this);
    }

    String baseUrl() {
        return "http://localhost:" + settings.getProperty("http.port") + "/";
    }

    private void listen() throws Exception {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("http.port"))), 50);
        https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("https.port"))), 50);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = settings.getProperty("keystore.password").toCharArray();
        try (InputStream in = Files.newInputStream(data.resolve(settings.getProperty("keystore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/study/gateway.do")) {
                send(ex, 200, "application/json; charset=utf-8", gateway.answer(query(ex)));
            } else if (path.startsWith("/experience/") && path.endsWith("_experience.do")) {
                send(ex, 200, "application/json; charset=utf-8", experience(path, form(ex, body, path)));
            } else if (path.equals("/pm/sendCommonCurrentDevInfo")) {
                Map<String, String> row = new LinkedHashMap<>();
                multipart(ex, body).forEach((name, part) -> row.put(name, new String(part, StandardCharsets.UTF_8)));
                log("device_info", row);
                send(ex, 200, "application/json; charset=utf-8", json(Map.of("result", Map.of("code", 200, "message", "OK"))));
            } else if (path.equals("/pm/sendCommonError")) {
                log("error_log", new LinkedHashMap<>(query(ex)));
                send(ex, 200, "application/json; charset=utf-8", json(Map.of("result", Map.of("code", 200, "message", "OK"))));
            } else if (path.equals("/upload/record.do")) {
                upload(ex, body);
            } else if (path.startsWith("/blob/hssbrecord/")) {
                blob(ex, path.substring("/blob/hssbrecord/".length()), body);
            } else if (path.equals("/generate_204")) {
                ex.getResponseHeaders().set("Content-Length", "0");  // the probe wants 204 with a length of 0
                ex.sendResponseHeaders(204, -1);
            } else if (!speech.handle(ex, path, body)) {
                file(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Content, pages, APKs, notices and the trial database, from data/www; mp4 can be streamed by ranges. */
    private void file(HttpExchange ex, String path) throws IOException {
        Path www = data.resolve("www").normalize();
        Path file = www.resolve(path.substring(1)).normalize();
        Matcher notice = Pattern.compile("/notice/(\\w+)\\.html").matcher(path);
        boolean noticeOff = notice.matches() && !"true".equals(settings.getProperty("notice." + notice.group(1)));
        if (!file.startsWith(www) || !Files.isRegularFile(file) || noticeOff) {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Only one range of the form bytes=N- or bytes=N-M is matched. A suffix range such as
        // bytes=-500, or a list of ranges, gets the whole file with 200, which HTTP allows a
        // server to send in place of the range.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        int code = 200, from = 0, to = bytes.length - 1;
        if (range.matches()) {
            from = Integer.parseInt(range.group(1));
            to = range.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(range.group(2)));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        send(ex, code, type, Arrays.copyOfRange(bytes, from, Math.max(from, to + 1)));
    }

    // ------------------------------------------------------------------ trial

    /** check_experience.do, start_experience.do, end_experience.do against the coupons and their validity. */
    private String experience(String path, Map<String, String> form) {
        String coupon = form.getOrDefault("exp_coupon_no", "").trim(), error = "";
        synchronized (db) {
            Map<String, String> row = db.find("coupon", "exp_coupon_no", coupon);
            LocalDate today = LocalDate.now();
            if (row == null) {
                error = "unknown coupon";
            } else if (today.isBefore(LocalDate.parse(row.get("valid_from")))) {
                error = "coupon not valid yet";
            } else if (today.isAfter(LocalDate.parse(row.get("valid_to")))) {
                error = "coupon expired";
            }
            if (!path.endsWith("check_experience.do")) {
                Map<String, String> log = new LinkedHashMap<>(form);
                log.put("event", path.substring(path.lastIndexOf('/') + 1, path.indexOf("_experience.do")));
                log.put("result", error.isEmpty() ? "OK" : error);
                log("experience_log", log);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", error.isEmpty() ? "OK" : "NG");
        answer.put("error", error);
        return json(answer);
    }

    // ------------------------------------------------------------------ uploads

    /** upload/record.do: the multipart file parts (recordings, zipped wav) are kept as "upload/{name}". */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        int count = 0;
        for (Map.Entry<String, byte[]> part : multipart(ex, body).entrySet()) {
            if (part.getKey().startsWith("file:")) {
                keep("upload/" + part.getKey().substring(5), part.getValue());
                count++;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", count > 0 ? "OK" : "NG");
        answer.put("files", count);
        send(ex, count > 0 ? 200 : 400, "application/json; charset=utf-8", json(answer));
    }

    /** The Blob REST calls of UploadActivity's storage SDK: container create/properties/ACL, blob put (whole or blocks), get. */
    private void blob(HttpExchange ex, String path, byte[] body) throws IOException {
        Map<String, String> q = query(ex);
        String method = ex.getRequestMethod(), container = path.split("/")[0];
        String blob = path.contains("/") ? path.substring(path.indexOf('/') + 1) : "";
        Headers h = ex.getResponseHeaders();
        h.set("x-ms-request-id", UUID.randomUUID().toString());
        h.set("x-ms-version", Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("x-ms-version"), "2019-02-02"));
        // A fresh ETag and a Last-Modified of the present moment go out on every answer, reads
        // included, whereas Azure keeps both fixed until the blob or container changes.
        h.set("ETag", "\"0x" + Long.toHexString(System.nanoTime()).toUpperCase() + "\"");
        h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(LocalDateTime.now().atOffset(ZoneOffset.UTC)));
        synchronized (db) {
            boolean exists = db.containers.contains(container);
            if ("container".equals(q.get("restype"))) {
                if (method.equals("PUT") && q.get("comp") == null) {
                    if (exists) {
                        blobError(ex, 409, "ContainerAlreadyExists");
                    } else {
                        db.containers.add(container);
                        db.save();
                        ex.sendResponseHeaders(201, -1);
                    }
                } else if (!exists) {
                    blobError(ex, 404, "ContainerNotFound");
                } else {
                    ex.sendResponseHeaders(200, -1);  // properties (HEAD/GET) and ACL (PUT comp=acl): the permissions are not checked
                }
                return;
            }
            String name = "blob/" + container + "/" + blob;
            if (!exists) {
                blobError(ex, 404, "ContainerNotFound");
            } else if (method.equals("GET") || method.equals("HEAD")) {
                // Range and x-ms-range are not read, so Get Blob always returns the whole blob
                // with 200, unlike Azure, which returns only the requested bytes with 206.
                byte[] bytes = db.files.get(name);
                if (bytes == null) {
                    blobError(ex, 404, "BlobNotFound");
                } else {
                    h.set("x-ms-blob-type", "BlockBlob");
                    send(ex, 200, "application/octet-stream", method.equals("HEAD") ? null : bytes);
                }
            } else if ("block".equals(q.get("comp"))) {
                db.blocks.put(name + "#" + q.get("blockid"), body);
                ex.sendResponseHeaders(201, -1);
            } else {
                // Blocks are joined in the order the list names them. An id with no stored block
                // adds nothing, whereas Azure rejects such a list with InvalidBlockList.
                if ("blocklist".equals(q.get("comp"))) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    Matcher id = Pattern.compile("<(?:Latest|Committed|Uncommitted)>([^<]*)<").matcher(new String(body, StandardCharsets.UTF_8));
                    while (id.find()) {
                        all.write(db.blocks.getOrDefault(name + "#" + id.group(1), new byte[0]));
                    }
                    body = all.toByteArray();
                }
                try {
                    h.set("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // Any method that reaches here, DELETE included, stores the body as the blob, and
                // no x-ms-blob-type header is required. Azure removes the blob on DELETE and
                // refuses a Put Blob without that header.
                keep(name, body);
                ex.sendResponseHeaders(201, -1);
            }
        }
    }

    private void blobError(HttpExchange ex, int code, String error) throws IOException {
        ex.getResponseHeaders().set("x-ms-error-code", error);
        send(ex, code, "application/xml", ex.getRequestMethod().equals("HEAD") ? null
                : "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + error + "</Code><Message>" + error + "</Message></Error>");
    }

    private void keep(String name, byte[] bytes) throws IOException {
        synchronized (db) {
            db.files.put(name, bytes);
            db.saveFile(name, bytes);
        }
    }

    void log(String table, Map<String, String> row) {
        synchronized (db) {
            row.put("logged_dt", now());
            db.rows(table).add(row);
            db.save();
        }
    }

    // ------------------------------------------------------------------ helpers

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    }

    static Map<String, String> decode(String raw, Charset charset) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return map;
    }

    /** A url-encoded form; the start and end calls of the trial send theirs in EUC-KR, with no charset named. */
    private static Map<String, String> form(HttpExchange ex, byte[] body, String path) {
        Matcher named = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        Charset charset = named.find() ? Charset.forName(named.group(1))
                : path.endsWith("check_experience.do") ? StandardCharsets.UTF_8 : Charset.forName("EUC-KR");
        return decode(new String(body, StandardCharsets.ISO_8859_1), charset);
    }

    /** The parts of a multipart/form-data body: fields by name, files as "file:{file name}". */
    static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1), boundary = "--" + b.group(1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split), content = part.substring(split + 4);
            content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(file.find() ? "file:" + file.group(1) : name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body == null ? null : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (bytes == null || ex.getRequestMethod().equals("HEAD")) {
            if (bytes != null) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            }
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    /** JSON of maps, lists, numbers and strings; every character past ASCII is written as \\uXXXX. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        json(sb, value);
        return sb.toString();
    }

    private static void json(StringBuilder sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                json(sb, e.getKey().toString());
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (value instanceof Collection) {
            String sep = "[";
            for (Object item : (Collection<?>) value) {
                sb.append(sep);
                json(sb, item);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    // ------------------------------------------------------------------ data

    /**
     * The tables: read from the data files (sections "@table", a header whose "*" marks the key,
     * tab-separated rows), changed by the calls, and kept in the state folder if there is one.
     */
    static final class Db {
        final Map<String, List<String>> columns = new HashMap<>();
        final Map<String, List<String>> keys = new HashMap<>();
        HashMap<String, List<Map<String, String>>> tables = new HashMap<>();
        HashMap<String, byte[]> files = new HashMap<>();
        HashSet<String> containers = new HashSet<>();
        final Map<String, byte[]> blocks = new HashMap<>();
        private final Path state;

        @SuppressWarnings("unchecked")
        Db(Path data, Path state) throws IOException {
            this.state = state;
            for (String name : new String[] {"customers.tsv", "coupons.tsv", "catalogue.tsv"}) {
                String table = null;
                for (String line : Files.readAllLines(data.resolve(name))) {
                    if (line.startsWith("#") || line.isEmpty()) {
                        continue;
                    }
                    if (line.startsWith("@")) {
                        table = line.substring(1);
                        tables.put(table, new ArrayList<>());
                    } else if (!columns.containsKey(table)) {
                        List<String> cols = new ArrayList<>(), key = new ArrayList<>();
                        for (String c : line.split("\t")) {
                            cols.add(c.replace("*", ""));
                            if (c.endsWith("*")) {
                                key.add(c.replace("*", ""));
                            }
                        }
                        columns.put(table, cols);
                        keys.put(table, key);
                    } else {
                        Map<String, String> row = new LinkedHashMap<>();
                        String[] cells = line.split("\t", -1);
                        for (int i = 0; i < cells.length; i++) {
                            row.put(columns.get(table).get(i), cells[i]);
                        }
                        tables.get(table).add(row);
                    }
                }
            }
            if (state != null && Files.exists(state.resolve("state.bin"))) {
                try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(state.resolve("state.bin")))) {
                    tables = (HashMap<String, List<Map<String, String>>>) in.readObject();
                    files = (HashMap<String, byte[]>) in.readObject();
                    containers = (HashSet<String>) in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }

        List<Map<String, String>> rows(String table) {
            return tables.computeIfAbsent(table, t -> new ArrayList<>());
        }

        Map<String, String> find(String table, String column, String value) {
            for (Map<String, String> row : rows(table)) {
                if (value.equals(row.get(column))) {
                    return row;
                }
            }
            return null;
        }

        /** Puts the row in place of the one with the same key, or adds it. */
        Map<String, String> upsert(String table, Map<String, String> row) {
            List<Map<String, String>> rows = rows(table);
            for (int i = 0; i < rows.size(); i++) {
                boolean same = true;
                for (String k : keys.get(table)) {
                    same &= Objects.equals(rows.get(i).get(k), row.get(k));
                }
                if (same) {
                    return rows.set(i, row);
                }
            }
            rows.add(row);
            return null;
        }

        void save() {
            if (state == null) {
                return;
            }
            try {
                Files.createDirectories(state);
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(state.resolve("state.bin")))) {
                    out.writeObject(tables);
                    out.writeObject(files);
                    out.writeObject(containers);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void saveFile(String name, byte[] bytes) throws IOException {
            save();
            if (state != null) {
                Path file = state.resolve("files").resolve(name).normalize();
                if (file.startsWith(state.resolve("files"))) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, bytes);
                }
            }
        }
    }
}
