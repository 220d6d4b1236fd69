/*
 * Maps each /sync/ path to a handler that resolves the signed-in user through StubServer.user and
 * answers with the plain not-signed-in text when there is none. The record tables share one
 * handler driven by the method parameter. "add" inserts a row and fills in the fields that were
 * sent. "edit" works on a copy, checks its references, and sets the revision to the larger of one
 * above the stored value and the value sent. An empty method or "retrieve" returns the user's
 * rows, and any other method gets an error message. Sent text is converted by value() according to
 * the column's type letter, falling back to 0, 0.0 or the request time on bad input.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the backend's sync endpoints under WEBSITE_URL/sync (responses encrypted except
 * feedback.php): server time, orders, external apps, offering, the record tables with the revision
 * protocol (subjects, documents, document files, tags, addons, quiz attempts, the
 * submitted ones graded before the next retrieve),
 * document_full, tracking upload, cloud messaging token, feedback and the cloud service address.
 */
final class Sync {

    private final StubServer s;
    private final Data d;

    Sync(StubServer s) {
        this.s = s;
        this.d = s.data;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("/sync/time.php", r -> StubServer.enc(Json.obj("time", r.now)));
        routes.put("/sync/order.php", this::orders);
        routes.put("/sync/external_app.php", this::externalApps);
        routes.put("/sync/offering.php", this::offering);
        routes.put("/sync/document_subject.php", r -> table(r, d.subjects, "subject_id_list"));
        routes.put("/sync/document.php", r -> table(r, d.documents, "document_id_list"));
        routes.put("/sync/document_file.php", r -> table(r, d.documentFiles, "document_file_id_list"));
        routes.put("/sync/document_tag.php", r -> table(r, d.tags, "document_tag_id_list"));
        routes.put("/sync/document_addon.php", r -> table(r, d.addons, "document_addon_id_list"));
        routes.put("/sync/document_quiz.php", r -> table(r, d.quizzes, "attempt_id_list"));
        routes.put("/sync/document_full.php", this::documentFull);
        routes.put("/sync/document_tracking.php", this::tracking);
        routes.put("/sync/cloud_messaging.php", this::cloudMessaging);
        routes.put("/sync/feedback.php", this::feedback);
        routes.put("/sync/cloud_file.php", this::cloudFile);
    }

    private StubServer.Resp orders(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        return StubServer.enc(s.store.orderItemRecords(u.id, r.l("modified_after", Long.MIN_VALUE)));
    }

    /** Applications of the user's institute (users without one get none). */
    private StubServer.Resp externalApps(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        List<Object> apps = new ArrayList<>();
        if (!u.profile.get("college_id").equals("0")) {
            apps.add(Json.obj("application_name", "Quiz and Assessment",
                    "application_thumbnail_url", s.website + "/image.php?seed=quiz",
                    "application_autologin_url", s.website + "/user/index.php?page=assessment"));
        }
        return StubServer.enc(Json.obj("status", 1L, "applications", apps));
    }

    private StubServer.Resp offering(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        return StubServer.enc(Json.obj("status", 1L, "org_type", Long.parseLong(u.profile.get("org_type")),
                "videoken", 0L, "ai_tool", 1L));
    }

