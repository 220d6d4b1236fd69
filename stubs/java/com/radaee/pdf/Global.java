// Stand-in for the RadaeePDF library's Global settings. The stand-in renderer needs no engine
// set-up; dark_mode is the flag PDFLayoutView reads when drawing.
package com.radaee.pdf;

import android.content.Context;

public final class Global {

    public static boolean dark_mode = false;

    private Global() {
    }

    public static boolean Init(Context context) {
        return true;
    }
}
