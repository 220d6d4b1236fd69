package com.calveno.app.interfaces;

/**
 * Implemented by DocumentReaderActivity; the left reader drawer calls it when an item is picked.
 */
public interface DocumentReaderNavLeftCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
