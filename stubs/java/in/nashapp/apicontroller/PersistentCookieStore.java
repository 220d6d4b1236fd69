// Stand-in for in.nashapp.apicontroller.PersistentCookieStore (from the same HTTP helper library),
// written from the app's callers: a java.net.CookieStore handed to
// java.net.CookieManager(store, CookiePolicy.ACCEPT_ALL) whose cookies survive app restarts.
package in.nashapp.apicontroller;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistentCookieStore implements CookieStore {

    private static final String PREFERENCES = "ApiControllerCookies";
    private static final String KEY = "cookies";

    /**
     * One set of cookies for the whole process: the app builds a new PersistentCookieStore in
     * several places, and every one of them must see what the others stored. Matching by
     * domain/path and dropping expired cookies are left to the platform's default store; saved
     * mirrors it with the URI and the absolute expiry time of each cookie, for writing to the
     * preferences.
     */
    private static CookieStore memory;
    private static Map<String, Saved> saved;
    private static SharedPreferences preferences;

    private static class Saved {
        URI uri;
        HttpCookie cookie;
        long expiresAt;

        Saved(URI uri, HttpCookie cookie, long expiresAt) {
            this.uri = uri;
            this.cookie = cookie;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The first store built in the process loads the cookies saved earlier in the app's private
     * preferences.
     */
    public PersistentCookieStore(Context context) {
        synchronized (PersistentCookieStore.class) {
            if (memory == null) {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                memory = new CookieManager().getCookieStore();
                saved = new LinkedHashMap<String, Saved>();
                load();
            }
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        synchronized (PersistentCookieStore.class) {
            memory.add(uri, cookie);
            saved.remove(key(cookie));
            if (cookie.getMaxAge() != 0) {
                long expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
                saved.put(key(cookie), new Saved(uri, cookie, expiresAt));
            }
            save();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        synchronized (PersistentCookieStore.class) {
            return memory.get(uri);
        }
    }

    @Override
    public List<HttpCookie> getCookies() {
        synchronized (PersistentCookieStore.class) {
            return memory.getCookies();
        }
    }

    @Override
    public List<URI> getURIs() {
        synchronized (PersistentCookieStore.class) {
            return memory.getURIs();
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        synchronized (PersistentCookieStore.class) {
            boolean removed = memory.remove(uri, cookie);
            saved.remove(key(cookie));
            save();
            return removed;
        }
    }

    @Override
    public boolean removeAll() {
        synchronized (PersistentCookieStore.class) {
            boolean removed = memory.removeAll();
            saved.clear();
            save();
            return removed;
        }
    }

    /**
     * Same identity as HttpCookie.equals: name and domain ignoring case, and path.
     */
    private static String key(HttpCookie cookie) {
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase();
        return cookie.getName().toLowerCase() + "\n" + domain + "\n" + cookie.getPath();
    }

    /**
     * Writes every cookie that has not expired. Session cookies (max-age -1) are kept too.
     */
    private static void save() {
        JSONArray array = new JSONArray();
        Iterator<Saved> iterator = saved.values().iterator();
        while (iterator.hasNext()) {
            Saved s = iterator.next();
            if (s.expiresAt != -1 && s.expiresAt <= System.currentTimeMillis()) {
                iterator.remove();
                continue;
            }
            try {
                HttpCookie c = s.cookie;
                JSONObject o = new JSONObject();
                o.put("uri", s.uri == null ? null : s.uri.toString());
                o.put("name", c.getName());
                o.put("value", c.getValue());
                o.put("domain", c.getDomain());
                o.put("path", c.getPath());
                o.put("expires_at", s.expiresAt);
                o.put("secure", c.getSecure());
                o.put("http_only", c.isHttpOnly());
                o.put("version", c.getVersion());
                o.put("comment", c.getComment());
                o.put("comment_url", c.getCommentURL());
                o.put("portlist", c.getPortlist());
                o.put("discard", c.getDiscard());
                array.put(o);
            } catch (Exception e) {
                // A cookie that cannot be written is only kept in memory.
            }
        }
        preferences.edit().putString(KEY, array.toString()).apply();
    }

    /**
     * Restores each saved cookie with the domain it was stored with and max-age set to the time
     * left until its saved expiry; expired ones are skipped.
     */
    private static void load() {
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject o = array.getJSONObject(i);
                    long expiresAt = o.getLong("expires_at");
                    long maxAge = -1;
                    if (expiresAt != -1) {
                        maxAge = (expiresAt - System.currentTimeMillis()) / 1000;
                        if (maxAge <= 0) {
                            continue;
                        }
                    }
                    HttpCookie c = new HttpCookie(o.getString("name"), optString(o, "value"));
                    c.setDomain(optString(o, "domain"));
                    c.setPath(optString(o, "path"));
                    c.setMaxAge(maxAge);
                    c.setSecure(o.optBoolean("secure"));
                    c.setHttpOnly(o.optBoolean("http_only"));
                    c.setVersion(o.optInt("version"));
                    c.setComment(optString(o, "comment"));
                    c.setCommentURL(optString(o, "comment_url"));
                    c.setPortlist(optString(o, "portlist"));
                    c.setDiscard(o.optBoolean("discard"));
                    String uri = optString(o, "uri");
                    URI u = uri == null ? null : new URI(uri);
                    memory.add(u, c);
                    saved.put(key(c), new Saved(u, c, expiresAt));
                } catch (Exception e) {
                    // A damaged entry is dropped.
                }
            }
        } catch (Exception e) {
            // Nothing saved yet, or unreadable: start empty.
        }
    }

    private static String optString(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name);
    }
}
