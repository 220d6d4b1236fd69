package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the backend's store under WEBSITE_URL/store: catalogue search and groups, book
 * detail, covers, cart, checkout (Paytm order parameters; the order stays pending until a payment
 * confirms it, which only the in-process test hook StubServer.markOrderPaid does), invoices,
 * orders, my books, wishlist, coupons, subscriptions, and the download of owned or free books into
 * the user's documents and cloud copies (paid files locked with purchase key + SECRET_KEY: a PDF
 * as a password-protected PDF, since the reader hands that key to the PDF renderer as the PDF's
 * password; other files AES/CFB8 encrypted with it, as the reader decrypts them).
 */
final class Store {

    static final int LIFETIME = 720;
    private static final int[] RENTAL_MONTHS = {3, 6, 12};
    private static final double[] RENTAL_FACTOR = {0.4, 0.6, 0.8};
    private static final int PAGE = 30;

    private final StubServer s;
    private final Data d;
    private final String merchantKey;

    Store(StubServer s) {
        this.s = s;
        this.d = s.data;
        this.merchantKey = d.token(32);
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("/store/get_books.php", this::getBooks);
        routes.put("/store/get_books_units.php", this::bookUnits);
        routes.put("/store/book.php", this::book);
        routes.put("/store/image.php", this::image);
        routes.put("/store/download.php", this::download);
        routes.put("/store/bookstore_cloud_download.php", this::cloudDownload);
        routes.put("/store/cart.php", this::cart);
        routes.put("/store/checkout.php", this::checkout);
        routes.put("/store/order_latest.php", this::orderLatest);
        routes.put("/store/invoice.php", this::invoice);
        routes.put("/store/orders.php", this::orders);
        routes.put("/store/my_books.php", this::myBooks);
        routes.put("/store/wishlist.php", this::wishlist);
        routes.put("/store/coupon.php", this::coupon);
        routes.put("/store/subscriptions.php", this::subscriptions);
        routes.put("/store/subscription.php", this::subscription);
        routes.put("/store/subscription_checkout.php", this::subscriptionCheckout);
    }

