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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalvenoFunction {

    public void download_store_book(long product_id, long subject_id) {
        // One id is used for every update, so the same notification is replaced in place rather
        // than stacked.
        int notificationID = getNotificationId();
        NotificationManager mNotifyManager;
        NotificationCompat.Builder mBuilder;
        String filecontent_type = "application/octet-stream";

        String response;

        mNotifyManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = NotificationCreate(notificationID);
        mBuilder.setContentTitle("Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_cloud_download);

        int count = 1;

        OrderSync();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("platform", "App");
            params.put("store_book_id", product_id + "");
            response = cf.GetRequest(getWebsiteUrl() + "/store/book.php", params);
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray book_files = jsonResponse.getJSONArray("book_files");
            Document document = new Document(0L, getUserId(), jsonResponse.getString("book_name"), 0L, "", "", "dir", 1,
                    DocumentSubject.findById(DocumentSubject.class, subject_id), product_id + "", "0", "", "", 0L,
                    0L, 0L, 0L, 0, "", 0L, 0L,
                    false, System.currentTimeMillis(),
                    System.currentTimeMillis());
            // Saved first because the id it assigns names the download folder and is referenced by
            // every DocumentFile.
            document.save();
            File dir = new File(get_download_path() + "userfiles/" + document.getId());
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            String proposedLocation = "";
            String locationImageLocal = get_download_path() + "userfiles/" + document.getId() + "/" + "cover.png";
            // The path returned by DownloadFile, not the requested one, is stored as the cover.
            locationImageLocal = cf.DownloadFile(jsonResponse.getString("image_url"), locationImageLocal);

            document.setLocationImageLocal(locationImageLocal);

            proposedLocation = dir.getAbsolutePath();

            mBuilder.setContentTitle(jsonResponse.getString("book_name"));
            cf.setSharedPreferences("NotificationCenter", "<b>" + jsonResponse.getString("book_name") + "</b>: Downloading");
            mNotifyManager.notify(notificationID, mBuilder.build());

            // Exactly one file makes the document point at that file, or at its folder when it is
            // a zip. Zero or several files take the loop branch, so an empty list leaves a
            // document with no files that points at its folder.
            if (book_files.length() == 1) {
                mNotifyManager.notify(notificationID, mBuilder.build());
                JSONObject b_file = (JSONObject) book_files.get(0);
                Long book_file_id = b_file.getLong("book_file_id");
                String book_file_location = b_file.getString("book_file_location");
                String file_download_url = getWebsiteUrl() + "/store/download.php?platform=App&book_file_id=" + book_file_id;

                if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://")) && cf.is_youtube_video(book_file_location) || cf.is_wikipedia(book_file_location)) {
                    filecontent_type = "text/html";
                } else if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://"))) {
                    filecontent_type = cf.get_content_type(book_file_location);
                } else if (book_file_location.startsWith("calveno://Product/")) {
                    filecontent_type = "text/plain";
                }

                // HTML and plain-text sources are not downloaded and keep their remote location.
                // Otherwise the returned local path replaces it, so the zip check below sees the
                // downloaded file.
                if (!filecontent_type.contains("text/html") && !filecontent_type.contains("text/plain")) {
                    book_file_location = cf.DownloadFileNotify(file_download_url, get_download_path() + "userfiles/" + document.getId() + "/" + document.getId(), jsonResponse.getString("book_name"), notificationID);
                }

                if (cf.get_file_ext(book_file_location).equals("zip")) {
                    File file2 = new File(book_file_location);
                    FileInputStream fis = new FileInputStream(file2);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    ZipInputStream zis = new ZipInputStream(bis);

                    try {
                        ZipEntry store_entry;
                        // Buffer size is 65,536 bytes.
                        final int _1MB = 1024 * 64;
                        byte[] buffer = new byte[_1MB];
                        int k = 1;
                        File unzipDir = new File(get_download_path() + "userfiles/" + document.getId() + "/");
                        while ((store_entry = zis.getNextEntry()) != null) {
                            File file1 = new File(unzipDir, store_entry.getName());
                            if (!isInsideDirectory(unzipDir, file1))
                                continue;
                            // A directory entry creates itself; a file entry creates its parent,
                            // since entries may appear before or without their folder entries.
                            File dir2 = store_entry.isDirectory() ? file1 : file1.getParentFile();
                            if (!dir2.isDirectory() && !dir2.mkdirs())
                                throw new FileNotFoundException("Failed to ensure directory: " +
                                        dir2.getAbsolutePath());
                            if (store_entry.isDirectory())
                                continue;
                            FileOutputStream fout = new FileOutputStream(file1);
                            try {
                                while (true) {
                                    int len = zis.read(buffer);
                                    if (len == -1) break;
                                    fout.write(buffer, 0, len);
                                }
                            } catch (Exception ex) {
                                cf.LogOutput("UnzipStore", ex);
                            } finally {
                                // Runs even when copying throws, so a DocumentFile row is still
                                // saved for a partly written entry.
                                fout.close();
                                // Slashes become spaces in the display name, e.g. "ch1/intro.pdf"
                                // becomes "ch1 intro.pdf".
                                DocumentFile _document_file = new DocumentFile(document, k, file1.getAbsolutePath(), "", store_entry.getName().replaceAll("/", " "));
                                _document_file.setStoreFileId(book_file_id);
                                _document_file.save();
                                UpdateDocumentFile(_document_file);
                                k++;
                            }
                        }
                    } catch (Exception ex) {
                        cf.LogOutput("UnzipStore", ex);
                    } finally {
                        zis.close();
                    }
                    document.setLocationLocal(proposedLocation);
                    UpdateDocument(document);
                    // Reloads the stored row so later steps work on what was saved.
                    document = Document.findById(Document.class, document.getId());
                } else {
                    document.setLocationLocal(book_file_location);
                    document.setExtension(cf.get_file_ext(book_file_location));
                    UpdateDocument(document);
                    document = Document.findById(Document.class, document.getId());
                }
            } else {
                UpdateDocument(document);
                // Stored before the loop so each DocumentFile built below refers to a saved
                // document.
                document = Document.findById(Document.class, document.getId());
                for (int i = 0; i < book_files.length(); ++i) {
                    JSONObject b_file = (JSONObject) book_files.get(i);
                    Long book_file_id = b_file.getLong("book_file_id");
                    String book_file_location = b_file.getString("book_file_location");
                    String file_download_url = getWebsiteUrl() + "/store/download.php?platform=App&book_file_id=" + book_file_id;
                    // && binds tighter than ||, so a Wikipedia location counts as text/html even
                    // without an http prefix.
                    if ((book_file_location.startsWith("http://") || book_file_location.startsWith("https://")) && cf.is_youtube_video(book_file_location) || cf.is_wikipedia(book_file_location)) {
                        filecontent_type = "text/html";
                    } else if (book_file_location.startsWith("http://") || book_file_location.startsWith("https://")) {
                        filecontent_type = cf.get_content_type(book_file_location);
                    } else if (book_file_location.startsWith("calveno://Product/")) {
                        filecontent_type = "text/plain";
                    } else {
                        // The type must be reset on every pass because the variable outlives the
                        // loop; without this branch a file would inherit the previous file's type.
                        filecontent_type = "application/octet-stream";
                    }
                    mBuilder.setContentTitle(jsonResponse.getString("book_name"));
                    // Integer percentage taken before file i downloads: file index 1 of 3 shows
                    // 33%, and the last of 3 shows 66%, never 100.
                    mBuilder.setContentText((int) ((i * 100) / book_files.length()) + "% Complete .Downloading " + b_file.getString("book_file_name"));
                    cf.setSharedPreferences("NotificationCenter", "<b>" + jsonResponse.getString("book_name") + "</b>:" + (int) ((i * 100) / book_files.length()) + "% Downloading. " + b_file.getString("book_file_name"));
                    mBuilder.setProgress(book_files.length(), i, false);
                    mNotifyManager.notify(notificationID, mBuilder.build());
                    if (!filecontent_type.contains("text/html") && !filecontent_type.contains("text/plain")) {
                        // Each file is saved under its book_file_id so several files in one folder
                        // do not overwrite each other.
                        book_file_location = cf.DownloadFile(file_download_url, get_download_path() + "userfiles/" + document.getId() + "/" + book_file_id);
                    }
                    if (cf.get_file_ext(book_file_location).equals("zip")) {
                        File file2 = new File(book_file_location);
                        FileInputStream fis = new FileInputStream(file2);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        ZipInputStream zis = new ZipInputStream(bis);
                        try {
                            ZipEntry store_entry;
                            // Buffer size is 8,192 bytes.
                            final int _1MB = 1024 * 8;
                            byte[] buffer = new byte[_1MB];
                            File unzipDir = new File(get_download_path() + "userfiles/" + document.getId() + "/");
                            while ((store_entry = zis.getNextEntry()) != null) {
                                File file1 = new File(unzipDir, store_entry.getName());
                                if (!isInsideDirectory(unzipDir, file1))
                                    continue;
                                File dir2 = store_entry.isDirectory() ? file1 : file1.getParentFile();
                                if (!dir2.isDirectory() && !dir2.mkdirs())
                                    throw new FileNotFoundException("Failed to ensure directory: " +
                                            dir2.getAbsolutePath());
                                if (store_entry.isDirectory())
                                    continue;
                                FileOutputStream fout = new FileOutputStream(file1);
                                try {
                                    while (true) {
                                        int len = zis.read(buffer);
                                        if (len == -1) break;
                                        fout.write(buffer, 0, len);
                                    }
                                } catch (Exception ex) {
                                    cf.LogOutput("UnzipStore", ex);
                                } finally {
                                    fout.close();
                                    // count is shared by every book file, so numbering runs on
                                    // across archives and plain files: a first zip with 3 entries
                                    // takes 1 to 3, and the next plain file gets 4.
                                    DocumentFile _document_file = new DocumentFile(document, count, file1.getAbsolutePath(), "", store_entry.getName().replaceAll("/", " "));
                                    _document_file.setStoreFileId(book_file_id);
                                    _document_file.save();
                                    UpdateDocumentFile(_document_file);
                                    count++;
                                }
                            }
                        } catch (Exception ex) {
                            cf.LogOutput("UnzipStore", ex);
                        } finally {
                            zis.close();
                        }
                    } else {
                        String book_file_name = b_file.getString("book_file_name");
                        DocumentFile _document_file = new DocumentFile(document, count, book_file_location, "", book_file_name);
                        _document_file.setStoreFileId(book_file_id);
                        if (filecontent_type.contains("text/html") || filecontent_type.contains("text/plain")) {
                            _document_file.setFileLocationRemote(book_file_location);
                        }
                        _document_file.save();
                        UpdateDocumentFile(_document_file);
                        count++;
                    }

                }
                // With several files the document points at its folder rather than at any single
                // file.
                document.setLocationLocal(proposedLocation);
            }
            Intent intent = new Intent(this.context, DocumentReaderActivity.class);
            intent.putExtra("FILE_LOCATION", document.getLocationLocal());
            // The request code is the notification id, so concurrent downloads keep separate
            // pending intents. FLAG_IMMUTABLE is required for pending intents on Android 12 and
            // later.
            intent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Creates the PendingIntent and notification
            mBuilder.setContentIntent(PendingIntent.getActivity(this.context, notificationID, intent, PendingIntent.FLAG_IMMUTABLE));
            mBuilder.setContentText("Download complete")
                    .setProgress(0, 0, false);
            // Makes the notification automatically go away when the user clicks it in the panel
            mBuilder.setAutoCancel(true);
            // Issues the notification
            mNotifyManager.notify(notificationID, mBuilder.build());

            UpdateDocument(document);
            document = Document.findById(Document.class, document.getId());
            // Clears the status text written before the download started.
            cf.setSharedPreferences("NotificationCenter", "");
            List<DocumentFile> documentFileList = this.ListDocumentFilesByDocument(document);
            // Files are synced only after the document row has been updated and reloaded.
            for (int i = 0; i < documentFileList.size(); ++i) {
                this.CloudFileDocumentFileSync(documentFileList.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void download_store(int product_type, long product_id, long subject_id) {
        DocumentSubject documentSubject = DocumentSubject.findById(DocumentSubject.class, subject_id);

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "download_book");
        params.put("product_type", product_type + "");
        params.put("id", product_id + "");
        // A subject without a server id falls back to the "All Subjects" subject.
        if (documentSubject.getSubjectId() > 0L) {
            params.put("subject_id", documentSubject.getSubjectId() + "");
        } else {
            params.put("subject_id", this.getSubject("All Subjects").getSubjectId() + "");
        }

        String response = "";
        try {
            response = cf.PostRequest(this.getWebsiteUrl() + "/store/bookstore_cloud_download.php", params, false);
            // The response is decrypted before it is parsed as JSON.
            response = cf.decrypt(response);

            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("document_id")) {
                Document document = this.AddDocumentToDevice(jsonResponse);
                if (jsonResponse.has("document_file")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("document_file");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        this.AddDocumentFileToDevice(jsonArray.getJSONObject(i));
                    }
                }

                // Delays are 1 ms, 15 s, 30 s, then 60 s for the last five passes, about 345 s in
                // total. This blocks the calling thread that long, so it must not run on the main
                // thread. If no pass finds the document on the server, the method returns without
                // downloading.
                for (int c = 0; c < 8; c++) {
                    // wait with growing delays, then sync and try to download
                    try {
                        if (c == 0) {
                            Thread.sleep(1L);
                        } else if (c == 1) {
                            Thread.sleep(1000 * 15);
                        } else if (c == 2) {
                            Thread.sleep(1000 * 30);
                        } else {
                            Thread.sleep(1000 * 60);
                        }
                    } catch (Exception ex) {

                    }
                    this.DocumentAssociatedDataSync(document, 2);
                    Log.d("CloudDownloadSync", c + " " + this.getDocumentByLocalId(document.getId()).toJSON().toString());

                    if (this.IsDocumentAvailableInServer(document)) {
                        this.DownloadDocument(document);
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("CloudDownloadEx", ex.getMessage());
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before
     * comparing. The appended separator keeps a sibling such as "/x/userfiles/12b" from counting
     * as inside "/x/userfiles/12".
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    private Context context;
    private CommonFunctions cf;
}
