// Stand-in for the RadaeePDF library's PDFLayoutView, with no PDF engine behind it: a View that
// shows the current page number of the open Document ("Page 3 / 12") on a white page (dark when
// Global.dark_mode is set). A tap reports OnPDFBlankTapped, a horizontal swipe turns the page
// (OnPDFPageChanged). Search looks for the key in the pages' text and turns to the page found; in
// selection mode a drag selects the words of the page's text that lie between its start and end
// heights (the text taken as spread evenly down the page) and reports OnPDFSelectEnd; markup of
// the selection adds an annotation over its characters.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {

    public interface PDFLayoutListener {
        void OnPDFOpenURI(String uri);

        void OnPDFOpenJS(String js);

        void OnPDFOpenMovie(String path);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenAttachment(String path);

        void OnPDFOpen3D(String path);

        void OnPDFPageModified(int pageno);

        void onPDFSearchFinished(boolean found);

        void onPDFPageRendered(int pageno);

        void onPDFCacheRendered(int pageno);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);

        void OnPDFBlankTapped();

        void OnPDFSelectEnd(String text);
    }

    public float m_hold_x;
    public float m_hold_y;
    public float m_hold_docx;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Document doc;
    private PDFLayoutListener listener;
    private int currPage;
    private boolean selecting;
    private int selFrom = -1;
    private int selTo;
    private float downX;
    private float downY;
    private String findKey;
    private boolean findCase;
    private int findPage = -1;

    public PDFLayoutView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public boolean PDFOpen(Document doc, PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        currPage = 0;
        invalidate();
        return true;
    }

    public Document PDFGetDoc() {
        return doc;
    }

    public void PDFSetView(int style) {
    }

    public void PDFGotoPage(int pageno) {
        if (doc == null || doc.GetPageCount() == 0) {
            return;
        }
        int page = Math.max(0, Math.min(pageno, doc.GetPageCount() - 1));
        invalidate();
        if (page != currPage) {
            currPage = page;
            if (listener != null) {
                listener.OnPDFPageChanged(currPage);
            }
        }
    }

    public int PDFGetCurrPage() {
        return currPage;
    }

    // Turns text selection on, or off when it is on.
    public void PDFSetSelect() {
        selecting = !selecting;
        selFrom = -1;
    }

    public boolean PDFSetSelMarkup(int type) {
        return selFrom >= 0 && doc.GetPage(currPage).AddAnnotMarkup(selFrom, selTo, type);
    }

    public void PDFFindStart(String key, boolean match_case, boolean whole_word) {
        findKey = key;
        findCase = match_case;
        findPage = -1;
    }

    // Turns to the next page (dir 1) or previous one (-1) whose text holds the key, starting at the
    // current page for the first find.
    public void PDFFind(int dir) {
        boolean found = false;
        if (doc != null && findKey != null && !findKey.isEmpty()) {
            for (int p = findPage < 0 ? currPage : currPage + dir; p >= 0 && p < doc.GetPageCount(); p += dir) {
                String text = doc.GetPage(p).ObjsGetString(0, doc.GetPage(p).ObjsGetCharCount());
                if (findCase ? text.contains(findKey) : text.toLowerCase().contains(findKey.toLowerCase())) {
                    findPage = p;
                    PDFGotoPage(p);
                    found = true;
                    break;
                }
            }
        }
        if (listener != null) {
            listener.onPDFSearchFinished(found);
        }
    }

    public void PDFRemoveAnnot() {
    }

    public void PDFClose() {
        if (doc != null) {
            doc.Close();
        }
        doc = null;
        listener = null;
        currPage = 0;
    }

    // The selection's first character as a point of the page.
    public PDFLayout.PDFPos GetSelectedStartAnnotPos() {
        if (selFrom < 0) {
            return null;
        }
        PDFLayout.PDFPos pos = new PDFLayout.PDFPos();
        pos.y = doc.GetPageHeight(currPage) * (1 - selFrom / (float) doc.GetPage(currPage).ObjsGetCharCount());
        return pos;
    }

    // The page as the view lays it out, its height filling the view's.
    public VPage GetSelectedEndAnnotPos() {
        return selFrom < 0 ? null : new VPage(0, 0, getHeight() / doc.GetPageHeight(currPage), doc.GetPageHeight(currPage));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_hold_x = event.getX();
        m_hold_y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (doc != null && listener != null && selecting && getHeight() > 0) {
                    Page page = doc.GetPage(currPage);
                    String text = page.ObjsGetString(0, page.ObjsGetCharCount());
                    int from = (int) (text.length() * Math.max(0, Math.min(downY, event.getY())) / getHeight());
                    int to = (int) Math.ceil(text.length() * Math.min(getHeight(), Math.max(downY, event.getY())) / getHeight());
                    while (from > 0 && text.charAt(from - 1) != ' ') {
                        from--;
                    }
                    while (to < text.length() && text.charAt(to) != ' ') {
                        to++;
                    }
                    String sel = text.substring(Math.min(from, to), to).trim();
                    if (!sel.isEmpty()) {
                        selFrom = text.indexOf(sel, Math.min(from, to));
                        selTo = selFrom + sel.length();
                        listener.OnPDFSelectEnd(sel);
                    }
                }
                if (doc == null || listener == null || selecting) {
                    return true;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
                    listener.OnPDFBlankTapped();
                } else if (Math.abs(dx) > getWidth() / 4f && Math.abs(dx) > Math.abs(dy)) {
                    PDFGotoPage(dx < 0 ? currPage + 1 : currPage - 1);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Global.dark_mode ? Color.BLACK : Color.WHITE);
        if (doc == null || doc.GetPageCount() == 0) {
            return;
        }
        paint.setColor(Global.dark_mode ? Color.LTGRAY : Color.DKGRAY);
        canvas.drawText("Page " + (currPage + 1) + " / " + doc.GetPageCount(), getWidth() / 2f, getHeight() / 2f, paint);
    }
}
