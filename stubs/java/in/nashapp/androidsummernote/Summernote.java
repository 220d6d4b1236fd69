// Stand-in for the AndroidSummernote rich-text editor: a WebView whose page body is editable. The
// HTML is kept in a field: setText replaces it and shows it, edits in the page send it back
// through a JavaScript interface, and getText returns it. An image picked with the file-picker
// request code (delivered through onActivityResult) is inserted at the caret.
package in.nashapp.androidsummernote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class Summernote extends WebView {

    private volatile String html = "";
    private int requestCodeFilepicker = -1;

    public Summernote(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void update(String text) {
                html = text;
            }
        }, "SummernoteHost");
    }

    public void setRequestCodeforFilepicker(int requestCode) {
        requestCodeFilepicker = requestCode;
    }

    public void setText(String text) {
        html = text == null ? "" : text;
        loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>body{margin:8px;min-height:90vh;outline:none;}img{max-width:100%;}</style></head>"
                + "<body contenteditable=\"true\" oninput=\"SummernoteHost.update(document.body.innerHTML)\">"
                + html + "</body></html>", "text/html", "UTF-8", null);
    }

    public String getText() {
        return html;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != requestCodeFilepicker || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        evaluateJavascript("document.body.focus();document.execCommand('insertImage',false,"
                + JSONObject.quote(data.getData().toString()) + ");"
                + "SummernoteHost.update(document.body.innerHTML);", null);
    }
}
