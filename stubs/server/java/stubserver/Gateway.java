/*
 * Stand-in for the study gateway (study/gateway.do) of the stand-in server, StubServer. The app
 * sends every call as a POST of "?p_nm=&in1=..&inN=..&out1=<cursor|int|string>&.." with a blank
 * procedure name (network/HttpJSONRequest), so the calls are told apart by their in-parameters
 * (count, literal first values) and out-types; the answer is {"out1": .., "out2": ..}, a cursor
 * being an array of rows under the app's column names (db/DatabaseUtil createTable).
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class Gateway {

    /** The tables the download sync answers, out1 .. out14, in the app's order (db/DatabaseSync). */
    private static final String[] SYNC = {"sbm_customer", "sbm_customer_config", "tb_studyplan", "wye_befly_study_unit",
            "yfs_sm_word_question", "yfs_sm_sentence_question", "yfs_sm_pa_sentence_question", "sbm_study_day_config",
            "sbm_study_result", "sbm_study_word_detail", "sbm_study_sentence_detail", "sbm_study_pa_sentence_detail",
            "sbm_study_exam_detail", "sbm_page"};
    /** Uploaded rows answering int, string, int: one row of the table per call (db/DatabaseSync.makeUploadParams). */
    private static final String[] UPLOADS = {"sbm_study_book_warning", "sbm_study_record_detail", "sbm_study_word_detail",
            "sbm_study_sentence_detail", "sbm_study_pa_sentence_detail", "sbm_study_exam_detail", "sbm_study_result"};
    private static final Pattern INT = Pattern.compile("-?(0|[1-9]\\d{0,17})");
    private static final Pattern DAY = Pattern.compile("D([+-]\\d+)");
    private static final Pattern DATE = Pattern.compile("(19|20)\\d\\d-?[01]\\d-?[0-3]\\d.*");

    private final StubServer server;
    private final StubServer.Db db;

    Gateway(StubServer server) {
        this.server = server;
        this.db = server.db;
    }

    String answer(Map<String, String> query) {
        List<String> in = new ArrayList<>(), out = new ArrayList<>();
        for (int i = 1; query.containsKey("in" + i); i++) {
            in.add(query.get("in" + i));
        }
        for (int i = 1; query.containsKey("out" + i); i++) {
            out.add(query.get("out" + i));
        }
        String types = String.join(",", out), first = in.isEmpty() ? "" : in.get(0);
        int n = in.size();
        synchronized (db) {
            Object[] result;
            if (n == 0 && types.equals("string")) {                                    // requestServerTimeSync
                result = new Object[] {StubServer.now()};
            } else if (types.equals("cursor,int") && first.equals("UNI_SB_STD")) {      // requestAppVersion
                result = appVersion();
            } else if (types.equals("cursor,int") && n == 5 && first.equals("U")) {    // requestLogin
                result = login("U", in);
            } else if (types.equals("cursor,int") && n == 4 && first.equals("A")) {    // requestContentsLogin
                result = login("A", in);
            } else if (types.equals("cursor,int") && n == 3 && in.get(1).equals("W")) { // requestAppList
                result = new Object[] {appList(), 0};
            } else if (types.equals("string,int") && first.equals("U")) {              // requestRegi
                result = register(in);
            } else if (types.equals("int") && n == 2 && in.get(1).equals("SBS")) {     // requestDeRegi
                result = deregister(in.get(0));
            } else if (types.equals("int") && n == 4) {                                // requestNetworkUsed / requestStudyResultBookChk
                store(DATE.matcher(in.get(1)).matches() ? "sbm_network_used" : "book_check", in);
                result = new Object[] {0};
            } else if (out.size() == 16 && n == 12) {                                  // requestDownloadSyncAll
                result = downloadSync(in);
            } else if (types.equals("int,int") && n == 5) {                            // requestStudyReview
                store("sbm_study_review", in);
                result = new Object[] {0, 0};
            } else if (types.equals("int,int") && n == 6 && in.get(1).equals("M")) {   // requestAppSystemLog
                store("system_log", in);
                result = new Object[] {0, 0};
            } else if (types.equals("int,int") && n == 9) {                            // requestStudyStatus
                result = new Object[] {0, status(in)};
            } else if (types.equals("int,int") && first.equals("SB2_S")) {             // requestUpgradeHistory
                store("upgrade_history", in);
                result = new Object[] {0, 0};
            } else if (types.equals("int,string,int")) {                               // the uploads of study results and details
                result = upload(in);
            } else {
                result = null;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            if (result == null) {
                answer.put("error", "no such call: " + n + " in-parameters, out-types " + types);
            } else {
                for (int i = 0; i < result.length; i++) {
                    answer.put("out" + (i + 1), result[i]);
                }
            }
            db.save();
            return StubServer.json(answer);
        }
    }

    private Object[] appVersion() {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("app_version", server.settings.getProperty("app_version"));
        row.put("app_url", server.baseUrl() + server.settings.getProperty("app_url"));
        row.put("server_date", StubServer.now());
        return new Object[] {List.of(row), 0};
    }

    private List<Object> appList() {
        List<Object> apps = new ArrayList<>();
        for (Map<String, String> app : db.rows("app_list")) {
            Map<String, String> row = new LinkedHashMap<>(app);
            row.put("app_url", server.baseUrl() + app.get("app_url"));
            apps.add(row);
        }
        return apps;
    }

    /**
     * 1 ok; -1 no such id; 0 wrong password (out1 names the customer, whose saved login the app
     * forgets); -6 no device bound yet; -5 bound to a device of another model. Whether the bound
     * device is this one the app tells itself from udid (ui/LoginActivity). A login but -5 is kept
     * as the customer's last_login_dt, which the download sync sends back.
     */
    private Object[] login(String kind, List<String> in) {
        Map<String, String> c = null;
        for (Map<String, String> row : db.rows("sbm_customer")) {
            c = kind.equals(row.get("kind")) && in.get(1).equals(row.get("user_id")) ? row : c;
        }
        if (c == null) {
            return new Object[] {List.of(), -1};
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("customer_no", cell(c.get("customer_no")));
        if (!c.get("user_password").equalsIgnoreCase(in.get(2))) {
            return new Object[] {List.of(row), 0};
        }
        row.put("customer_name", c.get("customer_name"));
        row.put("udid", c.get("udid"));
        row.put("device_type", c.get("device_model"));
        String model = c.get("device_model");
        int code = c.get("udid").isEmpty() ? -6
                : kind.equals("U") && !model.isEmpty() && !model.equalsIgnoreCase(in.get(4).trim()) ? -5 : 1;
        if (code != -5) {
            c.put("last_login_dt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
        }
        return new Object[] {List.of(row), code};
    }

    /** requestRegi: U, customer_no, udid, gcm id, OS release, model, phone, no-phone flag. */
    private Object[] register(List<String> in) {
        Map<String, String> c = db.find("sbm_customer", "customer_no", in.get(1));
        if (c == null) {
            return new Object[] {"unknown customer " + in.get(1), -1};
        }
        if (!c.get("udid").isEmpty() && !c.get("udid").equals(in.get(2))) {
            return new Object[] {"customer " + in.get(1) + " is registered to another device", -5};
        }
        c.put("udid", in.get(2));
        c.put("gcm_id", in.get(3));
        c.put("os_version", in.get(4));
        c.put("device_model", in.get(5));
        return new Object[] {"registered", 0};
    }

    private Object[] deregister(String customerNo) {
        Map<String, String> c = db.find("sbm_customer", "customer_no", customerNo);
        if (c == null) {
            return new Object[] {-1};
        }
        c.put("udid", "");
        c.put("device_model", "");
        return new Object[] {0};
    }

    /**
     * in: customer_no, the day 30 days ago (twice), then the last update the app holds of word and
     * sentence questions, study results, word/sentence/vanishing/exam details and pages, and
     * "2000-01-01" (last study page). Only rows newer than those come back.
     */
    private Object[] downloadSync(List<String> in) {
        String customer = in.get(0);
        Object[] out = new Object[16];
        Arrays.fill(out, List.of());
        if (db.find("sbm_customer", "customer_no", customer) == null) {
            out[15] = -1;
            return out;
        }
        Set<String> products = new HashSet<>(), books = new HashSet<>();
        for (Map<String, String> plan : db.rows("tb_studyplan")) {
            if (customer.equals(plan.get("mcode"))) {
                products.add(plan.get("itemcode"));
            }
        }
        for (Map<String, String> unit : db.rows("wye_befly_study_unit")) {
            if (products.contains(unit.get("product_no"))) {
                books.add(unit.get("series_no") + "/" + unit.get("real_book_no"));
            }
        }
        Predicate<Map<String, String>> mine = r -> customer.equals(r.get("customer_no"));
        Predicate<Map<String, String>> product = r -> products.contains(r.get("product_no"));
        Predicate<Map<String, String>>[] filters = filters(
                mine, mine,
                r -> customer.equals(r.get("mcode")) && day(r.get("studyplanymd")).compareTo(in.get(1)) >= 0,
                product,
                product.and(newer(in.get(3))), product.and(newer(in.get(4))), product, mine,
                mine.and(newer(in.get(5))), mine.and(newer(in.get(6))), mine.and(newer(in.get(7))),
                mine.and(newer(in.get(8))), mine.and(newer(in.get(9))),
                r -> books.contains(r.get("series_no") + "/" + r.get("real_book_no")) && newer(in.get(10)).test(r));
        for (int i = 0; i < SYNC.length; i++) {
            List<Object> rows = new ArrayList<>();
            for (Map<String, String> row : db.rows(SYNC[i])) {
                if (filters[i].test(row)) {
                    Map<String, Object> cells = new LinkedHashMap<>();
                    row.forEach((k, v) -> cells.put(k, cell(v)));
                    if (i == 0) {
                        cells.remove("kind");  // the server's own column of a customer
                    }
                    rows.add(cells);
                }
            }
            out[i] = rows;
        }
        out[15] = 0;
        return out;
    }

    @SafeVarargs
    private static Predicate<Map<String, String>>[] filters(Predicate<Map<String, String>>... filters) {
        return filters;
    }

    private static Predicate<Map<String, String>> newer(String since) {
        return r -> r.getOrDefault("last_update_dt", "").compareTo(since) > 0;
    }

    /**
     * An uploaded row (the table told by the count of in-parameters, the vanishing and exam details
     * by the 8th, a text or the exam's is_correct) is stored in place of the one with its key. out1
     * the study result number, out2 the row's last_update_dt (the app keeps it as the row's), out3 0;
     * a study result sent from a device the customer is not bound to answers out3 -6.
     */
    private Object[] upload(List<String> in) {
        String table = null;
        for (String t : UPLOADS) {
            int cols = uploadColumns(t).size();
            boolean fits = t.equals("sbm_study_result") ? in.size() == cols + 1 || in.size() == cols + 3 : in.size() == cols;
            if (fits && (table == null || INT.matcher(in.get(7)).matches())) {
                table = t;
            }
        }
        if (table == null) {
            return null;
        }
        Map<String, String> c = db.find("sbm_customer", "customer_no", in.get(0));
        if (c == null) {
            return new Object[] {0, "", -1};
        }
        if (table.equals("sbm_study_result") && !c.get("udid").equals(in.get(in.size() - 1))) {
            return new Object[] {0, "", -6};
        }
        Map<String, String> row = store(table, in);
        return new Object[] {cell(row.getOrDefault("study_result_no", "0")), row.getOrDefault("last_update_dt", StubServer.now()), 0};
    }

    /** requestStudyStatus: logged, and the status set on the study result the server holds. */
    private int status(List<String> in) {
        store("study_status", in);
        for (Map<String, String> r : db.rows("sbm_study_result")) {
            if (r.get("customer_no").equals(in.get(0)) && r.get("product_no").equals(in.get(1))
                    && r.get("study_unit_code").equals(in.get(2)) && r.get("re_study_cnt").equals(in.get(3))) {
                r.put("study_status", in.get(4));
                r.put("record_file_ymd", in.get(7));
                r.put("last_update_dt", StubServer.now());
            }
        }
        return 0;
    }

    /** The columns the app sends of a table: all but the server's own (DatabaseSync mResultExcludeColumn). */
    private List<String> uploadColumns(String table) {
        List<String> cols = new ArrayList<>(db.columns.get(table));
        cols.removeAll(List.of("study_result_no", "last_update_dt", "crud"));
        if (!table.equals("sbm_study_book_warning")) {
            cols.remove("book_check_dt");
        }
        return cols;
    }

    /** Stores the in-parameters as a row of the table, with the server's time and study result number. */
    private Map<String, String> store(String table, List<String> in) {
        List<String> sent = uploadColumns(table);
        Map<String, String> row = new LinkedHashMap<>();
        for (String col : db.columns.get(table)) {
            int i = sent.indexOf(col);
            if (i >= 0 && i < in.size()) {
                row.put(col, in.get(i));
            } else if (col.equals("last_update_dt")) {
                row.put(col, StubServer.now());
            } else if (col.equals("study_result_no")) {
                row.put(col, "");  // numbered below
            }
        }
        if (db.keys.get(table).isEmpty()) {
            row.put("logged_dt", StubServer.now());
            db.rows(table).add(row);
            return row;
        }
        Map<String, String> old = db.upsert(table, row);
        if (row.containsKey("study_result_no")) {
            long next = 100001;
            for (Map<String, String> r : db.rows(table)) {
                next = r.get("study_result_no").isEmpty() ? next : Math.max(next, Long.parseLong(r.get("study_result_no")) + 1);
            }
            row.put("study_result_no", old != null ? old.get("study_result_no") : String.valueOf(next));
        }
        return row;
    }

    /** A plan day written "D-1", "D+0", ... is that many days from the server's today. */
    private static String day(String value) {
        java.util.regex.Matcher m = DAY.matcher(value);
        return m.matches() ? LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString() : value;
    }

    private static Object cell(String value) {
        String v = day(value == null ? "" : value);
        return INT.matcher(v).matches() ? (Object) Long.valueOf(v) : v;
    }
}
