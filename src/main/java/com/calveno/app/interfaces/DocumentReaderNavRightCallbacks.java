package com.calveno.app.interfaces;

/**
 * Implemented by DocumentReaderActivity; the right reader drawer calls it when an item is picked.
 */
public interface DocumentReaderNavRightCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
