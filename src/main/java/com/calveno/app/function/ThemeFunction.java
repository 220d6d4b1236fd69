package com.calveno.app.function;

import android.content.Context;

import com.calveno.app.R;

/**
 * Colour resource ids for icons, so screens tint their icons from one place. Each method returns
 * an R.color id, not a colour value; pass it to CommonFunctions.DrawableTintedIcon or
 * ContextCompat.getColor. The app keeps no theme preference, so the light theme colours are
 * returned.
 */
public class ThemeFunction {
    Context context;

    public ThemeFunction(Context context){
        this.context = context;
    }

    /**
     * Unselected icons of the store's bottom bar.
     */
    public int GetBottomBarIconColor(){
        return R.color.IconColorWhiteTheme;
    }

    /**
     * Unselected icons of the reader's bottom bar; selected ones use myAccentColor.
     */
    public int GetBottomBarIconColorReader(){
        return R.color.ReaderIconColor;
    }

    /**
     * Icons in the action dialogs (NavigationItem rows on a light background).
     */
    public int GetIconColorActionDialog(){
        return R.color.IconColorWhiteTheme;
    }

    /**
     * Menu icons on the coloured toolbar.
     */
    public int GetToolBarIconColor(){
        return R.color.white;
    }
}
