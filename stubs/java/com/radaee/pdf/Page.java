// Stand-in for the RadaeePDF library's Page, with no PDF engine behind it: a page's text objects
// are the text Document read from its content stream, laid out evenly from the top of the page to
// its bottom (character i at height (1 - i / length) of the page, in PDF points from the bottom);
// markup over a range of characters adds an annotation that the Document keeps for the page while
// it is open; rendering only fills the bitmap white.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Page {

    // An annotation as the reader inspects it when tapped: the stand-in's are text markup only.
    public static class Annotation {

        Annotation() {
        }

        public int GetDest() {
            return -1;
        }

        public String GetURI() {
            return null;
        }

        public String GetSound() {
            return null;
        }

        public boolean GetSoundData(int[] paras, String save_file) {
            return false;
        }

        public String GetMovie() {
            return null;
        }

        public boolean GetMovieData(String save_file) {
            return false;
        }

        public String Get3D() {
            return null;
        }

        public boolean Get3DData(String save_file) {
            return false;
        }

        public String GetAttachment() {
            return null;
        }

        public boolean GetAttachmentData(String save_file) {
            return false;
        }

        public boolean SetFillColor(int color) {
            return false;
        }

        public void SetLocked(boolean lock) {
        }

        public void SetReadOnly(boolean readonly) {
        }

        public boolean SetName(String name) {
            return false;
        }
    }

    private final String text;
    private final float height;
    private final java.util.List<Annotation> annots;

    Page(String text, float height, java.util.List<Annotation> annots) {
        this.text = text;
        this.height = height;
        this.annots = annots;
    }

    public void ObjsStart() {
    }

    public int ObjsGetCharCount() {
        return text.length();
    }

    public String ObjsGetString(int from, int to) {
        return text.substring(Math.max(0, Math.min(from, text.length())), Math.max(0, Math.min(to, text.length())));
    }

    public int ObjsGetCharIndex(float[] pt) {
        if (text.isEmpty()) {
            return -1;
        }
        return Math.max(0, Math.min(text.length() - 1, Math.round((1 - pt[1] / height) * text.length())));
    }

    public int GetAnnotCount() {
        return annots.size();
    }

    public Annotation GetAnnot(int index) {
        return index >= 0 && index < annots.size() ? annots.get(index) : null;
    }

    public boolean AddAnnotMarkup(int cindex1, int cindex2, int type) {
        if (cindex1 < 0 || cindex2 <= cindex1 || cindex2 > text.length()) {
            return false;
        }
        return annots.add(new Annotation());
    }

    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        bmp.eraseColor(Color.WHITE);
        return true;
    }

    public void Close() {
    }
}
