// Stand-in for the epublibdroid EpubReaderView: a WebView that reads an EPUB with epublib
// (nl.siegmann.epublib) and shows one chapter (one spine item) at a time. Images, styles and links
// of the book are served from the book itself under a made-up base URL. A horizontal swipe goes to
// the next or previous chapter (or reports the end or start of the book), a tap reports OnSingleTap
// and a long press turns selection mode on. A selection is located by its text and the number of
// times that text occurs before it in the chapter; Annotate highlights such a location.
package in.nashapp.epublibdroid;

import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import net.sf.jazzlib.ZipFile;

/**
 * OpenEpubFile fills ChapterList from the book's spine and names each entry from the table of
 * contents, then from the resource's title, then from its position. showChapter then loads the
 * current entry with the theme's style inserted after its head tag, and with a base URL built from
 * the entry's href. A request under that base URL is served from the book's resources when the
 * book has that href. A link to a spine entry goes to the top of that chapter instead of leaving
 * the view. GotoPosition and SetTheme share chapterNumber and pendingProgress with the page
 * callbacks: a newly loaded chapter scrolls to pendingProgress once its page finishes, and
 * scrolling reports progress as fractions of the content height.
 */
public class EpubReaderView extends WebView {

    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    public static final int METHOD_HIGHLIGHT = 1;

