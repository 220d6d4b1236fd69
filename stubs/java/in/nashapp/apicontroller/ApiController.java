// Stand-in for in.nashapp.apicontroller.ApiController (an HTTP helper library that no registry here
// serves), written from the app's callers in function/CommonFunctions.java: GET/POST returning the
// response body, and downloads to a file, over java.net.HttpURLConnection.
package in.nashapp.apicontroller;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiController {

    private static final String FILE_PREFIX = "file://";
    private static final int MAX_REDIRECTS = 10;

    /**
     * Cookies go through the process-wide CookieHandler, which HttpURLConnection consults by
     * itself. When none is installed yet, a CookieManager over PersistentCookieStore is installed,
     * so the session cookie of the first login survives until the app installs its own.
     */
    public ApiController(Context context) {
        synchronized (ApiController.class) {
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL));
            }
        }
    }

    /**
     * The params are appended to the url as a URL-encoded query string. Returns the response body
     * read as UTF-8, or "" on any failure. The cookie flag does not switch cookies off: the app's
     * login and sync calls pass false and still rely on the session cookie.
     */
    public String GetRequest(String url, HashMap<String, String> params, boolean cookie) {
        return request(url, params, false);
    }

    /**
     * Sends the params as a form body, or as multipart/form-data when a value is a file:// path of
     * an existing file (that part is uploaded as the file). Returns the body or "" on any failure.
     */
    public String PostRequest(String url, HashMap<String, String> params, boolean cookie) {
        return request(url, params == null ? new HashMap<String, String>() : params, true);
    }

    /** A GET with the params as query, or a POST of them; the body read as UTF-8, or "" on any failure. */
    private String request(String url, HashMap<String, String> params, boolean post) {
        try {
            HttpURLConnection conn = post ? connect(url, params) : connect(withQuery(url, params), null);
            try {
                return new String(readAll(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * GETs url into destPath and returns the path written, or "" on failure. A destPath whose file
     * name has no extension gets one from the response (see withExtension).
     */
    public String DownloadFile(String url, String destPath) {
        try {
            return download(connect(url, null), destPath, url);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * POSTs params like PostRequest and saves the response into destPath. Returns the path written,
     * or "" on failure.
     */
    public String PostDownload(String url, String destPath, HashMap<String, String> params, boolean cookie) {
        try {
            return download(connect(url, params == null ? new HashMap<String, String>() : params), destPath, null);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opens the request (a POST when postParams is not null) and follows redirects, also between
     * http and https. A 301/302/303 answer to a POST is followed with a GET, as browsers do.
     * Answers of 400 and above throw.
     */
    private HttpURLConnection connect(String url, HashMap<String, String> postParams) throws IOException {
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            if (postParams != null) {
                writePost(conn, postParams);
            }
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && code != 304 && conn.getHeaderField("Location") != null) {
                url = new URL(new URL(url), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                if (code != 307 && code != 308) {
                    postParams = null;
                }
                continue;
            }
            if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            return conn;
        }
        throw new IOException("Too many redirects");
    }

    private void writePost(HttpURLConnection conn, HashMap<String, String> params) throws IOException {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        boolean multipart = false;
        for (String value : params.values()) {
            if (uploadFile(value) != null) {
                multipart = true;
            }
        }
        if (!multipart) {
            byte[] body = encode(params).getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return;
        }

        // Parts are byte arrays or Files; the total length is known up front, so the body is
        // streamed with a fixed length rather than chunked.
        String boundary = "----ApiControllerBoundary" + System.currentTimeMillis();
        List<Object> parts = new ArrayList<Object>();
        long length = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = entry.getKey().replace("\"", "%22");
            File file = uploadFile(entry.getValue());
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
            byte[] headBytes;
            if (file != null) {
                headBytes = (head + "; filename=\"" + file.getName().replace("\"", "%22") + "\"\r\nContent-Type: "
                        + mimeType(file) + "\r\n\r\n").getBytes("UTF-8");
                parts.add(headBytes);
                parts.add(file);
                length += headBytes.length + file.length();
            } else {
                String value = entry.getValue() == null ? "" : entry.getValue();
                headBytes = (head + "\r\n\r\n" + value).getBytes("UTF-8");
                parts.add(headBytes);
                length += headBytes.length;
            }
            parts.add("\r\n".getBytes("UTF-8"));
            length += 2;
        }
        byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        parts.add(end);
        length += end.length;

        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(length);
        OutputStream out = conn.getOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (Object part : parts) {
            if (part instanceof File) {
                InputStream in = new FileInputStream((File) part);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write((byte[]) part);
            }
        }
        out.close();
    }

    /**
     * Saves the answer to destPath (with the extension rule applied) and returns the path. A
     * partly written file is removed when the transfer fails.
     */
    private String download(HttpURLConnection conn, String destPath, String url) throws IOException {
        String path = withExtension(destPath, conn, url);
        File dest = new File(path);
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return path;
        } catch (IOException e) {
            dest.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Extension rule: a destPath whose file name already has a '.' is kept as it is. Otherwise the
     * name gets the part of the Content-Disposition file name from its first '.' (so
     * "x.encrypt.pdf" gives ".encrypt.pdf"), else the extension of the Content-Type (not for
     * application/octet-stream), else for GET downloads the extension of the url's file name.
     * Callers read the type of the saved file from the returned path (e.g. "zip" is unpacked).
     */
    private String withExtension(String destPath, HttpURLConnection conn, String url) {
        if (new File(destPath).getName().contains(".")) {
            return destPath;
        }
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null) {
            int at = disposition.toLowerCase().indexOf("filename=");
            if (at >= 0) {
                String fileName = disposition.substring(at + "filename=".length()).trim();
                if (fileName.startsWith("\"")) {
                    int close = fileName.indexOf('"', 1);
                    fileName = close > 0 ? fileName.substring(1, close) : fileName.substring(1);
                } else if (fileName.contains(";")) {
                    fileName = fileName.substring(0, fileName.indexOf(';')).trim();
                }
                fileName = new File(fileName).getName();
                int dot = fileName.indexOf('.');
                if (dot >= 0 && dot < fileName.length() - 1) {
                    return destPath + fileName.substring(dot);
                }
            }
        }
        String type = conn.getContentType();
        if (type != null) {
            type = type.split(";")[0].trim().toLowerCase();
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext != null && !ext.isEmpty() && !type.equals("application/octet-stream")) {
                return destPath + "." + ext;
            }
        }
        if (url != null) {
            String path = conn.getURL().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.lastIndexOf('.') > 0 && name.lastIndexOf('.') < name.length() - 1) {
                return destPath + name.substring(name.lastIndexOf('.')).toLowerCase();
            }
        }
        return destPath;
    }

    private static File uploadFile(String value) {
        if (value != null && value.startsWith(FILE_PREFIX)) {
            File file = new File(value.substring(FILE_PREFIX.length()));
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static String mimeType(File file) {
        String name = file.getName();
        String type = null;
        if (name.lastIndexOf('.') >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        }
        return type == null ? "application/octet-stream" : type;
    }

    private static String withQuery(String url, HashMap<String, String> params) throws IOException {
        String query = params == null ? "" : encode(params);
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(HashMap<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
