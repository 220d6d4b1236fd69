// Stand-in for com.aditya.filebrowser.Constants (FileBrowser library), written from the app's
// callers: the selection modes FileChooser takes, passed by ordinal in "SELECTION_MODE".
package com.aditya.filebrowser;

public class Constants {

    public enum SELECTION_MODES {
        SINGLE_SELECTION,
        MULTIPLE_SELECTION
    }
}
