// Stand-in for the RadaeePDF library's Page, with no PDF engine behind it: a page's text objects
// are the text Document read from its content stream, it has no annotations (markup cannot be
// added), and rendering only fills the bitmap white.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Page {

    // An annotation as the reader inspects it when tapped. The stand-in has none on any page.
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

    Page(String text) {
        this.text = text;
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
        return -1;
    }

    public int GetAnnotCount() {
        return 0;
    }

    public Annotation GetAnnot(int index) {
        return null;
    }

    public boolean AddAnnotMarkup(int cindex1, int cindex2, int type) {
        return false;
    }

    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        bmp.eraseColor(Color.WHITE);
        return true;
    }

    public void Close() {
    }
}
