// Stand-in for the RadaeePDF library's VPage (a page as laid out in the view): converts view
// coordinates to PDF page coordinates (points, origin at the bottom left) for a page placed at
// (left, top) with the given scale.
package com.radaee.view;

public class VPage {

    private final float left;
    private final float top;
    private final float scale;
    private final float pageHeight;

    public VPage(float left, float top, float scale, float pageHeight) {
        this.left = left;
        this.top = top;
        this.scale = scale;
        this.pageHeight = pageHeight;
    }

    public float ToPDFX(float x, float scrollx) {
        return (x + scrollx - left) / scale;
    }

    public float ToPDFY(float y, float scrolly) {
        return pageHeight - (y + scrolly - top) / scale;
    }
}
