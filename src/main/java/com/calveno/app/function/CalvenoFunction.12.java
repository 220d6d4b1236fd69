package com.calveno.app.function;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.core.app.NotificationCompat;
import com.calveno.app.NotificationActivity;
import com.calveno.app.R;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.model.DocumentTag;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.qreader.DocumentReaderActivity;
import com.calveno.app.uimodel.NavigationItemOnline;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class CalvenoFunction {
    private CommonFunctions cf;
    private android.content.Context context;


    public Dialog getSearchDocumentDialog(String query, boolean recommend, long excludeId)
            {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.search_document_dialog, null);
        final Dialog myDialog = new Dialog(context, R.style.FloatingDialog);
        myDialog.setContentView(dialogLayout);
        final ListView search_study_area_list = (ListView) dialogLayout.findViewById(R.id.search_study_area_list);
        final EditText search_study_area_edit = (EditText) dialogLayout.findViewById(R.id.search_study_area_edit);
        search_study_area_edit.setText(query);
        ImageView closeButton = (ImageView) dialogLayout.findViewById(R.id.close_dialog);

        // The document whose id equals excludeId is left out. Pass an id no document has to list
        // every document.
        List<Document> list = ListDocumentsFull();
        List Documents = new ArrayList<Document>();

        for (int i = 0; i < list.size(); i++) {

            if (list.get(i).getId().longValue() != excludeId)
                Documents.add(list.get(i));
        }

        final DialogDocumentListViewAdapter linkAdpater = new DialogDocumentListViewAdapter(context, Documents);
        search_study_area_list.setAdapter(linkAdpater);
        // Applies the initial query at once, so the list opens already filtered instead of waiting
        // for the first keystroke.
        linkAdpater.filter(search_study_area_edit.getText().toString());

        search_study_area_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                linkAdpater.filter(search_study_area_edit.getText().toString());

            }
        });


        if (recommend) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Recommendations are fetched only for queries of at least four characters.
                    // Shorter queries still rebuild the list from the local documents alone.
                    if (query.length() > 3) {

                        List<NavigationItemOnline> recommendations = CalvenoFunction.this.getRecommendation(query, 1);
                        for (int i = 0; i < recommendations.size(); i++) {

                            // Recommendations are added to the same list the first adapter was
                            // built on, so they appear after the local documents.
                            Documents.add(new Document(getUserId().longValue(), "Recommendation: " + recommendations.get(i).getTitle() + " (" + recommendations.get(i).getType() + ")", "qref", 0, getSubject("All Subjects"), recommendations.get(i).getSource_url(), recommendations.get(i).getImage_url()));
                        }
                    }

                    // This runs off the main thread, so the adapter is only attached, and the
                    // current text re-applied as a filter, inside the post to the main looper
                    // below.
                    DialogDocumentListViewAdapter linkAdpater = new DialogDocumentListViewAdapter(CalvenoFunction.this.context, Documents);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            search_study_area_list.setAdapter(linkAdpater);
                            linkAdpater.filter(search_study_area_edit.getText().toString());

                            search_study_area_edit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                    linkAdpater.filter(search_study_area_edit.getText().toString());

                                }
                            });

                        }
                    });
                }
            });

            thread.start();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        return myDialog;
    }


    /**
     * Replaces each office file path in place with the path of the downloaded converted file in
     * tempfiles, then unpacks and converts again until nothing is left to do. The list passed in
     * is modified and also returned.
     */
    public ArrayList<String> ConvertFilesOnline(ArrayList<String> downloadLocations) {

        for (int i = 0; i < downloadLocations.size(); i++) {
            String extension = cf.getFileExt(downloadLocations.get(i));

            if (extension.equals("doc") || extension.equals("docx") || extension.equals("ppt") || extension.equals("pptx") || extension.equals("xls") || extension.equals("xlsx") || extension.equals("odt")) {
                HashMap<String, String> fileUpload = new HashMap<String, String>();
                fileUpload.put("uploaded_file", "file://" + downloadLocations.get(i));

                downloadLocations.set(i, cf.PostDownload("https://convert.learnapp.example", get_download_path() + "tempfiles/" + cf.getFileTitle(downloadLocations.get(i)), fileUpload, false));

            }
        }

        // Extraction and conversion alternate until the list holds neither zips nor office files,
        // because an archive can contain office files. The recursive call handles files that only
        // appeared after extraction.
        while (IsExtractable(downloadLocations) || IsConvertable(downloadLocations)) {
            if (IsExtractable(downloadLocations))
                downloadLocations = ExtractFiles(downloadLocations);
            if (IsConvertable(downloadLocations))
                downloadLocations = ConvertFilesOnline(downloadLocations);

        }

        return downloadLocations;
    }

    public ArrayList<String> ExtractFiles(ArrayList<String> downloadLocations) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        // The size is re-read on every pass, so paths unpacked from an archive are visited in the
        // same call, and archives nested inside archives are unpacked too.
        for (int i = 0; i < downloadLocations.size(); i++) {
            if (cf.get_file_ext(downloadLocations.get(i)).equals("zip")) {
                String extract_list = cf.unzip(new File(downloadLocations.get(i)), new File(get_download_path() + "tempfiles/"));

                // unzip reports the extracted paths as one newline-separated string. They are
                // appended after the existing entries, so the indexes recorded so far stay valid.
                String extracted[] = extract_list.split("\n");

                for (int i2 = 0; i2 < extracted.length; i2++) {
                    downloadLocations.add(extracted[i2]);
                }
                indexes.add(i);
            }
        }

        // Indexes are walked from highest to lowest so that removing one entry does not shift the
        // entries still waiting to be removed.
        for (int i = indexes.size() - 1; i >= 0; i--) {

            downloadLocations.remove(downloadLocations.get(indexes.get(i)));
        }

        return downloadLocations;
    }

    /**
     * Keep this extension list identical to the one in ConvertFilesOnline. An extension accepted
     * here but never converted there would keep that method's while loop running forever.
     */
    public boolean IsConvertable(ArrayList<String> docPath) {
        for (int i = 0; i < docPath.size(); i++) {
            String extension = cf.getFileExt(docPath.get(i));

            if (extension.equals("doc") || extension.equals("docx") || extension.equals("ppt") || extension.equals("pptx") || extension.equals("xls") || extension.equals("xlsx") || extension.equals("odt")) {
                return true;
            }
        }

        return false;
    }

    public boolean IsExtractable(ArrayList<String> docPath) {
        for (int i = 0; i < docPath.size(); i++) {
            String extension = cf.getFileExt(docPath.get(i));

            if (extension.equals("zip"))
                return true;
        }

        return false;
    }

    /**
     * Returns the new wishlist id, or 0 if the request, the JSON parse or the wishlist_id lookup
     * fails.
     */
    public long AddWishlistItem(int ProductType, long ProductId) {
        try {
            HashMap<String, String> loginDataPass = new HashMap<String, String>();
            loginDataPass.put("method", "add");
            loginDataPass.put("product_type", ProductType + "");
            loginDataPass.put("id", ProductId + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/wishlist.php", loginDataPass);

            JSONObject json = new JSONObject(result);
            return json.getLong("wishlist_id");

        } catch (Exception ex) {

        }

        return 0;
    }

    /**
     * Always returns 0. The reply is only parsed, and any failure is swallowed.
     */
    public long RemoveWishlistItem(long wishlistId) {
        try {
            HashMap<String, String> loginDataPass = new HashMap<String, String>();
            loginDataPass.put("method", "delete");
            loginDataPass.put("wishlist_id", wishlistId + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/wishlist.php", loginDataPass);

            JSONObject json = new JSONObject(result);


        } catch (Exception ex) {

        }

        return 0;
    }

    /**
     * The renewal value is sent as the duration parameter. On any failure an empty JSONObject is
     * returned, so callers must check for keys rather than for null.
     */
    public JSONObject AddToCart(int productType, long itemId, int renewal) {
        try {
            HashMap<String, String> loginDataPass = new HashMap<String, String>();
            loginDataPass.put("method", "add");
            loginDataPass.put("product_type", productType + "");
            loginDataPass.put("id", itemId + "");
            loginDataPass.put("duration", renewal + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/cart.php", loginDataPass);
            Log.d("AddtoCart", result);
            JSONObject json = new JSONObject(result);
            return json;

        } catch (Exception ex) {

        }

        return new JSONObject();
    }

    public boolean RemoveFromCart(long cartId) {
        try {
            HashMap<String, String> loginDataPass = new HashMap<String, String>();
            loginDataPass.put("method", "delete");
            loginDataPass.put("cart_id", cartId + "");

            String result = cf.GetRequest(getWebsiteUrl() + "/store/cart.php", loginDataPass);

            JSONObject json = new JSONObject(result);

            // Success depends on this exact message text from the server. Any other wording counts
            // as failure.
            if (json.getString("message").equals("Cart item was deleted"))
                return true;
            else
                return false;

        } catch (Exception ex) {

        }

        return false;
    }

    public boolean IsInDevice(int produceType, long itemId) {
        return InDeviceDocument(produceType, itemId) != null;

    }

    public Document InDeviceDocument(int produceType, long itemId) {
        List<Document> documents = new ArrayList<Document>();

        // Type 2 matches a whole store item (store_id equals itemId, with no file id). Type 3
        // matches a single store file by its id. Any other type finds nothing and returns null.
        if (produceType == 2) {
            documents = Document.find(Document.class, "user_id = ? and is_deleted = ? and store_id = ? and store_file_id = ?", String.valueOf(getUserId()), String.valueOf(0), String.valueOf(itemId), String.valueOf(0));
        } else if (produceType == 3) {
            documents = Document.find(Document.class, "user_id = ? and is_deleted = ? and store_file_id = ?", String.valueOf(getUserId()), String.valueOf(0), String.valueOf(itemId));
        }

        // If several rows match, only the first one is returned.
        if (documents.size() > 0)
            return (Document) documents.get(0);
        else
            return null;
    }

    /**
     * The reader receives the local file path and the name of the currently selected subject.
     */
    public void OpenDocument(Document document) {
        Intent intent = new Intent(context, DocumentReaderActivity.class);
        intent.putExtra("FILE_LOCATION", document.getLocationLocal());
        intent.putExtra("SelectedSubject", getSelectedSubject().getSubjectName());
        context.startActivity(intent);
    }

    public JSONObject Checkout(String name, String phone, String address,
                               String city, String state, String country, String pincode) {
        try {
            HashMap<String, String> loginDataPass = new HashMap<String, String>();
            loginDataPass.put("name", name);
            loginDataPass.put("phone", phone);
            loginDataPass.put("address", address);
            loginDataPass.put("city", city);
            loginDataPass.put("state", state);
            loginDataPass.put("country", country);
            loginDataPass.put("pincode", pincode);


            String result = cf.GetRequest(getWebsiteUrl() + "/store/checkout.php", loginDataPass);

            // The checkout reply is decrypted before parsing. An empty JSONObject means the
            // request, the decryption or the parse failed.
            result = cf.decrypt(result);

            Log.d("Checkout", result);
            JSONObject json = new JSONObject(result);
            return json;

        } catch (Exception ex) {

        }

        return new JSONObject();
    }

    public JSONObject CheckoutSubscription(long subscriptionId,
                                           int duration) {
        try {
            HashMap<String, String> loginDataPass = new HashMap<String, String>();
            loginDataPass.put("subscription_id", subscriptionId + "");
            loginDataPass.put("duration", duration + "");

            // Like Checkout, the reply is decrypted first, and an empty JSONObject signals
            // failure.
            String result = cf.GetRequest(getWebsiteUrl() + "/store/subscription_checkout.php", loginDataPass);

            result = cf.decrypt(result);

            Log.d("CheckoutSubscription", result);
            JSONObject json = new JSONObject(result);
            return json;

        } catch (Exception ex) {

        }

        return new JSONObject();
    }

    /**
     * Does nothing while offline. The request runs on a worker thread, and the notification is
     * built on the main thread.
     */
    public void CheckNotification() {
        if (cf.is_network_availble()) {

            Thread splash = new Thread(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, String> notificationData = new HashMap<String, String>();
                    // The stored local time is shifted onto the server clock before it is sent.
                    // For example, a stored 1000 with a difference of 30 sends 970.
                    notificationData.put("last_checked_at", String.valueOf(cf.getFromSharedPreferencesLong("LastNotificationChecked", 0L) - getServerTimeDifference()));

                    Log.d("NotificationCheck", String.valueOf(cf.getFromSharedPreferencesLong("LastNotificationChecked", 0L) - getServerTimeDifference()));

                    long num_messages = 0;
                    try {
                        // The reply must be a bare integer. Anything else, or a failed request,
                        // leaves the count at 0, and no notification is shown.
                        num_messages = Long.parseLong(cf.PostRequest(getWebsiteUrl() + "/user/notification/update.php", notificationData));
                    } catch (Exception ex) {
                    }

                    final long num_messagesf = num_messages;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (num_messagesf > 0) {

                                NotificationManager mNotificationManager =
                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                NotificationCompat.Builder mBuilder =
                                        NotificationCreate(1);

                                mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
                                // Uses the singular wording for exactly one notification and the
                                // plural for any other positive count.
                                if (num_messagesf == 1)
                                    mBuilder.setContentText("You have " + num_messagesf + " notification");
                                else
                                    mBuilder.setContentText("You have " + num_messagesf + " notifications");
                                mBuilder.setSmallIcon(R.drawable.ic_calveno_small_icon);

                                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.calveno_icon);

                                mBuilder.setLargeIcon(icon);

                                Intent intent = new Intent(context, NotificationActivity.class);
                                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
                                // later.
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
                                mBuilder.setContentIntent(contentIntent);
                                mBuilder.setAutoCancel(true);
                                // The fixed id 1 replaces any earlier notification from this check
                                // instead of stacking a new one.
                                mNotificationManager.notify(1, mBuilder.build());
                            }
                        }
                    });

                }
            });

            splash.start();
        }
    }

    public void DumpTracking(String dumpPath) {
        List<DocumentTracking> docTrackList = DocumentTracking.find(DocumentTracking.class, "user_id = ?", String.valueOf(getUserId()));

        try {
            // FileWriter without the append flag truncates any existing file at dumpPath.
            FileWriter dump = new FileWriter(new File(dumpPath));
            String line = "";

            // The column order here must match the order of the values in each row written below.
            line = "trackingId,userId,subject,document,documentFile,tocNumber,pageNumber,startTime,endTime\n";

            dump.append(line);

            for (int i = 0; i < docTrackList.size(); i++) {
                DocumentTracking dt = docTrackList.get(i);

                long trackingId = 0;
                long userId = 0;
                long subjectId = 0;
                long documentId = 0;
                long docFileId = 0;
                long tocNumber = 0;
                long pageNumber = 0;
                long startTime = 0;
                long endTime = 0;

                // Each field is read in its own try block, so a failing getter, such as a missing
                // linked subject, document or file, writes 0 for that column and keeps the row.
                try {
                    trackingId = dt.getTrackingId();
                } catch (Exception ex) {

                }

                try {
                    userId = dt.getUserId();
                } catch (Exception ex) {

                }

                try {
                    subjectId = dt.getSelectedSubject().getSubjectId();
                } catch (Exception ex) {

                }

                try {
                    documentId = dt.getDocument().getDocumentId();
                } catch (Exception ex) {

                }

                try {
                    docFileId = dt.getDocumentFile().getDocumentFileId();
                } catch (Exception ex) {

                }

                try {
                    tocNumber = dt.getTocNumber();
                } catch (Exception ex) {

                }

                try {
                    pageNumber = dt.getPageNumber();
                } catch (Exception ex) {

                }

                try {
                    startTime = dt.getStartTime();
                } catch (Exception ex) {

                }

                try {
                    endTime = dt.getEndTime();
                } catch (Exception ex) {

                }

                line = trackingId + "," + userId + "," + subjectId + "," + documentId + "," + docFileId + "," + tocNumber + "," + pageNumber + "," + startTime + "," + endTime + "\n";
                dump.append(line);
            }

            dump.flush();
            dump.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public void LogDocument() {
        List<Document> documentList = Document.listAll(Document.class);

        for (int i = 0; i < documentList.size(); i++) {
            Document dt = documentList.get(i);

            Log.d("DumpDocument", dt.toJSON().toString());

        }
    }

    public void LogDocumentFile() {
        List<DocumentFile> documentList = DocumentFile.listAll(DocumentFile.class);

        for (int i = 0; i < documentList.size(); i++) {
            DocumentFile dt = documentList.get(i);

            Log.d("DumpDocumentFile", dt.toJSON().toString());

        }
    }

    public void LogDocumentSubject() {
        List<DocumentSubject> documentList = DocumentSubject.listAll(DocumentSubject.class);

        for (int i = 0; i < documentList.size(); i++) {
            DocumentSubject dt = documentList.get(i);

            Log.d("DumpDocumentSubject", dt.toJSON().toString());

        }
    }

    /**
     * isLocal dumps every row in the local table. Otherwise it dumps the list returned by
     * ListDocumentAddons.
     */
    public void LogDocumentAddon(boolean isLocal) {
        if (isLocal) {
            List<DocumentAddon> documentList = DocumentAddon.listAll(DocumentAddon.class);

            for (int i = 0; i < documentList.size(); i++) {
                DocumentAddon dt = documentList.get(i);

                Log.d("DumpDocumentAddon", dt.toJSON().toString());

            }
        } else {
            List<DocumentAddon> documentList = ListDocumentAddons();

            for (int i = 0; i < documentList.size(); i++) {
                DocumentAddon dt = documentList.get(i);

                Log.d("DumpDocumentAddon", dt.toJSON().toString());

            }
        }
    }

    public void LogDocumentTag() {
        List<DocumentTag> documentList = DocumentTag.listAll(DocumentTag.class);

        for (int i = 0; i < documentList.size(); i++) {
            DocumentTag dt = documentList.get(i);

            Log.d("DumpDocumentTag", dt.toJSON().toString());

        }
    }

}
