// Stand-in for fr.maxcom.util.Log (a logging helper of the maxcom library), written from the
// app's one caller: debug messages go to android.util.Log.
package fr.maxcom.util;

public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
