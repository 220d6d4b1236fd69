package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the rest of the backend: homepage.php, recommendation.php, the notification list
 * and count, attempt.php reports, the index.php portal page, PUBLIC_IP_URL (/ip.php: the address a
 * request comes from), VERIFY_IP_URL/verifyIP.php, the
 * CALVENO_AI_URL answer page and generated images (/image.php).
 */
final class Misc {

    private static final Set<String> STOP = new HashSet<>(java.util.Arrays.asList(("a an the and or of to in on at by for"
            + " with from is are was were be been being this that these those it its as into than then there their"
            + " which who whom what when where why how not no but if so such can could should would may might will"
            + " shall do does did has have had we you he she they them our your his her also more most very").split(" ")));

    private final StubServer s;
    private final Data d;

    Misc(StubServer s) {
        this.s = s;
        this.d = s.data;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("/user/homepage.php", this::homepage);
        routes.put("/user/recommendation.php", this::recommendation);
        routes.put("/user/notification/", this::notifications);
        routes.put("/user/notification/index.php", this::notifications);
        routes.put("/user/notification/update.php", this::notificationCount);
        routes.put("/user/attempt.php", this::attempt);
        routes.put("/user/index.php", this::portal);
        routes.put("/verifyIP.php", this::verifyIp);
        routes.put("/ip.php", r -> StubServer.json(Json.obj("ip", r.remote)));
        routes.put("/ai/index.php", this::ai);
        routes.put("/image.php", r -> StubServer.file(Files.png(128, 128, r.p("seed")), "image.png", "image/png"));
    }

