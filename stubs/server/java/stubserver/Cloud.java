package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stands in for the backend's cloud file server (R.string.DEFAULT_CLOUD_URL, also returned by
 * /sync/cloud_file.php): upload, download, download_thumb and delete of the files behind the user's
 * documents and document files, stored under <dataDir>/cloud/<user>/<document>/[<file>/], with the
 * user's quota.
 */
final class Cloud {

    private final StubServer s;
    private final Data d;

    Cloud(StubServer s) {
        this.s = s;
        this.d = s.data;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("/cloud/index.php", this::handle);
        routes.put("/cloud/", this::handle);
    }

    private static long size(File f) {
        return f != null && f.isFile() ? f.length() : 0;
    }

    long used(long userId) {
        long used = 0;
        for (Data.CloudFile c : d.cloud.values()) {
            if (c.userId == userId) {
                used += size(c.file) + size(c.thumb);
            }
        }
        return used;
    }

    /** The base quota plus the storage of the user's active subscriptions. */
    long total(long userId, long now) {
        return Data.BASE_QUOTA + s.store.subscriptionStorage(userId, now);
    }

    static String safeName(String name) {
        String n = new File(name.replace('\\', '/')).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.startsWith(".") ? "file" + n : n;
    }

    /** Stores a cloud copy (file and/or thumbnail) under the location base "/<user>/<doc>/[<file>/]". */
    Data.CloudFile put(long userId, String key, String base, String name, byte[] file, byte[] thumb, long revision)
            throws IOException {
        Data.CloudFile c = d.cloud.get(key);
        if (c == null) {
            c = new Data.CloudFile();
            c.userId = userId;
            d.cloud.put(key, c);
        }
        File dir = new File(s.dataDir, "cloud" + base);
        dir.mkdirs();
        if (file != null) {
            if (c.file != null) {
                c.file.delete();
            }
            c.name = safeName(name);
            c.file = new File(dir, c.name);
            java.nio.file.Files.write(c.file.toPath(), file);
        }
        if (thumb != null || c.thumb == null) {
            if (c.thumb != null) {
                c.thumb.delete();
            }
            byte[] t = thumb != null ? thumb : Files.png(120, 160, base + name);
            c.thumb = new File(dir, "thumb." + Files.sniffExtension(t));
            java.nio.file.Files.write(c.thumb.toPath(), t);
        }
        c.revision = revision;
        return c;
    }

    private StubServer.Resp handle(StubServer.Req r) throws IOException {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        if (r.has("user_id") && r.l("user_id", -1) != u.id) {
            return StubServer.enc(Json.obj("status", 403L, "message", "The user does not match the session"));
        }
        String method = r.p("method");
        long fileId = r.l("document_file_id", 0), docId = r.l("document_id", 0);
        Map<String, Object> row;
        String key, base;
        if (fileId > 0) {
            row = d.documentFiles.rows.get(fileId);
            docId = row == null ? 0 : (Long) row.get("document_id");
            key = "f" + fileId;
            base = "/" + u.id + "/" + docId + "/" + fileId + "/";
        } else {
            row = d.documents.rows.get(docId);
            key = "d" + docId;
            base = "/" + u.id + "/" + docId + "/";
        }
        if (row == null || (Long) row.get("_user") != u.id) {
            if (method.startsWith("download")) {
                return StubServer.notFound("Unknown document");
            }
            return StubServer.enc(Json.obj("status", 404L, "message", "Unknown document"));
        }
        Data.CloudFile c = d.cloud.get(key);
        switch (method) {
            case "upload": {
                StubServer.Upload file = r.files.get("document_file"), thumb = r.files.get("document_file_thumbnail");
                long incoming = (file == null ? 0 : file.data.length) + (thumb == null ? 0 : thumb.data.length);
                long replaced = c == null ? 0 : (file == null ? 0 : size(c.file)) + (thumb == null ? 0 : size(c.thumb));
                long used = used(u.id), total = total(u.id, r.now);
                if (used - replaced + incoming > total) {
                    return StubServer.enc(Json.obj("status", 507L, "message", "Your cloud storage is full",
                            "cloud_space_used", used, "cloud_space_total", total));
                }
                c = put(u.id, key, base, file == null ? null : file.filename, file == null ? null : file.data,
                        thumb == null ? null : thumb.data, r.l("revision_number_file", 0));
                return StubServer.enc(Json.obj("status", 200L,
                        "document_file_cloud_location", c.file == null ? base : base + c.name,
                        "document_file_thumbnail_cloud_location", base + c.thumb.getName(),
                        "cloud_space_used", used(u.id), "cloud_space_total", total));
            }
            case "download":
            case "download_thumb": {
                File f = c == null ? null : method.equals("download") ? c.file : c.thumb;
                if (f == null || !f.isFile()) {
                    return StubServer.notFound("No cloud copy");
                }
                String name = f.getName();
                String ext = name.substring(name.lastIndexOf('.') + 1);
                return StubServer.file(java.nio.file.Files.readAllBytes(f.toPath()), name,
                        name.contains(".encrypt.") ? "application/octet-stream" : Files.contentType(ext));
            }
            case "delete": {
                if (c != null) {
                    d.cloud.remove(key);
                    if (c.file != null) {
                        c.file.delete();
                    }
                    if (c.thumb != null) {
                        c.thumb.delete();
                    }
                }
                return StubServer.enc(Json.obj("status", 200L, "cloud_space_used", used(u.id),
                        "cloud_space_total", total(u.id, r.now)));
            }
            default:
                return StubServer.enc(Json.obj("status", 400L, "message", "Unknown method " + method));
        }
    }
}