    static Object value(char type, String raw, long now) {
        raw = raw == null ? "" : raw.trim();
        switch (type) {
            case 'S':
                return raw;
            case 'D':
                try {
                    return Double.parseDouble(raw);
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            case 'T':
                try {
                    long v = Long.parseLong(raw);
                    return v > 0 ? v : now;
                } catch (NumberFormatException e) {
                    try {
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        f.setTimeZone(Data.ZONE);
                        return f.parse(raw).getTime();
                    } catch (Exception e2) {
                        return now;
                    }
                }
            default:
                if (raw.equalsIgnoreCase("true")) {
                    return 1L;
                }
                if (raw.equalsIgnoreCase("false")) {
                    return 0L;
                }
                try {
                    return Long.parseLong(raw);
                } catch (NumberFormatException e) {
                    try {
                        return (long) Double.parseDouble(raw);
                    } catch (NumberFormatException e2) {
                        return 0L;
                    }
                }
        }
    }

    private Map<String, Object> owned(Data.Table t, long id, long userId) {
        Map<String, Object> row = t.rows.get(id);
        return row != null && ((Long) row.get("_user")) == userId ? row : null;
    }

    /** The user's "All Subjects" subject id (0 if missing). */
    long allSubjectsId(long userId) {
        for (Map<String, Object> row : d.subjects.rows.values()) {
            if ((Long) row.get("_user") == userId && "All Subjects".equals(row.get("subject_name"))
                    && (Long) row.get("is_deleted") == 0) {
                return (Long) row.get("subject_id");
            }
        }
        return 0;
    }

    /** Checks the references of a record sent by the app; null when fine, else the problem. */
    private String checkReferences(Data.Table t, StubServer.Req r, Map<String, Object> row, long userId) {
        if (t == d.documents) {
            if (owned(d.subjects, (Long) row.get("subject_id"), userId) == null) {
                row.put("subject_id", allSubjectsId(userId));
            }
        } else if (t == d.documentFiles || t == d.tags) {
            if (owned(d.documents, (Long) row.get("document_id"), userId) == null) {
                return "Unknown document";
            }
        } else if (t == d.addons) {
            if (owned(d.documents, (Long) row.get("source_document_id"), userId) == null) {
                return "Unknown source document";
            }
        }
        return null;
    }

    /**
     * One record table: retrieve (one by id, or the list changed after modified_after plus the ids
     * in the list parameter, deleted rows included), add and edit; every edit bumps
     * revision_number_data and the change time.
     */
    private StubServer.Resp table(StubServer.Req r, Data.Table t, String listParam) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        String method = r.p("method");
        if (method.equals("add")) {
            Map<String, Object> row = d.insert(t, u.id, r.now);
            for (String f : t.fields) {
                if (!f.equals(t.idKey) && !f.equals("user_id") && r.has(f)) {
                    row.put(f, value(t.type(f), r.p(f), r.now));
                }
            }
            row.put("revision_number_data", Math.max(1L, (Long) row.get("revision_number_data")));
            if (t == d.subjects) {
                row.put("modify_access", 1L);
            }
            String problem = checkReferences(t, r, row, u.id);
            if (problem != null) {
                t.rows.remove(row.get(t.idKey));
                return StubServer.enc(Json.obj("message", problem));
            }
            if (t == d.subjects || t == d.documents) {
                return StubServer.enc(Json.obj(t.idKey, row.get(t.idKey)));
            }
            return StubServer.enc(Json.obj(t.idKey, row.get(t.idKey), "revision_number_data", row.get("revision_number_data")));
        }
        if (method.equals("edit")) {
            Map<String, Object> row = owned(t, r.l(t.idKey, 0), u.id);
            if (row == null) {
                return StubServer.enc(Json.obj("message", "Record not found"));
            }
            if (t == d.subjects && (Long) row.get("modify_access") == 0) {
                // a protected subject stays as it is; the reply carries its current revision
                return StubServer.enc(Json.obj("revision_number_data", row.get("revision_number_data")));
            }
            Map<String, Object> updated = new java.util.LinkedHashMap<>(row);
            for (String f : t.fields) {
                if (!f.equals(t.idKey) && !f.equals("user_id") && !f.equals("created_at") && r.has(f)) {
                    updated.put(f, value(t.type(f), r.p(f), r.now));
                }
            }
            String problem = checkReferences(t, r, updated, u.id);
            if (problem != null) {
                return StubServer.enc(Json.obj("message", problem));
            }
            long revision = Math.max((Long) row.get("revision_number_data") + 1,
                    (Long) value('L', r.p("revision_number_data"), r.now));
            updated.put("revision_number_data", revision);
            if (!r.has("last_updated_at")) {
                updated.put("last_updated_at", r.now);
            }
            updated.put("_changed", r.now);
            row.putAll(updated);
            return StubServer.enc(Json.obj("revision_number_data", revision));
        }
        if (!method.isEmpty() && !method.equals("retrieve")) {
            return StubServer.enc(Json.obj("message", "Unknown method " + method));
        }
        if (r.has(t.idKey)) {
            Map<String, Object> row = owned(t, r.l(t.idKey, 0), u.id);
            return StubServer.enc(row == null ? Json.obj() : Data.record(t, row));
        }
        if (t == d.quizzes) {
            // submitted attempts are graded between syncs: processed (2, as the app reads it) with
            // a new revision, so the app's next sync fetches them and opens their reports
            for (Map<String, Object> row : t.rows.values()) {
                if ((Long) row.get("_user") == u.id && (Long) row.get("is_submitted") != 0 && (Long) row.get("is_processed") == 0) {
                    row.put("is_processed", 2L);
                    row.put("revision_number_data", (Long) row.get("revision_number_data") + 1);
                    row.put("last_updated_at", r.now);
                    row.put("_changed", r.now);
                }
            }
        }
        long after = r.l("modified_after", Long.MIN_VALUE);
        Set<Long> ids = new HashSet<>();
        for (String id : r.p(listParam).split(",")) {
            try {
                ids.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                // "-1" and blanks just keep the list non-empty
            }
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : t.rows.values()) {
            if ((Long) row.get("_user") == u.id && ((Long) row.get("_changed") > after || ids.contains((Long) row.get(t.idKey)))) {
                out.add(Data.record(t, row));
            }
        }
        return StubServer.enc(out);
    }

