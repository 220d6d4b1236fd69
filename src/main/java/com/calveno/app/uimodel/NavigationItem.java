package com.calveno.app.uimodel;

import android.graphics.drawable.Drawable;

/**
 * One row of an icon-and-text list (action dialogs, chapter lists), shown by
 * SimpleImageTextAdapter. Callers match rows by their text.
 */
public class NavigationItem {
    String text;
    Drawable icon;

    public NavigationItem(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }
}
