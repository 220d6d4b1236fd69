package com.calveno.app.function;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import com.calveno.app.R;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.OrderItem;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class CalvenoFunction {

    private CommonFunctions cf;
    private Context context;
    private int APICount = 0;


    public void CloudDownloadDocumentFile(DocumentFile documentFile) {
        String CloudURL = cf.getFromSharedPreferences("CloudURL");
        String UserRemember = getRemembermeCode();
        if ((!cf.is_weblink(documentFile.getFileLocationRemote()) && !cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir"))) {
            Log.d("CloudFileTSDI", documentFile.toJSON().toString());
            HashMap<String, String> formData = new HashMap<String, String>();
            formData.put("user_id", String.valueOf(getUserId()));
            formData.put("rememberme", UserRemember);
            // This is the local revision read before the download, and the thumbnail request below
            // reuses this same map, so it sends this old value too, not the one set after the file
            // download.
            formData.put("revision_number_file", String.valueOf(documentFile.getRevisionNumberFileLocal()));
            formData.put("document_file_id", String.valueOf(documentFile.getDocumentFileId()));
            Log.d("CloudFileTSDI", formData.toString());
            File download_folder_file = new File(get_download_path() + "userfiles/" + documentFile.getDocument().getId() + "/");
            if (download_folder_file.exists() == false || download_folder_file.isDirectory() == false) {
                download_folder_file.mkdirs();
            }
            //Downlod File
            try {
                if (!documentFile.getFileLocationRemote().equals("")) {
                    // The map is shared by both requests; only the "method" key changes between
                    // the file download and the thumbnail download.
                    formData.put("method", "download");
                    documentFile.setFileLocationLocalQuite(cf.PostDownload(CloudURL, get_download_path() + "userfiles/" + documentFile.getDocument().getId() + "/" + documentFile.getId(), formData, false));
                    // If the download line above throws, this line is skipped, so the local
                    // revision stays behind the remote one and the file is still seen as needing a
                    // download.
                    documentFile.setRevisionNumberFileLocal(documentFile.getRevisionNumberFileRemote());
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            //Download image
            try {
                if (!documentFile.getFileLocationImageRemote().equals("")) {
                    formData.put("method", "download_thumb");
                    // The thumbnail path is built from getFileLocationLocal(), so the file
                    // download above must run first; for example, a local path
                    // ".../userfiles/7/12" gives ".../userfiles/7/12_thumb.jpg".
                    documentFile.setFileLocationImageLocalQuite(cf.PostDownload(CloudURL, documentFile.getFileLocationLocal() + "_thumb.jpg", formData, false));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (cf.is_weblink(documentFile.getFileLocationRemote()) && !cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
            documentFile.setRevisionNumberFileLocal(documentFile.getRevisionNumberFileRemote());
            documentFile.setFileLocationLocalQuite(documentFile.getFileLocationRemote());
        } else if (cf.is_weblink(documentFile.getFileLocationRemote())) {
        } else if (cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
        }
    }

    /**
     * Acts only on files already flagged as deleted. Web links are cleared locally with no server
     * call; stored files need the server to confirm the delete.
     */
    private void cloudDeleteDocumentFile(DocumentFile documentFile) {
        String CloudURL = cf.getFromSharedPreferences("CloudURL");
        String UserRemember = getRemembermeCode();
        Log.d("CloudFileTSDelI", documentFile.toJSON().toString());

        if (documentFile.isDeleted()) {
            if (cf.is_weblink(documentFile.getFileLocationRemote())) {
                documentFile.setFileLocationImageRemote("");
                documentFile.setFileLocationRemote("");
                documentFile.setFileLocationLocal("");
                File f = new File(documentFile.getFileLocationImageLocal());
                if (f.exists() == true && f.isDirectory() == false) {
                    f.delete();
                }
                documentFile.setFileLocationImageLocal("");
                return;
            } else {
                HashMap<String, String> formData = new HashMap<String, String>();
                formData.put("user_id", String.valueOf(getUserId()));
                formData.put("rememberme", UserRemember);
                formData.put("revision_number_file", String.valueOf(documentFile.getRevisionNumberFileLocal()));
                formData.put("document_file_id", String.valueOf(documentFile.getDocumentFileId()));
                formData.put("method", "delete");
                String response = "";
                try {
                    Log.d("CloudFileTSDelReq", formData.toString());
                    response = cf.decrypt(cf.PostRequest(CloudURL, formData));
                    Log.d("CloudFileTSDelResp", response);
                    // The post-increment logs the count as it was before this call.
                    Log.d("APISyncCount", String.valueOf(APICount++));

                    JSONObject jobject = new JSONObject(response);
                    // Remote locations are cleared only when the server answers 200, so a failed
                    // or unparsable reply leaves them set and the delete can be tried again.
                    // Storage totals are updated only when the reply includes them.
                    if (jobject.getInt("status") == 200) {
                        documentFile.setFileLocationRemote("");
                        documentFile.setFileLocationImageRemote("");
                        if (jobject.has("cloud_space_used"))
                            cf.setSharedPreferencesLong("cloud_space_used", jobject.getLong("cloud_space_used"));
                        if (jobject.has("cloud_space_total"))
                            cf.setSharedPreferencesLong("cloud_space_total", jobject.getLong("cloud_space_total"));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The document is fetched again by its local id so the checks use the stored values rather
     * than the caller's copy. A single file is downloaded when it has no local copy, the local
     * file is missing, or the remote revision is newer.
     */
    public void DownloadDocument(Document document) {
        final Document doc = getDocumentByLocalId(document.getId());
        CloudDownloadDocumentThumbnail(doc);
        if (!doc.getExtension().equals("dir")) {
            if (!doc.getLocationRemote().equals("")) {
                if (doc.getLocationLocal().equals("") || new File(doc.getLocationLocal()).exists() == false) {
                    CloudDownloadDocument(doc);
                } else if (doc.getRevisionNumberFileRemote() > doc.getRevisionNumberFileLocal()) {
                    CloudDownloadDocument(doc);
                } else {
                }
            }
        } else {
            int notificationId = getNotificationId();
            NotificationCompat.Builder notificationBuilder = NotificationCreate(notificationId);
            NotificationEdit(notificationId, notificationBuilder, doc.getTitle(), "Downloading Document....");
            List<DocumentFile> files = ListDocumentFilesByDocument(doc);
            for (DocumentFile f : files) {
                NotificationEdit(notificationId, notificationBuilder, f.getTitle(), "Downloading Chapter....");
                DownloadDocumentFile(f);
            }
            doc.setLocationLocalQuite(get_download_path() + "userfiles/" + doc.getId());
            NotificationCancel(notificationId);
        }
    }

    /**
     * A local copy is removed only for a document that has a remote location; otherwise the user
     * gets the "not yet uploaded" message.
     */
    public void DeleteDocumentLocal(Document document) {
        if (!document.getExtension().equals("dir")) {
            if (!document.getLocationRemote().equals("") && !document.getLocationLocal().equals("") && new File(document.getLocationLocal()).exists()) {
                new File(document.getLocationLocal()).delete();
                document.setLocationImageLocalQuite("");
            } else {
                cf.showMessage("This document is not yet uploaded. You can make it offline after its uploaded to server", 2);
            }
        } else {
            boolean all_deleted = true;
            List<DocumentFile> files = ListDocumentFilesByDocument(document);
            for (DocumentFile f : files) {
                if (!DeleteDocumentFileLocal(f)) {
                    all_deleted = false;
                }
            }
            // The folder is removed only if every file's local copy was deleted; an empty folder
            // counts as all deleted.
            if (all_deleted == true) {
                new File(document.getLocationLocal()).delete();
                document.setLocationLocalQuite("");
            } else {
                cf.showMessage("This document is not yet uploaded. You can make it offline after its uploaded to server", 2);
            }
        }
    }

    /**
     * Returns true only when a non-"dir" file with a remote location had a local copy on disk and
     * it was deleted; every other case returns false.
     */
    public boolean DeleteDocumentFileLocal(DocumentFile documentFile) {
        if (!documentFile.getFileLocationRemote().equals("") && !cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
            if (!documentFile.getFileLocationLocal().equals("") && new File(documentFile.getFileLocationLocal()).exists()) {
                new File(documentFile.getFileLocationLocal()).delete();
                documentFile.setFileLocationLocalQuite("");
                return true;
            } else {

            }
        } else {
            if (documentFile.getFileLocationRemote().equals("")) {
            } else {
            }
        }
        return false;
    }

    public void DownloadDocumentFile(DocumentFile documentFile) {
        // A file whose remote location matches a document is handled by downloading that document,
        // which recurses through DownloadDocument for folders, and the file then takes that
        // document's local location.
        Document document = getDocumentbyLocation(null, documentFile.getFileLocationRemote());
        if (document != null) {
            DownloadDocument(document);
            documentFile.setFileLocationLocalQuite(document.getLocationLocal());
        } else {
            if (documentFile.getFileLocationRemote().equals("") || cf.get_file_ext(documentFile.getFileLocationRemote()).equals("dir")) {
            } else {
                if (documentFile.getFileLocationLocal().equals("") || new File(documentFile.getFileLocationLocal()).exists() == false) {
                    CloudDownloadDocumentFile(documentFile);

                } else if (documentFile.getRevisionNumberFileRemote() > documentFile.getRevisionNumberFileLocal()) {
                    CloudDownloadDocumentFile(documentFile);
                } else {

                }
            }
        }
    }

    /**
     * Null gives false. A web link counts only when its remote revision is newer, since there is
     * no local file to check. A stored file also counts when its local file is missing. A folder
     * counts if any of its files does; an empty folder gives false.
     */
    public boolean isDocumentDownloadable(Document doc) {
        if (doc == null) {
            return false;
        } else {
            if (!doc.getExtension().equals("dir")) {
                if (doc.getLocationRemote().equals("")) {
                    return false;
                } else {
                    if (doc.getLocationLocal().equals("")) {
                        return true;
                    } else {
                        if (cf.is_weblink(doc.getLocationRemote())) {
                            if (doc.getRevisionNumberFileRemote() > doc.getRevisionNumberFileLocal()) {
                                return true;
                            }
                        } else {
                            return doc.getRevisionNumberFileRemote() > doc.getRevisionNumberFileLocal() || new File(doc.getLocationLocal()).exists() == false;
                        }
                    }
                }


            } else {
                boolean result = false;
                List<DocumentFile> files = ListDocumentFilesByDocument(doc);
                for (DocumentFile df : files) {
                    if (isDocumentFileDownloadable(df)) {
                        result = true;
                    }
                }
                return result;
            }
            // Reached only by a web link whose remote revision is not newer.
            return false;
        }
    }

    /**
     * Same rules as isDocumentDownloadable for a single file; the logging is wrapped so a failing
     * toJSON() cannot stop the check.
     */
    public boolean isDocumentFileDownloadable(DocumentFile documentFile) {
        try {
            Log.d("isDocFileDown", documentFile.toJSON().toString());
        } catch (Exception e) {
        }
        if (documentFile.getFileLocationRemote().equals("")) {
            return false;
        } else {
            if (documentFile.getFileLocationLocal().equals("")) {
                return true;
            } else {
                if (cf.is_weblink(documentFile.getFileLocationRemote())) {
                    if (documentFile.getRevisionNumberFileRemote() > documentFile.getRevisionNumberFileLocal()) {
                        return true;
                    }
                } else {
                    return documentFile.getRevisionNumberFileRemote() > documentFile.getRevisionNumberFileLocal() || new File(documentFile.getFileLocationLocal()).exists() == false;
                }
            }
        }
        return false;
    }

    /**
     * Null counts as offline. A single document is offline when its local location exists on disk
     * or is an http(s) link. A folder is offline only if every non-null file is; null entries are
     * skipped and an empty folder gives true.
     */
    public boolean isDocumentOffline(final Document document) {
        if (document == null) {
            return true;
        }
        if (!document.getExtension().equals("dir")) {
            if (document.getLocationLocal() != null && !document.getLocationLocal().equals("") && (new File(document.getLocationLocal()).exists() || document.getLocationLocal().startsWith("http://") || document.getLocationLocal().startsWith("https://"))) {
                return true;
            } else {
                return false;
            }

        } else {
            boolean result = true;
            List<DocumentFile> files = ListDocumentFilesByDocument(document);
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) != null) {
                    if (!isDocumentFileOffline(files.get(i))) {
                        return false;
                    }
                }
            }
            return result;
        }
    }

    public boolean isDocumentFileOffline(final DocumentFile documentFile) {
        if (documentFile == null) {
            return false;
        }
        try {
            Log.d("isDocumentFileOffline", documentFile.toJSON().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Document document = getDocumentbyLocation(null, documentFile.getFileLocationRemote());
        if (document == null) {
            // Because && binds tighter than ||, a local location that is a web link counts as
            // offline even without a file on disk.
            if (documentFile.getFileLocationLocal() != null && !documentFile.getFileLocationLocal().equals("") && new File(documentFile.getFileLocationLocal()).exists() || cf.is_weblink(documentFile.getFileLocationLocal())) {
                return true;
            } else {
                return false;
            }
        } else {
            // A file that points to a folder document counts as offline without checking that
            // folder's files.
            if (document.getExtension().equals("dir")) {
                return true;
            } else {
                return isDocumentOffline(document);
            }
        }
    }


    /**
     * A setting of 1 blocks uploads on mobile data; any other value, including the default of 2
     * when unset, only needs a network.
     */
    public boolean fileUploadAllowed() {
        if (cf.getFromSharedPreferencesInt("FILE_UPLOAD", 2) == 1) {
            if (cf.IsOnMobileData()) {
                return false;
            } else {
                return cf.is_network_availble();
            }
        } else {
            return cf.is_network_availble();
        }
    }

    public boolean dataSyncAllowed() {
        if (cf.getFromSharedPreferencesInt("DATA_SYNC", 2) == 1) {
            if (cf.IsOnMobileData()) {
                return false;
            } else {
                return cf.is_network_availble();
            }
        } else {
            return cf.is_network_availble();
        }
    }


    public boolean IsPremium() {
        try {
            // "Now" is shifted by the server time difference: a device clock of 1,000,000 with a
            // difference of 5,000 compares purchase windows against 995,000. Only rows with
            // product type 1 and order state 3 whose window contains that moment count.
            List<OrderItem> products = OrderItem.find(OrderItem.class, "user_id = ? and product_type = ? and order_state = ? and purchase_start_at < ?  and purchase_end_at > ?", new String[]{String.valueOf(getUserId()), String.valueOf(1), String.valueOf(3), String.valueOf(System.currentTimeMillis() - getServerTimeDifference()), String.valueOf(System.currentTimeMillis() - getServerTimeDifference())}, null, "order_modified_at DESC", "9999999");
            if (products.size() > 0) {
                Log.d("Premium", products.get(0).getOrderId() + " " + products.get(0).getOrderItemId() + " " + products.get(0).getOrderState() + " " + products.get(0).getPurchaseStartAt() + " " + products.get(0).getPurchaseEndAt());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure in the query is treated as not premium.
            return false;
        }
    }


    private void InternetSync() {
        HashMap<String, String> postParams = new HashMap<String, String>();
        // Records that an internet check happened and when, as epoch milliseconds.
        cf.setSharedPreferencesBoolean("InternetCheck", true);
        cf.setSharedPreferencesLong("InternetCheckTime", System.currentTimeMillis());
    }

    /**
     * The dialog cannot be cancelled, so the user must either exit the app or try again. Any
     * exception from show() is ignored.
     */
    public void ShowOnlineLock() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
        alert.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv_title = new TextView(context);
        tv_title.setText("No offline access");
        // Unit 0 is pixels, so the dimension value, already in pixels, is not scaled a second
        // time.
        tv_title.setTextSize(0, context.getResources().getDimension(R.dimen.TitleSize));
        tv_title.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20));
        layout.addView(tv_title);
        TextView tv = new TextView(context);
        tv.setText("You cannot access Studybox offline. Please connect to internet");
        tv.setTextSize(0, context.getResources().getDimension(R.dimen.MessageSize));
        tv.setPadding(cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20), cf.ConvertIntoPixel(20));
        layout.addView(tv);
        alert.setView(layout);
        alert.setNeutralButton("Exit App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                System.exit(0);
            }
        });
        alert.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The check runs again before this dialog closes.
                CheckOnlineLock();
                dialog.dismiss();
            }
        });
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    public void forgot_password_dialog(final String email) {
        if (!cf.is_network_availble()) {
            cf.alertDialog("Network Unavailable", "Please connect to internet for Signin in.");
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
            TextView title = new TextView(context);
            title.setText("Forgot your Password?");
            title.setTextSize(0, context.getResources().getDimension(R.dimen.TitleSize));
            title.setPadding(20, 10, 20, 10);
            title.setPadding(20, 10, 20, 10);
            alert.setCustomTitle(title);
            final EditText input = new EditText(context);
            input.setText(email);
            input.setHint("Enter your Email ID");
            input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            input.setPadding(20, 20, 20, 20);

            alert.setView(input);

            alert.setPositiveButton("Recover Password", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface mdialog, int whichButton) {
                    // The email is read on the UI thread before the network call moves to a
                    // background thread; the result is shown back on the main looper.
                    final String recover_email = input.getText().toString();
                    new Thread(new Runnable() {
                        public void run() {
                            final HashMap<String, String> postParams = new HashMap<String, String>();
                            postParams.put("platform", "App");
                            postParams.put("email", recover_email);
                            final String Fresult = cf.PostRequest(getWebsiteUrl() + "/user/password_forgot.php", postParams);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    mdialog.cancel();
                                    // Replies are matched by substring; a reply matching none of
                                    // these closes the dialog with no message.
                                    if (Fresult.contains("Email Sent")) {
                                        cf.alertDialog("Recover your account", "We have sent you a Recovery mail. Please reset your password using the Recovery Link.");
                                    } else if (Fresult.contains("Unable to Sent")) {
                                        cf.alertDialog("Recover your account", "We are unable to sent the email right now. Please try after some time.");
                                    } else if (Fresult.contains("User not Registered!")) {
                                        cf.alertDialog("Recover your account", "User not Registered on Studybox. Feel free to Signup");
                                    } else if (Fresult.contains("Please enter your Email ID")) {
                                        cf.alertDialog("Recover your account", "Please enter your Email ID");
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

    public void ResetDeviceSlotDialog(final String email) {
        if (!cf.is_network_availble()) {
            cf.alertDialog("Network Unavailable", "Please connect to internet for Signin in.");
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);
            TextView title = new TextView(context);
            title.setText("Reset Your Device Slot?");
            title.setTextSize(0, context.getResources().getDimension(R.dimen.TitleSize));
            title.setPadding(20, 10, 20, 10);
            title.setPadding(20, 10, 20, 10);
            alert.setCustomTitle(title);
            final EditText input = new EditText(context);
            input.setText(email);
            input.setHint("Enter your Email ID");
            input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            input.setPadding(20, 20, 20, 20);

            alert.setView(input);

            alert.setPositiveButton("Recover Device Slots", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface mdialog, int whichButton) {
                    final String recover_email = input.getText().toString();
                    new Thread(new Runnable() {
                        public void run() {
                            final HashMap<String, String> postParams = new HashMap<String, String>();
                            postParams.put("platform", "App");
                            postParams.put("email", recover_email);
                            postParams.put("method", "device_clear_request");
                            try {
                                // A reply that is not valid JSON is dropped with no message shown,
                                // and a message appears only if the reply has a "message" field.
                                final JSONObject reponse = new JSONObject(cf.PostRequest(getWebsiteUrl() + "/user/device_reset.php", postParams));
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        try {
                                            mdialog.cancel();
                                            if (reponse.has("message"))
                                                cf.alertDialog("Message", reponse.getString("message"));
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }

}