    private static final String BASE_URL = "https://epub.invalid/";
    private static final Pattern HEAD = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);

    // Returns {text, index}: the selected text and how many times it occurs before the selection.
    private static final String SELECTION_JS = "(function(){var s=window.getSelection();"
            + "if(!s||s.rangeCount==0)return null;var r=s.getRangeAt(0),t=r.toString();if(!t)return null;"
            + "var p=document.createRange();p.setStart(document.body,0);p.setEnd(r.startContainer,r.startOffset);"
            + "var pre=p.toString(),n=0,i=pre.indexOf(t);while(i>=0){n++;i=pre.indexOf(t,i+1);}"
            + "return {text:t,index:n};})()";

    // Wraps occurrence number d.index of d.text in spans with the given background colour.
    private static final String HIGHLIGHT_JS = "(function(s,c){var d;try{d=JSON.parse(s);}catch(e){return;}"
            + "if(!d||!d.text)return;var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false),"
            + "nodes=[],full='';while(w.nextNode()){nodes.push([w.currentNode,full.length]);full+=w.currentNode.nodeValue;}"
            + "var pos=-1;for(var i=0;i<=(d.index||0);i++){pos=full.indexOf(d.text,pos+1);if(pos<0)return;}"
            + "var end=pos+d.text.length;for(var k=0;k<nodes.length;k++){var n=nodes[k][0],a=nodes[k][1],"
            + "b=a+n.nodeValue.length;if(b<=pos||a>=end)continue;var r=document.createRange();"
            + "r.setStart(n,Math.max(pos,a)-a);r.setEnd(n,Math.min(end,b)-a);"
            + "var m=document.createElement('span');m.style.backgroundColor=c;r.surroundContents(m);}})";

    public interface EpubReaderListener {
        void OnPageChangeListener(int chapterNumber, int chapterSize, float progressStart, float progressEnd);

        void OnChapterChangeListener(int chapterNumber);

        void OnTextSelectionModeChangeListner(Boolean mode);

        void OnLinkClicked(String url);

        void OnBookStartReached();

        void OnBookEndReached();

        void OnSingleTap();
    }

    public static class Chapter {
        private final String name;
        private final String href;
        private final String content;

        Chapter(String name, String href, String content) {
            this.name = name;
            this.href = href;
            this.content = content;
        }

        public String getName() {
            return name;
        }
    }

    public List<Chapter> ChapterList = new ArrayList<>();

    private Book book;
    private EpubReaderListener listener;
    private int chapterNumber;
    private float pendingProgress;
    private int theme = THEME_LIGHT;
    private boolean selectionMode;
    private String selectedText = "";
    private final GestureDetector gestures;

    public EpubReaderView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Resource resource = resourceFor(url);
                if (resource == null) {
                    return null;
                }
                try {
                    String type = resource.getMediaType() == null ? null : resource.getMediaType().getName();
                    return new WebResourceResponse(type, null, new ByteArrayInputStream(resource.getData()));
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int chapter = chapterFor(url);
                if (chapter >= 0) {
                    GotoPosition(chapter, 0);
                } else if (listener != null) {
                    listener.OnLinkClicked(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                scrollToProgress(pendingProgress);
                reportPage();
                if (listener != null) {
                    listener.OnChapterChangeListener(chapterNumber);
                }
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.OnSingleTap();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!selectionMode) {
                    selectionMode = true;
                    if (listener != null) {
                        listener.OnTextSelectionModeChangeListner(true);
                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || selectionMode) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) < getWidth() / 4f || Math.abs(dx) < Math.abs(dy)) {
                    return false;
                }
                if (dx < 0) {
                    if (chapterNumber < ChapterList.size() - 1) {
                        GotoPosition(chapterNumber + 1, 0);
                    } else if (listener != null) {
                        listener.OnBookEndReached();
                    }
                } else {
                    if (chapterNumber > 0) {
                        GotoPosition(chapterNumber - 1, 1);
                    } else if (listener != null) {
                        listener.OnBookStartReached();
                    }
                }
                return true;
            }
        });
    }

    public void OpenEpubFile(String path) {
        ChapterList.clear();
        chapterNumber = 0;
        pendingProgress = 0;
        try {
            // Read through the zip's central directory, so a file that is not a zip (epublib throws
            // or finds no entries) fails at once and shows no book.
            ZipFile zip = new ZipFile(path);
            try {
                book = new EpubReader().readEpub(zip);
            } finally {
                zip.close();
            }
        } catch (IOException | RuntimeException e) {
            book = null;
            return;
        }
        Map<String, String> titles = new HashMap<>();
        collectTitles(book.getTableOfContents().getTocReferences(), titles);
        for (SpineReference reference : book.getSpine().getSpineReferences()) {
            Resource resource = reference.getResource();
            if (resource == null) {
                continue;
            }
            String name = titles.get(resource.getHref());
            if (name == null || name.isEmpty()) {
                name = resource.getTitle();
            }
            if (name == null || name.isEmpty()) {
                name = "Chapter " + (ChapterList.size() + 1);
            }
            String content;
            try {
                String encoding = resource.getInputEncoding() == null ? "UTF-8" : resource.getInputEncoding();
                content = new String(resource.getData(), encoding);
            } catch (IOException e) {
                content = "";
            }
            ChapterList.add(new Chapter(name, resource.getHref(), content));
        }
        showChapter();
    }

    public void setEpubReaderListener(EpubReaderListener listener) {
        this.listener = listener;
    }

    // progress: 0 is the top of the chapter, 1 its end.
    public void GotoPosition(int chapter, float progress) {
        if (chapter < 0 || chapter >= ChapterList.size()) {
            return;
        }
        pendingProgress = progress;
        if (chapter == chapterNumber) {
            scrollToProgress(progress);
        } else {
            chapterNumber = chapter;
            showChapter();
        }
    }

    public int GetChapterNumber() {
        return chapterNumber;
    }

    public String GetChapterContent() {
        if (chapterNumber < 0 || chapterNumber >= ChapterList.size()) {
            return "";
        }
        return ChapterList.get(chapterNumber).content;
    }

    public int GetTheme() {
        return theme;
    }

    public void SetTheme(int theme) {
        this.theme = theme;
        showChapter();
    }

    // Reads the current selection; getSelectedText returns it once the page has answered.
    public void ProcessTextSelection() {
        final int chapter = chapterNumber;
        evaluateJavascript(SELECTION_JS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    JSONObject selection = new JSONObject(value);
                    JSONObject result = new JSONObject();
                    result.put("SelectedText", selection.getString("text"));
                    result.put("ChapterNumber", chapter);
                    result.put("DataString", selection.toString());
                    selectedText = result.toString();
                } catch (JSONException | NullPointerException e) {
                    selectedText = "";
                }
            }
        });
    }

    // JSON text: {"SelectedText": ..., "ChapterNumber": ..., "DataString": <location for Annotate>}.
    public String getSelectedText() {
        return selectedText;
    }

    public void ExitSelectionMode() {
        evaluateJavascript("window.getSelection().removeAllRanges()", null);
        if (selectionMode) {
            selectionMode = false;
            if (listener != null) {
                listener.OnTextSelectionModeChangeListner(false);
            }
        }
    }

    public void Annotate(String json, int method, String hexColor) {
        if (method != METHOD_HIGHLIGHT) {
            return;
        }
        evaluateJavascript(HIGHLIGHT_JS + "(" + JSONObject.quote(json) + "," + JSONObject.quote(hexColor) + ")", null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportPage();
    }

    private void showChapter() {
        if (chapterNumber < 0 || chapterNumber >= ChapterList.size()) {
            return;
        }
        Chapter chapter = ChapterList.get(chapterNumber);
        String style = theme == THEME_DARK
                ? "<style>html,body{background:#000000;color:#dddddd;}a{color:#8ab4f8;}img{max-width:100%;height:auto;}</style>"
                : "<style>html,body{background:#ffffff;color:#000000;}img{max-width:100%;height:auto;}</style>";
        Matcher head = HEAD.matcher(chapter.content);
        String html = head.find()
                ? chapter.content.substring(0, head.end()) + style + chapter.content.substring(head.end())
                : style + chapter.content;
        loadDataWithBaseURL(BASE_URL + chapter.href, html, "text/html", "UTF-8", null);
    }

    private void scrollToProgress(float progress) {
        evaluateJavascript("window.scrollTo(0," + progress
                + "*Math.max(0,document.documentElement.scrollHeight-window.innerHeight))", null);
    }

    private void reportPage() {
        if (listener == null || ChapterList.isEmpty()) {
            return;
        }
        float total = getContentHeight() * getResources().getDisplayMetrics().density;
        float start = total > 0 ? Math.min(1f, getScrollY() / total) : 0f;
        float end = total > 0 ? Math.min(1f, (getScrollY() + getHeight()) / total) : 1f;
        listener.OnPageChangeListener(chapterNumber, ChapterList.size(), start, end);
    }

    private Resource resourceFor(String url) {
        if (book == null || url == null || !url.startsWith(BASE_URL)) {
            return null;
        }
        return book.getResources().getByHref(hrefOf(url));
    }

    private int chapterFor(String url) {
        if (url == null || !url.startsWith(BASE_URL)) {
            return -1;
        }
        String href = hrefOf(url);
        for (int i = 0; i < ChapterList.size(); i++) {
            if (href.equals(ChapterList.get(i).href)) {
                return i;
            }
        }
        return -1;
    }

    private static String hrefOf(String url) {
        String href = url.substring(BASE_URL.length());
        int cut = href.indexOf('#');
        if (cut >= 0) {
            href = href.substring(0, cut);
        }
        cut = href.indexOf('?');
        if (cut >= 0) {
            href = href.substring(0, cut);
        }
        return Uri.decode(href);
    }

    private static void collectTitles(List<TOCReference> references, Map<String, String> titles) {
        for (TOCReference reference : references) {
            Resource resource = reference.getResource();
            if (resource != null && !titles.containsKey(resource.getHref())) {
                titles.put(resource.getHref(), reference.getTitle());
            }
            collectTitles(reference.getChildren(), titles);
        }
    }
}