    static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
    }

    String thumb(Data.Book b) {
        return s.website + "/store/image.php?store_book_id=" + b.id;
    }

    // ---- ownership and orders

    private long[] window(Data.Order o, Data.OrderItem it) {
        long start = o.paid > 0 ? o.paid : o.created;
        return new long[] {start, Data.addMonths(start, it.duration, it.days)};
    }

    /** The newest paid order item for the product whose period contains now, or null. */
    Data.OrderItem activeItem(long userId, int type, long productId, long now) {
        Data.OrderItem best = null;
        long bestModified = -1;
        for (Data.Order o : d.orders.values()) {
            if (o.userId != userId || o.state != 3) {
                continue;
            }
            for (Data.OrderItem it : o.items) {
                long[] w = window(o, it);
                if (it.productType == type && it.productId == productId && w[0] <= now && now < w[1] && o.modified > bestModified) {
                    best = it;
                    bestModified = o.modified;
                }
            }
        }
        return best;
    }

    boolean ownsBook(long userId, long bookId, long now) {
        return activeItem(userId, 2, bookId, now) != null;
    }

    boolean ownsFile(long userId, long fileId, long now) {
        Data.BookFile f = d.bookFiles.get(fileId);
        return activeItem(userId, 3, fileId, now) != null || (f != null && ownsBook(userId, f.bookId, now));
    }

    long subscriptionStorage(long userId, long now) {
        long total = 0;
        for (Data.Plan p : d.plans.values()) {
            if (activeItem(userId, 1, p.id, now) != null) {
                total += p.storage;
            }
        }
        return total;
    }

    /** One 14-character key per user and product, shared by all its order items. */
    String purchaseKey(long userId, int type, long productId) {
        return d.purchaseKeys.computeIfAbsent(userId + ":" + type + ":" + productId, k -> d.token(14));
    }

    private Data.Order newOrder(Data.User u, String method, long now) {
        Data.Order o = new Data.Order();
        o.id = d.next("order");
        o.userId = u.id;
        o.method = method;
        o.auth = d.token(24);
        o.created = now;
        o.modified = now;
        d.orders.put(o.id, o);
        return o;
    }

    private Data.OrderItem addItem(Data.Order o, int type, long productId, int duration, double price) {
        Data.OrderItem it = new Data.OrderItem();
        it.id = d.next("order_item");
        it.productType = type;
        it.productId = productId;
        it.duration = duration;
        it.days = type == 1 && d.plans.get(productId).days > 0;
        it.price = price;
        it.name = productName(type, productId);
        it.key = purchaseKey(o.userId, type, productId);
        it.authCode = d.token(16);
        o.items.add(it);
        o.total += price;
        return it;
    }

    /** A zero-price order, complete at once (free books, coupons). */
    private Data.Order grant(Data.User u, String method, int type, long productId, int duration, long now) {
        Data.Order o = newOrder(u, method, now);
        addItem(o, type, productId, duration, 0);
        o.state = 3;
        o.paid = now;
        return o;
    }

    /** A payment confirmation: the order becomes paid, its products leave the cart. */
    boolean markPaid(long orderId, long now) {
        Data.Order o = d.orders.get(orderId);
        if (o == null || o.state == 3) {
            return false;
        }
        o.state = 3;
        o.paid = now;
        o.modified = now;
        for (Iterator<Data.CartItem> it = d.cart.values().iterator(); it.hasNext(); ) {
            Data.CartItem c = it.next();
            for (Data.OrderItem oi : o.items) {
                if (c.userId == o.userId && c.productType == oi.productType && c.productId == oi.productId) {
                    it.remove();
                    break;
                }
            }
        }
        d.notify(o.userId, "Payment received for order " + orderNumber(o), "<p>We received Rs. " + fmt(o.total)
                + " for order " + orderNumber(o) + ". Your items are ready.</p>", now);
        return true;
    }

    static String orderNumber(Data.Order o) {
        return String.format("OR%016d", o.id);
    }

    /** Order items of the user's orders changed after the mark (sync/order.php records). */
    List<Object> orderItemRecords(long userId, long after) {
        List<Object> out = new ArrayList<>();
        for (Data.Order o : d.orders.values()) {
            if (o.userId != userId || o.modified <= after) {
                continue;
            }
            for (Data.OrderItem it : o.items) {
                long[] w = window(o, it);
                out.add(Json.obj("order_item_id", it.id, "order_id", o.id, "user_id", o.userId,
                        "product_type", (long) it.productType, "product_id", it.productId, "duration", (long) it.duration,
                        "qty", 1L, "purchase_encryption_type", 1L, "purchase_encryption_key", it.key,
                        "purchase_auth_code", it.authCode, "purchase_start_at", Data.date(w[0]),
                        "purchase_end_at", Data.date(w[1]), "order_state", (long) o.state,
                        "order_created_at", Data.date(o.created), "order_payment_at", Data.date(o.paid),
                        "order_modified_at", Data.date(o.modified)));
            }
        }
        return out;
    }

    // ---- products

    String productName(int type, long id) {
        if (type == 1) {
            return d.plans.get(id).name;
        }
        if (type == 3) {
            Data.BookFile f = d.bookFiles.get(id);
            return d.books.get(f.bookId).name + " - " + f.name;
        }
        return d.books.get(id).name;
    }

    private String productImage(int type, long id) {
        if (type == 1) {
            return s.website + "/image.php?seed=plan-" + id;
        }
        return thumb(d.books.get(type == 3 ? d.bookFiles.get(id).bookId : id));
    }

    private String productDescription(int type, long id) {
        if (type == 1) {
            return d.plans.get(id).description;
        }
        if (type == 3) {
            return "<p>Part of <b>" + Files.xml(d.books.get(d.bookFiles.get(id).bookId).name) + "</b></p>";
        }
        return d.books.get(id).description;
    }

    private boolean exists(int type, long id) {
        return type == 1 ? d.plans.containsKey(id) : type == 2 ? d.books.containsKey(id) : type == 3 && d.bookFiles.containsKey(id);
    }

    /** Price for a duration (720 = buy, else rental months); -1 when not offered. */
    private double[] price(int type, long id, int duration) {
        if (type == 2) {
            Data.Book b = d.books.get(id);
            if (!b.forSale) {
                return new double[] {-1, -1};
            }
            if (duration == LIFETIME) {
                return new double[] {b.price, b.listPrice};
            }
            for (int i = 0; b.rentals && i < RENTAL_MONTHS.length; i++) {
                if (RENTAL_MONTHS[i] == duration) {
                    return new double[] {Math.round(b.price * RENTAL_FACTOR[i]), Math.round(b.listPrice * RENTAL_FACTOR[i])};
                }
            }
        } else if (type == 3 && duration == LIFETIME && d.books.get(d.bookFiles.get(id).bookId).forSale) {
            Data.BookFile f = d.bookFiles.get(id);
            double p = d.books.get(f.bookId).price == 0 ? 0 : f.price;
            return new double[] {p, p};
        }
        return new double[] {-1, -1};
    }

    private Map<String, Object> sale(boolean enabled, double price, double tax) {
        return Json.obj("enabled", enabled, "sale_price", price, "total_tax_percent", tax);
    }

    private Map<String, Object> rentals(Data.Book b) {
        if (!b.rentals) {
            return Json.obj("enabled", false, "durations", null);
        }
        List<Object> list = new ArrayList<>();
        for (int m : RENTAL_MONTHS) {
            double[] p = price(2, b.id, m);
            list.add(Json.obj("name", m + " Months", "duration", (long) m, "sale_price", p[0], "list_price", p[1],
                    "total_tax_percent", b.tax));
        }
        return Json.obj("enabled", true, "durations", list);
    }

    private Map<String, Object> listItem(Data.Book b) {
        return Json.obj("book_name", b.name, "store_book_id", b.id, "thumbnail_url", thumb(b),
                "sale_price", fmt(b.price), "total_tax_percent", fmt(b.tax));
    }

    private int popularity(Data.Book b) {
        int n = 0;
        for (Data.Order o : d.orders.values()) {
            for (Data.OrderItem it : o.items) {
                if (o.state == 3 && ((it.productType == 2 && it.productId == b.id)
                        || (it.productType == 3 && d.bookFiles.get(it.productId).bookId == b.id))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static boolean matchesFilter(Data.Book b, String filter) {
        for (String part : filter.split(";")) {
            String[] kv = part.split(":");
            if (kv.length != 2) {
                continue;
            }
            long v;
            try {
                v = Long.parseLong(kv[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            switch (kv[0].trim()) {
                case "publisher_type":
                    if (v != 0 && b.publisherType != v) {
                        return false;
                    }
                    break;
                case "publisher_id":
                    if (v != 0 && b.publisherId != v) {
                        return false;
                    }
                    break;
                case "book_type":
                    if (v != 0 && b.bookType != v) {
                        return false;
                    }
                    break;
                default:
            }
        }
        return true;
    }

    private static int score(Data.Book b, String q) {
        if (q.isEmpty()) {
            return 0;
        }
        String lq = q.toLowerCase();
        return (b.name.toLowerCase().contains(lq) ? 3 : 0) + (b.course.equalsIgnoreCase(q) ? 2 : 0)
                + (b.description.toLowerCase().contains(lq) ? 1 : 0);
    }

    private List<Data.Book> sorted(List<Data.Book> books, String sort, String q) {
        Comparator<Data.Book> c;
        switch (sort) {
            case "1":
                c = Comparator.comparingLong((Data.Book b) -> -b.created);
                break;
            case "2":
                c = Comparator.comparingDouble((Data.Book b) -> b.price);
                break;
            case "3":
                c = Comparator.comparingDouble((Data.Book b) -> -b.price);
                break;
            default:
                c = Comparator.comparingInt((Data.Book b) -> -score(b, q)).thenComparingInt(b -> -popularity(b))
                        .thenComparingLong(b -> -b.created);
        }
        books.sort(c.thenComparingLong(b -> b.id));
        return books;
    }

    // ---- endpoints

    private StubServer.Resp getBooks(StubServer.Req r) {
        Data.User u = s.user(r);
        String filter = r.p("filter"), sort = r.p("sort"), q = r.p("q");
        if (r.p("method").equals("homepage")) {
            List<String> subjects = new ArrayList<>();
            for (String subject : q.split("\\|")) {
                if (!subject.trim().isEmpty() && !subjects.contains(subject.trim())) {
                    subjects.add(subject.trim());
                }
            }
            if (subjects.isEmpty()) {
                for (Data.Book b : d.books.values()) {
                    if (!subjects.contains(b.course)) {
                        subjects.add(b.course);
                    }
                }
            }
            boolean recommended = r.p("recommended").equals("1");
            List<Object> groups = new ArrayList<>();
            for (String subject : subjects) {
                List<Data.Book> books = new ArrayList<>();
                for (Data.Book b : d.books.values()) {
                    boolean match = b.course.equalsIgnoreCase(subject) || b.name.toLowerCase().contains(subject.toLowerCase());
                    if (match && matchesFilter(b, filter) && !(recommended && u != null && ownsBook(u.id, b.id, r.now))) {
                        books.add(b);
                    }
                }
                if (!books.isEmpty()) {
                    List<Object> items = new ArrayList<>();
                    for (Data.Book b : sorted(books, sort, "")) {
                        items.add(listItem(b));
                    }
                    groups.add(Json.obj("name", subject, "books", items));
                }
            }
            return StubServer.json(groups);
        }
        List<Data.Book> found = new ArrayList<>();
        for (Data.Book b : d.books.values()) {
            String text = (b.name + " " + b.course + " " + b.author + " " + b.description).toLowerCase();
            boolean all = true;
            for (String w : q.toLowerCase().split("\\s+")) {
                all &= text.contains(w);
            }
            if (all && matchesFilter(b, filter)) {
                found.add(b);
            }
        }
        sorted(found, sort, q);
        int page = r.i("page", 0), from = page * 10;
        if (from >= found.size()) {
            return StubServer.text("0");
        }
        List<Object> items = new ArrayList<>();
        for (Data.Book b : found.subList(from, Math.min(found.size(), from + 10))) {
            items.add(listItem(b));
        }
        return StubServer.json(items);
    }

    private StubServer.Resp bookUnits(StubServer.Req r) {
        Data.BookFile f = d.bookFiles.get(r.l("book_file_id", 0));
        return StubServer.json(f == null ? Json.obj("message", "Unknown book file") : Json.obj("store_book_id", f.bookId));
    }

    private long wishId(long userId, int type, long id) {
        for (Data.Wish w : d.wishlist.values()) {
            if (w.userId == userId && w.productType == type && w.productId == id) {
                return w.id;
            }
        }
        return 0;
    }

    private StubServer.Resp book(StubServer.Req r) {
        Data.User u = s.user(r);
        long uid = u == null ? -1 : u.id;
        if (!r.has("store_book_id") && r.has("book_file_id")) {
            Data.BookFile f = d.bookFiles.get(r.l("book_file_id", 0));
            if (f == null) {
                return StubServer.json(Json.obj("message", "Book file not found"));
            }
            return StubServer.json(Json.obj("book_file_id", f.id, "store_book_id", f.bookId, "book_file_name", f.name,
                    "book_file_location", s.website + "/store/download.php?platform=App&book_file_id=" + f.id));
        }
        Data.Book b = d.books.get(r.l("store_book_id", 0));
        if (b == null) {
            return StubServer.json(Json.obj("message", "Book not found"));
        }
        StringBuilder contents = new StringBuilder("<ol>");
        List<Object> files = new ArrayList<>();
        for (Data.BookFile f : b.files) {
            contents.append("<li>").append(Files.xml(f.name)).append(" (").append(f.ext.toUpperCase()).append(")</li>");
            double p = price(3, f.id, LIFETIME)[0];
            files.add(Json.obj("book_file_id", f.id, "book_file_name", f.name, "is_purchased", ownsFile(uid, f.id, r.now),
                    "sale", sale(b.forSale, p, b.tax), "rentals", Json.obj("enabled", false, "durations", null),
                    "book_file_location", s.website + "/store/download.php?platform=App&book_file_id=" + f.id));
        }
        contents.append("</ol>");
        return StubServer.json(Json.obj("store_book_id", b.id, "book_name", b.name, "author", b.author,
                "image_url", thumb(b), "description", b.description, "about_author", b.aboutAuthor,
                "contents", contents.toString(), "publisher_name", b.publisher,
                "publisher_logo_url", s.website + "/image.php?seed=publisher-" + b.publisherId,
                "is_purchased", ownsBook(uid, b.id, r.now),
                "is_available_in_country", b.country.isEmpty() || (u != null && b.country.equalsIgnoreCase(u.profile.get("country"))),
                "is_available_in_college", b.college == 0 || (u != null && String.valueOf(b.college).equals(u.profile.get("college_id"))),
                "wishlist_id", wishId(uid, 2, b.id), "sale", sale(b.forSale, b.price, b.tax), "rentals", rentals(b),
                "book_files", files));
    }

    private StubServer.Resp image(StubServer.Req r) {
        Data.Book b = d.books.get(r.l("store_book_id", 0));
        if (b == null) {
            return StubServer.notFound("Unknown book");
        }
        return StubServer.file(Files.png(300, 400, b.name), "book-" + b.id + ".png", "image/png");
    }

    private static String slug(String s) {
        String v = s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return v.isEmpty() ? "file" : v;
    }

    /**
     * What the user may download of a store file: null if nothing, else {key or null for plain
     * files, store_id for the document}. Free files get their zero-price order here.
     */
    private String[] entitlement(Data.User u, int type, long id, long now) {
        if (type == 2) {
            Data.Book b = d.books.get(id);
            if (b == null) {
                return null;
            }
            boolean owned = ownsBook(u.id, b.id, now);
            if (b.price == 0) {
                if (!owned) {
                    grant(u, "free", 2, b.id, LIFETIME, now);
                }
                return new String[] {null, String.valueOf(b.id)};
            }
            return owned ? new String[] {purchaseKey(u.id, 2, b.id), String.valueOf(b.id)} : null;
        }
        Data.BookFile f = d.bookFiles.get(id);
        if (f == null) {
            return null;
        }
        Data.Book b = d.books.get(f.bookId);
        if (ownsBook(u.id, b.id, now)) {
            return new String[] {b.price == 0 ? null : purchaseKey(u.id, 2, b.id), String.valueOf(b.id)};
        }
        if (price(3, f.id, LIFETIME)[0] == 0) {
            if (activeItem(u.id, 3, f.id, now) == null) {
                grant(u, "free", 3, f.id, LIFETIME, now);
            }
            return new String[] {null, "0"};
        }
        return activeItem(u.id, 3, f.id, now) != null ? new String[] {purchaseKey(u.id, 3, f.id), "0"} : null;
    }

    private static String fileName(String title, Data.BookFile f, String key) {
        return slug(title) + (key == null ? "." : ".encrypt.") + f.ext;
    }

    private static byte[] content(Data.BookFile f, String key) {
        return key == null ? f.data
                : f.pdfPages != null ? Files.pdf(f.pdfTitle, f.pdfPages, key + StubServer.SECRET_KEY)
                : Files.aes((key + StubServer.SECRET_KEY).getBytes(StandardCharsets.UTF_8), f.data, true);
    }

    /** Legacy direct download of one book file (plain if free, locked with the purchase key). */
    private StubServer.Resp download(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        Data.BookFile f = d.bookFiles.get(r.l("book_file_id", 0));
        String[] ent = f == null ? null : entitlement(u, 3, f.id, r.now);
        if (ent == null) {
            Data.Book b = f == null ? null : d.books.get(f.bookId);
            return StubServer.text(b == null ? "Unknown book file" : "Please buy " + b.name + " to download it");
        }
        String name = fileName(f.name, f, ent[0]);
        return StubServer.file(content(f, ent[0]), name,
                ent[0] == null ? Files.contentType(f.ext) : "application/octet-stream");
    }

    /**
     * Creates the user's document (and its chapter files for several-file books) from an owned or
     * free store book or book file, with cloud copies ready to download; an existing undeleted copy
     * is returned again.
     */
    private StubServer.Resp cloudDownload(StubServer.Req r) throws IOException {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        if (!r.p("method").equals("download_book")) {
            return StubServer.enc(Json.obj("message", "Unknown method"));
        }
        int type = r.i("product_type", 0);
        long id = r.l("id", 0);
        if ((type != 2 && type != 3) || !exists(type, id)) {
            return StubServer.enc(Json.obj("message", "Unknown store item"));
        }
        String[] ent = entitlement(u, type, id, r.now);
        if (ent == null) {
            return StubServer.enc(Json.obj("message", "Please buy this item before downloading it"));
        }
        Data.BookFile one = type == 3 ? d.bookFiles.get(id) : null;
        Data.Book b = d.books.get(type == 3 ? one.bookId : id);
        String storeId = ent[1], storeFileId = type == 3 ? String.valueOf(id) : "0";
        long subjectId = r.l("subject_id", 0);
        Map<String, Object> subject = d.subjects.rows.get(subjectId);
        if (subject == null || (Long) subject.get("_user") != u.id || (Long) subject.get("is_deleted") != 0) {
            subjectId = s.sync.allSubjectsId(u.id);
        }
        for (Map<String, Object> doc : d.documents.rows.values()) {
            if ((Long) doc.get("_user") == u.id && (Long) doc.get("is_deleted") == 0 && storeId.equals(doc.get("store_id"))
                    && storeFileId.equals(doc.get("store_file_id"))) {
                return StubServer.enc(withFiles(doc, u.id));
            }
        }
        List<Data.BookFile> parts = type == 2 ? b.files : List.of(one);
        boolean dir = parts.size() > 1;
        String title = type == 2 ? b.name : b.name + " - " + one.name;
        Map<String, Object> doc = d.insert(d.documents, u.id, r.now, "title", title, "cloud_id", 1L,
                "extension", dir ? "dir" : parts.get(0).ext, "document_type", 1L, "subject_id", subjectId,
                "store_id", storeId, "store_file_id", storeFileId, "revision_number_file", 1L);
        long docId = (Long) doc.get("document_id");
        String base = "/" + u.id + "/" + docId + "/";
        Data.CloudFile c;
        if (dir) {
            c = s.cloud.put(u.id, "d" + docId, base, null, null, Files.png(120, 160, b.name), 1);
            doc.put("location_remote", base);
            for (int i = 0; i < parts.size(); i++) {
                Data.BookFile f = parts.get(i);
                Map<String, Object> row = d.insert(d.documentFiles, u.id, r.now, "document_id", docId,
                        "chapter_number", (long) (i + 1), "title", f.name, "cloud_id", 1L, "store_file_id", f.id,
                        "revision_number_file", 1L);
                long fileId = (Long) row.get("document_file_id");
                String fbase = base + fileId + "/";
                Data.CloudFile fc = s.cloud.put(u.id, "f" + fileId, fbase, fileName(f.name, f, ent[0]), content(f, ent[0]),
                        Files.png(120, 160, f.name), 1);
                row.put("file_location_remote", fbase + fc.name);
                row.put("file_location_image_remote", fbase + fc.thumb.getName());
            }
        } else {
            Data.BookFile f = parts.get(0);
            c = s.cloud.put(u.id, "d" + docId, base, fileName(title, f, ent[0]), content(f, ent[0]),
                    Files.png(120, 160, b.name), 1);
            doc.put("location_remote", base + c.name);
        }
        doc.put("location_image_remote", base + c.thumb.getName());
        return StubServer.enc(withFiles(doc, u.id));
    }

    private Map<String, Object> withFiles(Map<String, Object> doc, long userId) {
        Map<String, Object> out = Data.record(d.documents, doc);
        if ("dir".equals(doc.get("extension"))) {
            List<Object> files = new ArrayList<>();
            for (Map<String, Object> row : d.documentFiles.rows.values()) {
                if ((Long) row.get("_user") == userId && row.get("document_id").equals(doc.get("document_id"))) {
                    files.add(Data.record(d.documentFiles, row));
                }
            }
            out.put("document_file", files);
        }
        return out;
    }

    private StubServer.Resp cart(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        switch (r.p("method")) {
            case "add": {
                int type = r.i("product_type", 0), duration = r.i("duration", LIFETIME);
                long id = r.l("id", 0);
                if ((type != 2 && type != 3) || !exists(type, id)) {
                    return StubServer.json(Json.obj("message", "This item cannot be added to the cart"));
                }
                double price = price(type, id, duration)[0];
                if (price < 0) {
                    return StubServer.json(Json.obj("message", "This duration is not offered for this item"));
                }
                if (type == 2 ? ownsBook(u.id, id, r.now) : ownsFile(u.id, id, r.now)) {
                    return StubServer.json(Json.obj("message", "You already own this item"));
                }
                if (price == 0) {
                    Data.Order o = grant(u, "free", type, id, duration, r.now);
                    return StubServer.json(Json.obj("message", "", "order_id", o.id));
                }
                for (Data.CartItem c : d.cart.values()) {
                    if (c.userId == u.id && c.productType == type && c.productId == id) {
                        c.duration = duration;
                        return StubServer.json(Json.obj("message", "", "cart_id", c.id));
                    }
                }
                Data.CartItem c = new Data.CartItem();
                c.id = d.next("cart");
                c.userId = u.id;
                c.productType = type;
                c.productId = id;
                c.duration = duration;
                d.cart.put(c.id, c);
                return StubServer.json(Json.obj("message", "", "cart_id", c.id));
            }
            case "delete": {
                Data.CartItem c = d.cart.get(r.l("cart_id", 0));
                if (c == null || c.userId != u.id) {
                    return StubServer.json(Json.obj("message", "Cart item not found"));
                }
                d.cart.remove(c.id);
                return StubServer.json(Json.obj("message", "Cart item was deleted"));
            }
            default: {
                List<Object> out = new ArrayList<>();
                for (Data.CartItem c : d.cart.values()) {
                    if (c.userId != u.id) {
                        continue;
                    }
                    double[] p = price(c.productType, c.productId, c.duration);
                    out.add(Json.obj("cart_id", c.id, "product_type", (long) c.productType, "id", c.productId,
                            "duration", (long) c.duration, "quantity", 1L, "name", productName(c.productType, c.productId),
                            "image", productImage(c.productType, c.productId),
                            "description", c.duration == LIFETIME ? "Lifetime access" : c.duration + " months rental",
                            "list_price", p[1], "sale_price", p[0],
                            "parent_id", c.productType == 3 ? d.bookFiles.get(c.productId).bookId : 0L));
                }
                return StubServer.json(out);
            }
        }
    }

    /** Paytm order parameters for a pending order, signed with the stand-in merchant key. */
    private Map<String, Object> paytm(Data.Order o, Data.User u) {
        Map<String, String> p = new TreeMap<>();
        p.put("ORDER_ID", String.valueOf(o.id));
        // The MID is the same fixed string for every order, whereas Paytm gives each merchant
        // account its own MID.
        p.put("MID", "CALVENOLOCAL00000001");
        p.put("CUST_ID", "CUST" + u.id);
        p.put("INDUSTRY_TYPE_ID", "Retail");
        p.put("CHANNEL_ID", "WAP");
        p.put("TXN_AMOUNT", String.format("%.2f", o.total));
        p.put("WEBSITE", "DEFAULT");
        p.put("EMAIL", u.email);
        p.put("MOBILE_NO", o.billing.getOrDefault("phone", ""));
        p.put("CALLBACK_URL", s.website + "/store/invoice.php?output=json&order_id=" + o.id);
        try {
            // Paytm's own checksum is built from the sorted values joined with "|" and a random
            // salt, hashed with SHA-256 and then AES-encrypted with the merchant key. This stub
            // signs the same joined values with a plain HMAC-SHA256 instead, using a key made in
            // the constructor, so Paytm would not accept this CHECKSUMHASH.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(merchantKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            p.put("CHECKSUMHASH", Base64.getEncoder().encodeToString(
                    mac.doFinal(String.join("|", p.values()).getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new LinkedHashMap<>(p);
    }

    private static final String[] BILLING = {"name", "phone", "address", "city", "state", "country", "pincode"};

    private StubServer.Resp checkout(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        for (String k : BILLING) {
            if (r.p(k).isEmpty()) {
                return StubServer.enc(Json.obj("ORDER_ID", "0", "message", "Please fill in the billing " + k));
            }
        }
        List<Data.CartItem> items = new ArrayList<>();
        for (Iterator<Data.CartItem> it = d.cart.values().iterator(); it.hasNext(); ) {
            Data.CartItem c = it.next();
            if (c.userId != u.id) {
                continue;
            }
            if (c.productType == 2 ? ownsBook(u.id, c.productId, r.now) : ownsFile(u.id, c.productId, r.now)) {
                it.remove();
            } else {
                items.add(c);
            }
        }
        if (items.isEmpty()) {
            return StubServer.enc(Json.obj("ORDER_ID", "0", "message", "Your cart is empty"));
        }
        Data.Order o = newOrder(u, "paytm", r.now);
        for (String k : BILLING) {
            o.billing.put(k, r.p(k));
        }
        for (Data.CartItem c : items) {
            addItem(o, c.productType, c.productId, c.duration, price(c.productType, c.productId, c.duration)[0]);
        }
        return StubServer.enc(paytm(o, u));
    }

    private StubServer.Resp subscriptionCheckout(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        Data.Plan p = d.plans.get(r.l("subscription_id", 0));
        int duration = r.i("duration", 0);
        double price = -1;
        if (p != null && p.days > 0 && duration == p.days) {
            price = p.dayPrice;
        }
        for (int i = 0; p != null && i < p.months.length; i++) {
            if (p.months[i] == duration) {
                price = p.prices[i];
            }
        }
        if (price < 0) {
            return StubServer.enc(Json.obj("ORDER_ID", "0", "message", "This plan or duration is not offered"));
        }
        Data.Order o = newOrder(u, "paytm", r.now);
        for (String k : BILLING) {
            o.billing.put(k, k.equals("name") ? u.profile.get("name") : u.profile.getOrDefault(k, ""));
        }
        addItem(o, 1, p.id, duration, price);
        return StubServer.enc(paytm(o, u));
    }

    private Data.Order latest(long userId) {
        Data.Order latest = null;
        for (Data.Order o : d.orders.values()) {
            if (o.userId == userId && (latest == null || o.id > latest.id)) {
                latest = o;
            }
        }
        return latest;
    }

    private StubServer.Resp orderLatest(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        Data.Order o = latest(u.id);
        if (o == null) {
            return StubServer.json(Json.obj("order_id", 0L));
        }
        return StubServer.json(Json.obj("order_id", o.id, "order_state", (long) o.state, "order_value_total", o.total,
                "order_created_at", Data.date(o.created)));
    }

    private StubServer.Resp invoice(StubServer.Req r) {
        Data.User u = s.user(r);
        Data.Order o = d.orders.get(r.l("order_id", 0));
        boolean allowed = o != null && ((u != null && o.userId == u.id) || (!r.p("auth").isEmpty() && r.p("auth").equals(o.auth)));
        if (r.p("output").equals("json")) {
            if (u == null) {
                return StubServer.text(StubServer.NOT_SIGNED_IN);
            }
            return StubServer.json(allowed ? Json.obj("order_id", o.id, "order_state", (long) o.state, "auth", o.auth)
                    : Json.obj("message", "Order not found"));
        }
        if (!allowed) {
            return StubServer.html(StubServer.htmlPage("Invoice", "<p>This invoice is not available.</p>"));
        }
        Data.User buyer = d.users.get(o.userId);
        StringBuilder b = new StringBuilder();
        b.append("<p>Order <b>").append(orderNumber(o)).append("</b><br>Created ").append(Data.date(o.created))
                .append("<br>Status: <b>").append(o.state == 3 ? "Paid on " + Data.date(o.paid) : "Payment pending")
                .append("</b><br>Payment: ").append(Files.xml(o.method)).append("</p><p>Billed to: ")
                .append(Files.xml(o.billing.getOrDefault("name", buyer.profile.get("name")))).append(" (")
                .append(Files.xml(buyer.email)).append(")");
        for (String k : new String[] {"address", "city", "state", "country", "pincode", "phone"}) {
            if (!o.billing.getOrDefault(k, "").isEmpty()) {
                b.append("<br>").append(Files.xml(o.billing.get(k)));
            }
        }
        b.append("</p><table><tr><th>Item</th><th>Period</th><th>Price (Rs.)</th></tr>");
        for (Data.OrderItem it : o.items) {
            long[] w = window(o, it);
            b.append("<tr><td>").append(Files.xml(it.name)).append("</td><td>")
                    .append(it.duration == LIFETIME ? "Lifetime" : it.duration + (it.days ? " days" : " months"))
                    .append(o.state == 3 ? " (" + Data.day(w[0]) + " to " + Data.day(w[1]) + ")" : "")
                    .append("</td><td>").append(fmt(it.price)).append("</td></tr>");
        }
        b.append("<tr><th colspan=\"2\">Total (incl. tax)</th><th>").append(fmt(o.total)).append("</th></tr></table>");
        return StubServer.html(StubServer.htmlPage("Invoice " + orderNumber(o), b.toString()));
    }

    /** The user's paid orders, the latest payment first. */
    private List<Data.Order> paidOrders(Data.User u) {
        List<Data.Order> paid = new ArrayList<>();
        for (Data.Order o : d.orders.values()) {
            if (o.userId == u.id && o.state == 3) {
                paid.add(o);
            }
        }
        paid.sort(Comparator.comparingLong((Data.Order o) -> -o.paid).thenComparingLong(o -> -o.id));
        return paid;
    }

    private StubServer.Resp orders(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        List<Data.Order> paid = paidOrders(u);
        List<Object> out = new ArrayList<>();
        int from = r.i("page", 0) * PAGE;
        for (int i = from; i < Math.min(paid.size(), from + PAGE); i++) {
            Data.Order o = paid.get(i);
            List<Object> items = new ArrayList<>();
            for (Data.OrderItem it : o.items) {
                long[] w = window(o, it);
                items.add(Json.obj("image", productImage(it.productType, it.productId), "name", it.name,
                        "purchase_start_at", Data.date(w[0]), "purchase_end_at", Data.date(w[1])));
            }
            out.add(Json.obj("order_id", o.id, "auth", o.auth, "order_payment_at", Data.date(o.paid),
                    "order_value_total", o.total, "order_created_at", Data.date(o.created), "order_items", items));
        }
        return StubServer.json(out);
    }

    private static String typeName(int type) {
        return type == 1 ? "Subscription" : type == 2 ? "Book" : "Chapter";
    }

    private Map<String, Object> productRow(int type, long id) {
        return Json.obj("product_type", (long) type, "id", id, "type", typeName(type), "name", productName(type, id),
                "image", productImage(type, id), "description", productDescription(type, id),
                "parent_id", type == 3 ? d.bookFiles.get(id).bookId : 0L);
    }

    private StubServer.Resp myBooks(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        List<Data.Order> paid = paidOrders(u);
        Set<String> seen = new HashSet<>();
        List<Object> all = new ArrayList<>();
        for (Data.Order o : paid) {
            for (Data.OrderItem it : o.items) {
                long[] w = window(o, it);
                if (w[0] <= r.now && r.now < w[1] && seen.add(it.productType + ":" + it.productId)) {
                    all.add(productRow(it.productType, it.productId));
                }
            }
        }
        int from = r.i("page", 0) * PAGE;
        return StubServer.json(from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE))));
    }

    private StubServer.Resp wishlist(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        switch (r.p("method")) {
            case "add": {
                int type = r.i("product_type", 2);
                long id = r.l("id", 0);
                if ((type != 2 && type != 3) || !exists(type, id)) {
                    return StubServer.json(Json.obj("message", "Unknown store item", "wishlist_id", 0L));
                }
                long existing = wishId(u.id, type, id);
                if (existing > 0) {
                    return StubServer.json(Json.obj("wishlist_id", existing));
                }
                Data.Wish w = new Data.Wish();
                w.id = d.next("wish");
                w.userId = u.id;
                w.productType = type;
                w.productId = id;
                d.wishlist.put(w.id, w);
                return StubServer.json(Json.obj("wishlist_id", w.id));
            }
            case "delete": {
                Data.Wish w = d.wishlist.get(r.l("wishlist_id", 0));
                if (w == null || w.userId != u.id) {
                    return StubServer.json(Json.obj("message", "Wishlist item not found"));
                }
                d.wishlist.remove(w.id);
                return StubServer.json(Json.obj("message", "Wishlist item was deleted"));
            }
            default: {
                List<Object> all = new ArrayList<>();
                List<Data.Wish> wishes = new ArrayList<>(d.wishlist.values());
                java.util.Collections.reverse(wishes);
                for (Data.Wish w : wishes) {
                    if (w.userId == u.id) {
                        Map<String, Object> row = productRow(w.productType, w.productId);
                        Map<String, Object> out = Json.obj("wishlist_id", w.id);
                        out.putAll(row);
                        all.add(out);
                    }
                }
                int from = r.i("page", 0) * PAGE;
                return StubServer.json(from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE))));
            }
        }
    }

    /** A valid coupon grants its product through a completed zero-price order. */
    private StubServer.Resp coupon(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        String code = r.p("coupon_code").replaceAll("\\s", "").toUpperCase();
        Data.Coupon c = d.coupons.get(code);
        if (c == null || c.expires < r.now || c.usedBy.size() >= c.maxUses) {
            return StubServer.json(Json.obj("message", "Invalid Coupon"));
        }
        if (c.usedBy.contains(u.id)) {
            return StubServer.json(Json.obj("message", "You have already used this coupon"));
        }
        boolean owned = c.productType == 2 ? ownsBook(u.id, c.productId, r.now) : activeItem(u.id, c.productType, c.productId, r.now) != null;
        if (owned) {
            return StubServer.json(Json.obj("message", "You already own this item", "id", c.productId, "type", (long) c.productType));
        }
        Data.Order o = grant(u, "coupon " + c.code, c.productType, c.productId, c.duration, r.now);
        c.usedBy.add(u.id);
        return StubServer.json(Json.obj("coupon_id", c.id, "id", c.productId, "type", (long) c.productType,
                "order_id", o.id, "message", "Coupon applied"));
    }

    private Map<String, Object> planJson(Data.Plan p) {
        List<Object> durations = new ArrayList<>();
        if (p.days > 0) {
            durations.add(Json.obj("duration_days", (long) p.days, "sale_price", p.dayPrice));
        }
        for (int i = 0; i < p.months.length; i++) {
            durations.add(Json.obj("name", p.months[i] + (p.months[i] == 1 ? " Month" : " Months"),
                    "duration", (long) p.months[i], "sale_price", p.prices[i], "list_price", (double) Math.round(p.prices[i] * 1.2)));
        }
        return Json.obj("id", p.id, "subscription_id", p.id, "subscription_name", p.name,
                "short_description", p.description, "rentals", Json.obj("enabled", true, "durations", durations),
                "sale", Json.obj("enabled", false, "sale_price", 0.0));
    }

    private StubServer.Resp subscriptions(StubServer.Req r) {
        List<Object> plans = new ArrayList<>();
        for (Data.Plan p : d.plans.values()) {
            plans.add(planJson(p));
        }
        return StubServer.json(Json.obj("calveno_subscription", plans));
    }

    private StubServer.Resp subscription(StubServer.Req r) {
        Data.Plan p = d.plans.get(r.l("subscription_id", 0));
        return StubServer.json(p == null ? Json.obj("message", "Plan not found") : planJson(p));
    }
}
