package com.calveno.app.interfaces;

/**
 * Implemented by the activity that hosts HomeNavigationDrawerFragment; the drawer calls it when
 * an item is picked.
 */
public interface HomeNavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
