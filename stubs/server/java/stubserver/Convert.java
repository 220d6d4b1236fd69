package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the two conversion services: OFFICE_CONVERT_URL (an office file, "uploaded_file",
 * answered as a PDF of its text) and WEBPAGE_PDF_URL (the page at "url", answered as a PDF of its
 * title and text; a web page renderer is not rebuilt). The PDFs are the stand-in's own (Files.pdf).
 * These routes read no stand-in data and run without its lock, so a page of the stand-in itself can
 * be fetched.
 */
final class Convert {

    /** The text parts of docx, pptx, xlsx and odt files. */
    private static final Pattern TEXT_PART = Pattern.compile(
            "word/document\\.xml|ppt/slides/slide\\d+\\.xml|xl/sharedStrings\\.xml|content\\.xml");
    private static final int LINE_CHARS = 70, PAGE_LINES = 40;

    void register(Map<String, StubServer.Route> routes) {
        routes.put("/convert/office.php", this::office);
        routes.put("/convert/webpage.php", this::webpage);
    }

    private StubServer.Resp office(StubServer.Req r) throws IOException {
        StubServer.Upload file = r.files.get("uploaded_file");
        if (file == null) {
            StubServer.Resp resp = StubServer.text("No file uploaded");
            resp.status = 400;
            return resp;
        }
        String name = file.filename.replaceAll("\\.[^.]*$", "");
        List<String> lines = new ArrayList<>();
        if (file.filename.matches("(?i).*\\.(docx|pptx|xlsx|odt)")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.data))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (TEXT_PART.matcher(e.getName()).matches()) {
                        // paragraphs, shared strings and headings end a line; other tags are taken out
                        lines.addAll(text(new String(zip.readAllBytes(), StandardCharsets.UTF_8)
                                .replaceAll("</(\\w+:)?(p|h|si)>", "\n")));
                    }
                }
            }
        } else {
            lines.addAll(readableRuns(file.data));
        }
        return StubServer.file(pdf(name, lines), name + ".pdf", "application/pdf");
    }

    private StubServer.Resp webpage(StubServer.Req r) {
        String html;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(r.p("url")).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException | IllegalArgumentException e) {
            StubServer.Resp resp = StubServer.text("The page can't be fetched: " + e.getMessage());
            resp.status = 502;
            return resp;
        }
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String title = t.find() ? text(t.group(1)).stream().findFirst().orElse("") : "";
        String body = html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br[^>]*>|</(p|div|h\\d|li|tr|table|ul|ol)>", "\n");
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.addAll(text(body));
        return StubServer.file(pdf(title, lines), "page.pdf", "application/pdf");
    }

    /** The non-empty lines of markup with its tags taken out and its entities read. */
    private static List<String> text(String markup) {
        List<String> out = new ArrayList<>();
        for (String line : markup.replaceAll("<[^>]*>", "").split("\n")) {
            line = line.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                    .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
            if (!line.isEmpty()) {
                out.add(line);
            }
        }
        return out;
    }

    /** Runs of at least four readable characters, as single bytes or as UTF-16LE (doc, ppt, xls). */
    private static List<String> readableRuns(byte[] data) {
        List<String> out = new ArrayList<>();
        for (int step = 1; step <= 2; step++) {
            StringBuilder run = new StringBuilder();
            for (int i = 0; i + step <= data.length; i += step) {
                int c = data[i] & 0xFF;
                boolean readable = c >= 0x20 && c < 0x7F && (step == 1 || data[i + 1] == 0);
                if (readable) {
                    run.append((char) c);
                }
                if ((!readable || i + 2 * step > data.length) && run.length() > 0) {
                    if (run.toString().trim().length() >= 4) {
                        out.add(run.toString().trim());
                    }
                    run.setLength(0);
                }
            }
        }
        return out;
    }

    /** The lines wrapped at word ends and laid out on A4 pages. */
    private static byte[] pdf(String title, List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        pages.add(page);
        for (String line : lines) {
            do {
                int cut = line.length() <= LINE_CHARS ? line.length() : line.lastIndexOf(' ', LINE_CHARS);
                cut = cut <= 0 ? Math.min(LINE_CHARS, line.length()) : cut;
                if (page.size() == PAGE_LINES) {
                    page = new ArrayList<>();
                    pages.add(page);
                }
                page.add(line.substring(0, cut));
                line = line.substring(cut).trim();
            } while (!line.isEmpty());
        }
        return Files.pdf(title, pages);
    }
}
