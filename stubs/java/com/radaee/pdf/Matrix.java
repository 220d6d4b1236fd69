// Stand-in for the RadaeePDF library's Matrix (scale x, scale y, offset x, offset y) passed to
// Page.RenderToBmp. The stand-in renderer draws no page content, so the values are not used.
package com.radaee.pdf;

public class Matrix {

    public Matrix(float scalex, float scaley, float x0, float y0) {
    }
}