    private List<Object> records(Data.Table t, String key, long value, long userId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : t.rows.values()) {
            if ((Long) row.get("_user") == userId && (Long) row.get(key) == value) {
                out.add(Data.record(t, row));
            }
        }
        return out;
    }

    /** A document with its files, addons and tags. */
    Map<String, Object> documentFull(long documentId, long userId) {
        Map<String, Object> doc = owned(d.documents, documentId, userId);
        if (doc == null) {
            return Json.obj();
        }
        return Json.obj("document", Data.record(d.documents, doc),
                "document_file", records(d.documentFiles, "document_id", documentId, userId),
                "document_addon", records(d.addons, "source_document_id", documentId, userId),
                "document_tag", records(d.tags, "document_id", documentId, userId));
    }

    private StubServer.Resp documentFull(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        return StubServer.enc(documentFull(r.l("document_id", 0), u.id));
    }

    @SuppressWarnings("unchecked")
    private StubServer.Resp tracking(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        if (!r.p("method").equals("upload")) {
            return StubServer.enc(Json.obj("status", 400L, "message", "Unknown method"));
        }
        List<Object> rows;
        try {
            rows = (List<Object>) Json.parse(r.p("data").isEmpty() ? "[]" : r.p("data"));
        } catch (RuntimeException e) {
            return StubServer.enc(Json.obj("status", 400L, "message", "Invalid data"));
        }
        for (Object o : rows) {
            if (o instanceof Map) {
                Map<String, Object> row = new java.util.LinkedHashMap<>((Map<String, Object>) o);
                row.put("_user", u.id);
                row.put("_received", r.now);
                d.tracking.add(row);
            }
        }
        return StubServer.enc(Json.obj("status", 200L, "count", (long) rows.size()));
    }

    private StubServer.Resp cloudMessaging(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        if (!r.p("token").isEmpty()) {
            u.fcmToken = r.p("token");
        }
        return StubServer.enc(Json.obj("status", 200L, "token", u.fcmToken));
    }

    private StubServer.Resp feedback(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        if (r.p("feedback").isEmpty()) {
            return StubServer.text("Feedback is empty");
        }
        d.feedback.add(Json.obj("user_id", u.id, "feedback", r.p("feedback"), "received", r.now));
        return StubServer.text("Feedback received");
    }

    private StubServer.Resp cloudFile(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        return StubServer.enc(Json.obj("url", s.website + "/cloud/index.php", "remember_me", s.remembermeOf(r, u),
                "cloud_space_used", s.cloud.used(u.id), "cloud_space_total", s.cloud.total(u.id, r.now)));
    }
}
