package com.calveno.app.reader;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and leaves the TabWidget empty; these
 * implement nothing, so TabHost and its TabSpec run their real code (tab indicators in the
 * TabWidget, as on a device).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