    private List<String> subjectNames(long userId) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : d.subjects.rows.values()) {
            if ((Long) row.get("_user") == userId && (Long) row.get("is_deleted") == 0 && !"All Subjects".equals(row.get("subject_name"))) {
                names.add((String) row.get("subject_name"));
            }
        }
        return names;
    }

    /** Books of the user's subjects not yet owned, and the user's calendar. */
    private StubServer.Resp homepage(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        List<String> subjects = subjectNames(u.id);
        List<Data.Book> books = new ArrayList<>();
        for (Data.Book b : d.books.values()) {
            boolean match = false;
            for (String sub : subjects) {
                match |= b.course.equalsIgnoreCase(sub);
            }
            if (match && !s.store.ownsBook(u.id, b.id, r.now)) {
                books.add(b);
            }
        }
        books.sort(Comparator.comparingLong((Data.Book b) -> -b.created));
        List<Object> recommended = new ArrayList<>();
        for (Data.Book b : books) {
            recommended.add(Json.obj("book_name", b.name, "store_book_id", b.id, "thumbnail_url", s.store.thumb(b),
                    "total_tax_percent", Store.fmt(b.tax), "sale_price", Store.fmt(b.price), "course_name", b.course));
        }
        List<Object> sessions = new ArrayList<>();
        for (Data.CalendarEntry e : d.calendar) {
            if (e.userId == u.id) {
                Map<String, Object> m = Json.obj("date", e.date, "activity_type", e.activityType);
                if (e.activityType != null) {
                    m.put("attendance_start_time", e.start + " 00:00:00");
                }
                m.put("course_name", e.course);
                m.put("time", e.time);
                m.put("attendance_topic", e.topic);
                m.put("url", e.url);
                sessions.add(m);
            }
        }
        return StubServer.json(Json.obj("recommended_book", recommended, "session", sessions));
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase().split("[^a-z0-9]+")) {
            if (w.length() > 2 && !STOP.contains(w)) {
                out.add(w);
            }
        }
        return out;
    }

    private List<Data.Book> booksAbout(List<String> terms) {
        List<Data.Book> out = new ArrayList<>();
        for (Data.Book b : d.books.values()) {
            String text = (b.name + " " + b.course + " " + b.description).toLowerCase();
            for (String t : terms) {
                if (text.contains(t)) {
                    out.add(b);
                    break;
                }
            }
        }
        return out;
    }

    /** Store books about the query; with full=1 also web searches for it. */
    private StubServer.Resp recommendation(StubServer.Req r) {
        String q = r.p("q");
        List<Object> out = new ArrayList<>();
        if (q.isEmpty()) {
            return StubServer.json(out);
        }
        boolean full = r.p("full").equals("1");
        List<Data.Book> books = booksAbout(words(q));
        for (Data.Book b : books.subList(0, full ? books.size() : Math.min(5, books.size()))) {
            out.add(Json.obj("title", b.name, "thumbnail_url", s.store.thumb(b), "type", "Book", "source_url", String.valueOf(b.id)));
        }
        if (full) {
            String enc = java.net.URLEncoder.encode(q, java.nio.charset.StandardCharsets.UTF_8);
            out.add(Json.obj("title", q + " on Wikipedia", "thumbnail_url", s.website + "/image.php?seed=wikipedia",
                    "type", "Web", "source_url", "https://en.wikipedia.org/w/index.php?search=" + enc));
            out.add(Json.obj("title", q + " videos", "thumbnail_url", s.website + "/image.php?seed=video",
                    "type", "Video", "source_url", "https://www.youtube.com/results?search_query=" + enc));
        }
        return StubServer.json(out);
    }

    private List<Data.Notification> notificationsOf(long userId) {
        List<Data.Notification> list = new ArrayList<>();
        for (Data.Notification n : d.notifications.values()) {
            if (n.userId == userId) {
                list.add(n);
            }
        }
        list.sort(Comparator.comparingLong((Data.Notification n) -> -n.sentOn).thenComparingLong(n -> -n.id));
        return list;
    }

    private StubServer.Resp notifications(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        List<Data.Notification> list = notificationsOf(u.id);
        List<Object> out = new ArrayList<>();
        int from = r.i("page", 0) * 30;
        for (int i = from; i < Math.min(list.size(), from + 30); i++) {
            Data.Notification n = list.get(i);
            out.add(Json.obj("notifier_id", n.id, "to_name", u.profile.get("name"), "to_email", u.email, "to_user_id", u.id,
                    "from_name", n.fromName, "from_email", n.fromEmail, "from_user_id", n.fromUserId,
                    "profile_photo", s.website + "/image.php?seed=" + n.fromName.replace(' ', '+'), "subject", n.subject,
                    "message", n.message, "action_value", n.actionValue, "action_url", n.actionUrl,
                    "notification_type", (long) n.type, "email_sent", 0L, "sent_on", Data.date(n.sentOn),
                    "open_browser_code", "0"));
        }
        return StubServer.json(out);
    }

    /** The number of notifications sent after last_checked_at, as bare text. */
    private StubServer.Resp notificationCount(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        long after = r.l("last_checked_at", 0);
        int n = 0;
        for (Data.Notification x : notificationsOf(u.id)) {
            if (x.sentOn > after) {
                n++;
            }
        }
        return StubServer.text(String.valueOf(n));
    }

    private static String signInPage(String title) {
        return StubServer.htmlPage(title, "<p>" + StubServer.NOT_SIGNED_IN + ". Please sign in again in the app.</p>");
    }

    @SuppressWarnings("unchecked")
    private StubServer.Resp attempt(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.html(signInPage("Quiz report"));
        }
        String rm = s.remembermeOf(r, u);
        if (r.p("method").equals("view_attempt")) {
            Map<String, Object> row = d.quizzes.rows.get(r.l("attempt_id", 0));
            if (row == null || (Long) row.get("_user") != u.id) {
                return StubServer.html(StubServer.htmlPage("Attempt", "<p>This attempt was not found.</p>"));
            }
            StringBuilder b = new StringBuilder("<p>Quiz " + row.get("quiz_id") + ", attempt " + row.get("attempt_id")
                    + "<br>Started " + Data.date((Long) row.get("created_at")) + ", last saved "
                    + Data.date((Long) row.get("last_updated_at")) + "<br>" + ((Long) row.get("is_submitted") != 0 ? "Submitted" : "Not submitted")
                    + ", " + ((Long) row.get("is_processed") != 0 ? "graded" : "not graded yet") + "</p>");
            String json = (String) row.get("json_data");
            try {
                Object parsed = Json.parse(json);
                b.append("<table>");
                if (parsed instanceof Map && ((Map<String, Object>) parsed).get("answers") instanceof Map) {
                    // QuizActivity's attempt: {"answers":{"<question_id>":"<answer>"}}
                    parsed = ((Map<String, Object>) parsed).get("answers");
                }
                if (parsed instanceof Map) {
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) parsed).entrySet()) {
                        b.append("<tr><th>").append(Files.xml(e.getKey())).append("</th><td>")
                                .append(Files.xml(Json.write(e.getValue()))).append("</td></tr>");
                    }
                } else if (parsed instanceof List) {
                    int i = 1;
                    for (Object o : (List<Object>) parsed) {
                        b.append("<tr><th>").append(i++).append("</th><td>").append(Files.xml(Json.write(o))).append("</td></tr>");
                    }
                }
                b.append("</table>");
            } catch (RuntimeException e) {
                b.append("<pre>").append(Files.xml(json)).append("</pre>");
            }
            return StubServer.html(StubServer.htmlPage("Attempt " + row.get("attempt_id"), b.toString()));
        }
        long quizId = r.l("quiz_id", 0);
        StringBuilder b = new StringBuilder("<table><tr><th>Attempt</th><th>Started</th><th>Status</th></tr>");
        int n = 0;
        for (Map<String, Object> row : d.quizzes.rows.values()) {
            if ((Long) row.get("_user") == u.id && (quizId == 0 || (Long) row.get("quiz_id") == quizId)) {
                n++;
                b.append("<tr><td><a href=\"").append(s.website).append("/user/attempt.php?method=view_attempt&attempt_id=")
                        .append(row.get("attempt_id")).append("&rememberme=").append(rm).append("\">#").append(row.get("attempt_id"))
                        .append("</a></td><td>").append(Data.date((Long) row.get("created_at"))).append("</td><td>")
                        .append((Long) row.get("is_submitted") != 0 ? "Submitted" : "In progress").append("</td></tr>");
            }
        }
        b.append("</table>");
        return StubServer.html(StubServer.htmlPage("Attempts of quiz " + quizId,
                n == 0 ? "<p>No attempts yet.</p>" : b.toString()));
    }

    /** The web portal: summary of the account, and an SSO link that signs the app in once. */
    private StubServer.Resp portal(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.html(signInPage("Calveno portal"));
        }
        String page = r.p("page");
        if (page.equals("assessment")) {
            return attempt(r);
        }
        if (page.equals("session")) {
            StringBuilder b = new StringBuilder();
            for (Data.CalendarEntry e : d.calendar) {
                if (e.userId == u.id && e.url.endsWith("topic=" + r.p("topic"))) {
                    b.append("<p><b>").append(Files.xml(e.topic)).append("</b><br>").append(Files.xml(e.course)).append(", ")
                            .append(e.date).append(" ").append(Files.xml(e.time)).append("</p>");
                }
            }
            return StubServer.html(StubServer.htmlPage("Session", b.length() == 0 ? "<p>Session not found.</p>" : b.toString()));
        }
        String code = d.token(40);
        d.ssoCodes.put(code, new long[] {u.id, r.now + 10 * 60 * 1000L});
        int documents = 0, orders = 0;
        for (Map<String, Object> row : d.documents.rows.values()) {
            if ((Long) row.get("_user") == u.id && (Long) row.get("is_deleted") == 0) {
                documents++;
            }
        }
        for (Data.Order o : d.orders.values()) {
            if (o.userId == u.id && o.state == 3) {
                orders++;
            }
        }
        String body = "<p>Signed in as <b>" + Files.xml(u.profile.get("name")) + "</b> (" + Files.xml(u.email) + ")</p><ul>"
                + "<li>Subjects: " + Files.xml(String.join(", ", subjectNames(u.id))) + "</li>"
                + "<li>Documents: " + documents + "</li><li>Paid orders: " + orders + "</li>"
                + "<li>Cloud storage used: " + s.cloud.used(u.id) + " of " + s.cloud.total(u.id, r.now) + " bytes</li></ul>"
                + "<p><a href=\"calveno://SSO/" + code + "\">Open the app signed in</a> (link valid for 10 minutes, once)</p>"
                + "<p><a href=\"" + s.website + "/user/logout.php\">Logout</a></p>";
        return StubServer.html(StubServer.htmlPage("Calveno portal", body));
    }

    private static long ip(String ip) {
        // IPv6 loopback is this machine as 127.0.0.1 is
        String[] p = (ip.trim().matches("::1|0:0:0:0:0:0:0:1") ? "127.0.0.1" : ip.trim()).split("\\.");
        if (p.length != 4) {
            return -1;
        }
        long v = 0;
        for (String part : p) {
            int n = Integer.parseInt(part);
            if (n < 0 || n > 255) {
                return -1;
            }
            v = v * 256 + n;
        }
        return v;
    }

    private static boolean inRange(String address, String cidr) {
        try {
            String[] c = cidr.split("/");
            long a = ip(address), base = ip(c[0]);
            int bits = Integer.parseInt(c[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            return a >= 0 && (a & mask) == (base & mask);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Libraries whose network contains the given address, with their books and access coupons. */
    private StubServer.Resp verifyIp(StubServer.Req r) {
        if (!r.p("method").equals("checkipaddress")) {
            return StubServer.json(Json.obj("status", "error", "message", "Unknown method"));
        }
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.json(Json.obj("status", "error", "message", "Please sign in again"));
        }
        String address = r.p("ipaddress").isEmpty() ? r.remote : r.p("ipaddress");
        List<Object> data = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Data.Library lib : d.libraries) {
            boolean inside = false;
            for (String cidr : lib.cidrs) {
                inside |= inRange(address, cidr);
            }
            if (!inside) {
                continue;
            }
            names.add(lib.name);
            List<Object> books = new ArrayList<>();
            for (long id : lib.bookIds) {
                Data.Book b = d.books.get(id);
                String coupon = "";
                for (Data.Coupon c : d.coupons.values()) {
                    if (c.productType == 2 && c.productId == id && c.expires > r.now) {
                        coupon = c.code;
                    }
                }
                books.add(Json.obj("Library", lib.name, "course_name", b.course, "book_name", b.name, "store_book_id", b.id,
                        "thumbnail_url", s.store.thumb(b), "total_tax_percent", Store.fmt(b.tax),
                        "sale_price", Store.fmt(b.price), "coupon_code", coupon));
            }
            data.add(Json.obj("books", books));
        }
        if (data.isEmpty()) {
            return StubServer.json(Json.obj("status", "error", "message", "The network " + address + " is not registered with any library"));
        }
        return StubServer.json(Json.obj("status", "success", "message", "Connected to " + String.join(", ", names), "data", data));
    }

    /** Q-Genie: key terms, questions and related books computed from the selected text. */
    private StubServer.Resp ai(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.html(signInPage("Q-Genie"));
        }
        String input = r.p("input");
        if (!r.p("method").equals("finaloutputgemini") || input.isEmpty()) {
            return StubServer.html(StubServer.htmlPage("Q-Genie", "<p>Select some text to ask Q-Genie about it.</p>"));
        }
        List<String> words = words(input);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String w : words) {
            counts.merge(w, 1, Integer::sum);
        }
        List<String> terms = new ArrayList<>(counts.keySet());
        terms.sort(Comparator.comparingInt((String t) -> -counts.get(t)));
        terms = terms.subList(0, Math.min(5, terms.size()));
        int sentences = Math.max(1, input.split("[.!?]+\\s*").length);
        StringBuilder b = new StringBuilder("<p>You asked about: <i>" + Files.xml(input) + "</i></p>");
        b.append("<p>The text has ").append(input.trim().split("\\s+").length).append(" words in ").append(sentences)
                .append(sentences == 1 ? " sentence" : " sentences").append(".</p>");
        if (terms.isEmpty()) {
            b.append("<p>No key terms found; try selecting a longer passage.</p>");
        } else {
            b.append("<h3>Key terms</h3><ul>");
            for (String t : terms) {
                b.append("<li><b>").append(Files.xml(t)).append("</b> (").append(counts.get(t)).append("&times;)</li>");
            }
            b.append("</ul><h3>Questions to check your understanding</h3><ol>");
            b.append("<li>What does <b>").append(Files.xml(terms.get(0))).append("</b> mean in this context?</li>");
            if (terms.size() > 1) {
                b.append("<li>How is <b>").append(Files.xml(terms.get(0))).append("</b> related to <b>")
                        .append(Files.xml(terms.get(1))).append("</b>?</li>");
            }
            b.append("<li>Summarise the passage in one sentence using the key terms.</li></ol>");
            List<Data.Book> books = booksAbout(terms);
            if (!books.isEmpty()) {
                b.append("<h3>Read more</h3><ul>");
                for (Data.Book book : books) {
                    b.append("<li>").append(Files.xml(book.name)).append(" (").append(Files.xml(book.course)).append(")</li>");
                }
                b.append("</ul>");
            }
        }
        return StubServer.html(StubServer.htmlPage("Q-Genie", b.toString()));
    }
}
