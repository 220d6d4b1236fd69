// Stand-in for the RadaeePDF library's PDFLayout (the page layout behind a PDFLayoutView): only
// its PDFPos, a point in PDF page coordinates.
package com.radaee.view;

public abstract class PDFLayout {

    public static class PDFPos {
        public float x;
        public float y;
    }
}
