package com.calveno.app.function;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import com.calveno.app.R;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qreader.DocumentReaderActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;

public class CalvenoFunction {
    private Context context;
    private CommonFunctions cf;

    /**
     * Reads the document again from the local store by id. A "dir" counts as uploaded only if
     * every file has a remote location, so an empty folder returns true.
     */
    public boolean IsDocumentAvailableInServer(Document document) {
        Document doc = getDocumentByLocalId(document.getId());
        if (doc == null) return false;

        if (doc.getExtension().equals("dir")) {
            List<DocumentFile> documentFiles = ListDocumentFilesByDocument(doc);
            for (DocumentFile documentFile : documentFiles) {
                if (documentFile.getFileLocationRemote().equals(""))
                    return false;
            }
            return true;
        } else {
            return !doc.getLocationRemote().equals("");
        }
    }

    /**
     * Fetches store book details, records a local Document, downloads the file and unpacks it when
     * it is a zip, posts a notification that opens the reader, then syncs in the background.
     */
    public void download_store_chapter(final long book_file_id, final long subject_id) {
        try {
            // This id is shared by the finished notification and its PendingIntent request code,
            // so every download keeps its own intent. The progress notification takes a separate
            // id.
            int notify_id = getNotificationId();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = NotificationCreate(notify_id);
            builder.setContentTitle("Downloading").setContentText("Downloading.....").setSmallIcon(R.drawable.ic_cloud_download);
            final String TAG = "DownloadBook";
            OrderSync();

            // Get the Book and Insert it to local database
            try {
                // Get the Book Information from the Server
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("platform", "App");
                attributes.put("book_file_id", book_file_id + "");
                JSONObject jsonObject = new JSONObject(cf.GetRequest(getWebsiteUrl() + "/store/book.php", attributes));
                String book_file_location = jsonObject.getString("book_file_location");
                String book_url = getWebsiteUrl() + "/store/download.php?platform=App&book_file_id=" + book_file_id;


                String file_name = jsonObject.getString("book_file_name");

                cf.setSharedPreferences("NotificationCenter", "<b>" + file_name + "</b>: Downloading");

                final Document document = new Document(0L, getUserId(), file_name, 0L, "", "", "", 2, DocumentSubject.findById(DocumentSubject.class, subject_id),
                        jsonObject.getString("store_book_id") + "", book_file_id + "", "", "", 0L, 0L, 0L, 0L, 0, "", 0L, 0L, false, System.currentTimeMillis(), System.currentTimeMillis());
                // The document is saved before any file work because its id names the
                // userfiles/<id> folder used below.
                document.save();

                String content_type = "application/octet-stream";
                //  Check if it is a Remote File or Local File
                if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://")))
                    content_type = cf.get_content_type(book_file_location); // Content type of the remote file
                else if (book_file_location.startsWith("/books/"))
                    content_type = "application/octet-stream"; // Stored book file
                else if (book_file_location.startsWith("calveno://Product/"))
                    content_type = "text/plain"; // Product link, not a file

                // Text types are treated as links rather than files and keep the server location
                // unchanged; any other or unrecognised location defaults to octet-stream and is
                // downloaded.
                if (!content_type.contains("text/html") && !content_type.contains("text/plain")) {
                    // Destination Directory
                    File book_file = new File(get_download_path() + "userfiles/" + document.getId() + "");
                    if (book_file.exists() || !book_file.isDirectory())
                        book_file.mkdirs();
                    book_file_location = cf.DownloadFileNotify(book_url, get_download_path() + "userfiles/" + document.getId() + "/" + jsonObject.getLong("book_file_id"), file_name, getNotificationId());
                }
                Log.d(TAG, file_name + "\t" + content_type + "\t" + book_file_location);
                // Only a path ending in zip is unpacked; anything else is opened directly as a
                // single file.
                if (cf.get_file_ext(book_file_location).equals("zip")) {
                    File book_directory = new File(get_download_path() + "userfiles/" + document.getId() + "/");
                    book_directory.mkdirs();
                    document.save();

                    // Unzip then Save the File Index in the Database
                    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(book_file_location))));
                    try {
                        ZipEntry ze = null;
                        int count;
                        // i numbers the index rows from 1 in archive order; directory entries and
                        // skipped entries are passed over before the row is written, so they take
                        // no number.
                        int i = 1;
                        byte[] buffer = new byte[1024 * 256];
                        // The trailing separator keeps the prefix check exact, so a sibling folder
                        // such as userfiles/123 cannot pass as being inside userfiles/12.
                        String target_dir = book_directory.getCanonicalPath() + File.separator;
                        FileOutputStream fout;
                        while ((ze = zin.getNextEntry()) != null) {
                            // create dirs if necessary
                            File file = new File(get_download_path() + "userfiles/" + document.getId() + "/", ze.getName());

                            // Skip entries that would be written outside the book directory
                            if (!file.getCanonicalPath().startsWith(target_dir))
                                continue;

                            File dir = ze.isDirectory() ? file : file.getParentFile();

                            if (!dir.isDirectory() && !dir.mkdirs())
                                throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

                            if (ze.isDirectory())
                                continue;

                            fout = new FileOutputStream(file);
                            try {
                                // The stream returns -1 at the end of the current entry, not the
                                // whole archive, so each loop copies exactly one entry.
                                while ((count = zin.read(buffer)) != -1)
                                    fout.write(buffer, 0, count);
                            } finally {
                                fout.close();

                                // Save the Index into the Database
                                DocumentFile documentFile = new DocumentFile(document, (i++), file.getAbsolutePath(), "", ze.getName().replaceAll("/", " "));
                                // The stored name flattens the entry path, e.g. "ch1/p2.png"
                                // becomes "ch1 p2.png".
                                documentFile.save();
                            }
                        }
                    } finally {
                        zin.close();
                    }

                    document.setLocationLocal(get_download_path() + "userfiles/" + document.getId() + "/");
                    document.setExtension("dir");

                    Intent intent = new Intent(context, DocumentReaderActivity.class);
                    intent.putExtra("FILE_LOCATION", document.getLocationLocal());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code is notify_id, so intents from different downloads stay
                    // distinct.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notify_id, intent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentText(document.getTitle()).setProgress(0, 0, false);
                    builder.setAutoCancel(true);
                    nm.notify(notify_id, builder.build());
                } else {
                    document.setExtension(cf.get_file_ext(book_file_location));
                    document.setLocationLocal(book_file_location);
                    document.save();

                    Intent intent = new Intent(context, DocumentReaderActivity.class);
                    intent.putExtra("FILE_LOCATION", document.getLocationLocal());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notify_id, intent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentTitle("Downloaded");
                    builder.setContentText(document.getTitle()).setProgress(0, 0, false);
                    nm.notify(notify_id, builder.build());
                }

                // Sync the Document to Cloud
                new Thread(new Runnable() {
                    public void run() {
                        UpdateDocument(document);
                        List<DocumentFile> documentFiles1 = ListDocumentFilesByDocument(document);

                        for (int i = 0; i < documentFiles1.size(); i++)
                            UpdateDocumentFile(documentFiles1.get(i));

                        for (int i = 0; i < documentFiles1.size(); i++)
                            CloudFileDocumentFileSync(documentFiles1.get(i));
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Returns the stored value and stores the next one. The default is 10, so the first call
     * returns 10 and stores 11; once the value reaches Integer.MAX_VALUE - 1, that value is
     * returned and the counter restarts at 10.
     */
    public int getNotificationId() {
        int notificationId = cf.getFromSharedPreferencesInt("notifyId", 10);
        Log.d("getNotificationId", notificationId + "");
        if (notificationId < (Integer.MAX_VALUE - 1)) {
            notificationId += 1;
            cf.setSharedPreferencesInt("notifyId", notificationId);
        } else {
            cf.setSharedPreferencesInt("notifyId", 10);
        }
        return notificationId;
    }

    /**
     * A "dir" with no store id (null, empty, "null" or "0") belongs to the user; store downloads
     * carry store_book_id and are excluded.
     */
    public Boolean is_user_directory(Document document) {
        if (document.getExtension().equals("dir")) {
            if (document.getStoreId() == null || document.getStoreId().equals("") || document.getStoreId().equals("null") || document.getStoreId().equals("0")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * An empty user directory counts as an image directory because no file fails the check.
     */
    public Boolean is_image_directory(Document document) {
        Boolean is_image_directory = true;
        // Check if the Folder has only images
        List<DocumentFile> uri_array_list = ListDocumentFilesByDocument(document);
        for (int i = 0; i < uri_array_list.size(); i++) {
            if (!cf.is_image(uri_array_list.get(i).getFileLocationLocal())) {
                is_image_directory = false;
            }
        }

        if (is_user_directory(document) && is_image_directory) {
            return true;
        } else {
            return false;
        }
    }
}
