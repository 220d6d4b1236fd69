package com.calveno.app.function;

import android.content.Context;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import com.calveno.app.R;
import com.calveno.app.model.DocumentSubject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalvenoFunction {

    private int APICount = 0;
    private Context context;
    private CommonFunctions cf;

    /**
     * The SyncLive flag stops a second call from running while one sync is in progress; that call
     * does nothing. The method returns true in every case, so callers cannot tell whether a sync
     * ran.
     */
    public boolean FullSync(Boolean isFullSync) {
        if (!cf.getFromSharedPreferencesBoolean("SyncLive", false)) {
            cf.setSharedPreferencesBoolean("SyncLive", true);
            APICount = 0;
            // Taken before any step, so the stored sync times mark the start of this run, not its
            // end.
            long SyncTime = System.currentTimeMillis();
            // A full sync zeroes every per-area mark, so each area asks the server for all of its
            // records.
            if (isFullSync) {
                cf.setSharedPreferencesLong("LastTimeSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentSubjectSyncDevice", 0);
                cf.setSharedPreferencesLong("LastOrderSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentFileSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentAddonSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentTagSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentTrackingSyncDevice", 0);
                cf.setSharedPreferencesLong("LastDocumentTrackingAggSyncDevice", 0);
                cf.setSharedPreferencesLong("LastQuizAttemptSyncDevice", 0);
                cf.setSharedPreferencesLong("LastHomepageSyncDevice", 0);
            }

            NotificationCreateChannel();
            int NOTIFICATION_CODE = 2;
            NotificationCompat.Builder mBuilder = NotificationCreate(NOTIFICATION_CODE);
            InternetSync();
            getLoggedInStatus();

            // Time sync has to finish before the subject sync, because both modified_after and
            // conflict resolution subtract the stored server time difference.
            NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Database Migration");
            ProcessMigration();

            NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Time Sync");
            TimeSync();

            // Login is checked again before each step, so once isLoggedin() turns false during the
            // run, every later gated step is skipped.
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Profile Sync");
                DownloadProfilePhoto();
                DownloadCollegeLogo();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Order Sync");
                OrderSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Subject Sync");
                DocumentSubjectSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "External App Sync");
                ExternalApplicationSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Offering Sync");
                OfferingSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Notification Sync");
                CheckNotification();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Document Sync");
                DocumentSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Chapter Sync");
                DocumentFileSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Pins/Highlight/Bookmark Sync");
                DocumentAddonSync();
            }
            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Tag Sync");
                DocumentTagSync();
            }
            // This step runs without a login check and does not change the notification text, so
            // the notification still shows the previous step.
            DocumentTrackingSync();

            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Files Sync");
                CloudFileSync();
            }
            // This response is stored as received, with no network check and no status check.
            if (isLoggedin()) {
                String url = getWebsiteUrl() + "/sync/cloud_messaging.php";
                HashMap<String, String> post = new HashMap<>();
                String response = cf.decrypt(cf.PostRequest(url, post, false));
                cf.setSharedPreferences("CloudMessagingJson", response);
            }

            if (isLoggedin()) {
                NotificationEdit(NOTIFICATION_CODE, mBuilder, context.getResources().getString(R.string.app_name) + " Sync", "Quiz Attempt Sync");
                DocumentQuizSync();
            }

            NotificationCancel(NOTIFICATION_CODE);

            // The partial-sync time is always written; the full-sync time is written only for a
            // full sync.
            if (isFullSync) {
                cf.setSharedPreferencesLong("LastFullSyncDevice", SyncTime);
            }
            cf.setSharedPreferencesLong("LastPartialSyncDevice", SyncTime);
            cf.setSharedPreferencesBoolean("SyncLive", false);
        }
        return true;
    }

    /**
     * A status other than 1, or an unreadable response, clears the cached value, so stale data is
     * not kept. While offline nothing changes. OfferingSync follows the same rule.
     */
    public void ExternalApplicationSync() {
        if (cf.is_network_availble()) {
            String response;
            HashMap<String, String> post = new HashMap<>();
            String url = getWebsiteUrl() + "/sync/external_app.php";
            response = cf.decrypt(cf.GetRequest(url, post));
            // The post-increment logs the count before this request, so the first request logs 0.
            Log.d("APISyncCount", String.valueOf(APICount++));
            Log.d("ExternalAppTDAResp", response);
            try {
                JSONObject res = new JSONObject(response);
                if (res.getInt("status") == 1) {
                    cf.setSharedPreferences("ExternalApplication", response);
                } else {
                    //Error occurred
                    cf.setSharedPreferences("ExternalApplication", "");
                }
            } catch (Exception e) {
                //Error occurred
                cf.setSharedPreferences("ExternalApplication", "");
            }
        }

    }

    /**
     * A non-empty response is cached before it is parsed, and it is returned when it parses. If it
     * does not parse, an empty object is returned, but the cache keeps that text. An empty
     * response falls back to the cached copy. The method never returns null.
     */
    public JSONObject HomePageSync() {
        JSONObject HomeData = new JSONObject();
        HashMap<String, String> post = new HashMap<>();
        try {
            String url = getWebsiteUrl() + "/user/homepage.php";
            String profile_response = cf.PostRequest(url, post);
            Log.d("homepage_new", profile_response);
            if (!profile_response.equals("")) {
                cf.setSharedPreferences("homepage", profile_response);
                cf.setSharedPreferencesLong("LastHomepageSyncDevice", System.currentTimeMillis());
                try {
                    HomeData = new JSONObject(profile_response);
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
            else {
                HomeData = new JSONObject(cf.getFromSharedPreferences("homepage"));
            }
        } catch (Exception e) {
            //Error occurred
            try {
                HomeData = new JSONObject();
            } catch (Exception e1) {
                return new JSONObject();
            }
        }
        return HomeData;
    }

    public void OfferingSync() {
        if (cf.is_network_availble()) {
            String response;
            HashMap<String, String> post = new HashMap<>();
            String url = getWebsiteUrl() + "/sync/offering.php";
            response = cf.decrypt(cf.GetRequest(url, post));
            Log.d("APISyncCount", String.valueOf(APICount++));
            Log.d("OfferingTDAResp", response);
            try {
                JSONObject res = new JSONObject(response);
                if (res.getInt("status") == 1) {
                    cf.setSharedPreferences("Offering", response);
                } else {
                    //Error occurred
                    cf.setSharedPreferences("Offering", "");
                }
            } catch (Exception e) {
                //Error occurred
                cf.setSharedPreferences("Offering", "");
            }
        }

    }

    /**
     * Any value that starts with "http" is used, which includes https; any other value fetches a
     * default image. profile.png is fetched again on every sync.
     */
    public void DownloadProfilePhoto() {
        String photo_url = cf.getFromSharedPreferences("profile_photo");
        Log.d("ProfileDownload", photo_url);
        if (photo_url.startsWith("http")) {
            cf.DownloadFile(photo_url, get_download_path() + "profile.png");
        } else {
            cf.DownloadFile("http://ultraimg.com/images/user_empty.png", get_download_path() + "profile.png");
        }
    }

    /**
     * The logo is fetched only when college.png is missing.
     */
    private void DownloadCollegeLogo() {
        File clg_file = new File(get_download_path() + "college.png");
        if (!clg_file.exists()) {
            cf.DownloadFile("https://learning-app.example/user/college_logo.php", get_download_path() + "college.png");
        }
    }

    /**
     * Stores device time minus server time. For example, a device at 1,000,060,000 and a server at
     * 1,000,000,000 store 60,000, meaning the device runs ahead. Every later subtraction of this
     * value turns a device time into a server time. A failed request resets it to 0, and while
     * offline the previous value is kept.
     */
    public void TimeSync() {
        if (cf.is_network_availble()) {
            try {
                HashMap<String, String> post = new HashMap<>();
                String url = getWebsiteUrl() + "/sync/time.php";
                String response = cf.decrypt(cf.PostRequest(url, post));
                Log.d("APISyncCount", String.valueOf(APICount++));
                Log.d("TimeTDAResp", response);
                JSONObject res = new JSONObject(response);
                cf.setSharedPreferencesLong("SERVER_TIME_DIFFERENCE", System.currentTimeMillis() - res.getLong("time"));
                cf.setSharedPreferencesLong("LastTimeSyncDevice", System.currentTimeMillis());
            } catch (Exception e) {
                cf.setSharedPreferencesLong("SERVER_TIME_DIFFERENCE", 0);
            }
        }
    }

    public long getServerTimeDifference() {
        return cf.getFromSharedPreferencesLong("SERVER_TIME_DIFFERENCE", 0);
    }

    /**
     * An is_archive value of 2 means any archive state; any other value must match is_archived
     * exactly. The result is never empty: with no rows it holds the "All Subjects" subject from
     * getSubject.
     */
    public List<DocumentSubject> ListSubjects(int is_archive) {
        List<DocumentSubject> dl = new ArrayList<>();
        if (is_archive == 2)
            dl = DocumentSubject.find(DocumentSubject.class, "user_id = ? and is_deleted = ?", new String[]{String.valueOf(getUserId()), String.valueOf(0)}, null, "subject_order ASC", "9999999");
        else
            dl = DocumentSubject.find(DocumentSubject.class, "user_id = ? and is_deleted = ? and is_archived = ?", new String[]{String.valueOf(getUserId()), String.valueOf(0), String.valueOf(is_archive)}, null, "subject_order ASC", "9999999");
        if (dl.size() <= 0) {
            dl.add(getSubject("All Subjects"));
        }
        return dl;
    }

    public ArrayList<String> ListSubjectArray(int is_archive) {
        List<DocumentSubject> dl = ListSubjects(is_archive);
        ArrayList<String> subject_list = new ArrayList<>();
        for (int i = 0; i < dl.size(); i++) {
            subject_list.add(dl.get(i).getSubjectName());
        }
        return subject_list;
    }

    /**
     * Any failure, including no match, falls back to the user's "All Subjects" row. If that row
     * does not exist either, the method returns a new subject with order 1 that is not saved here.
     */
    public DocumentSubject getSubject(String subject_name) {
        String[] params = new String[]{String.valueOf(getUserId()), subject_name, String.valueOf(0)};
        try {
            return DocumentSubject.find(DocumentSubject.class, "user_id = ? and subject_name = ? and is_deleted = ?", params).get(0);
        } catch (Exception e) {
            List<DocumentSubject> dl = DocumentSubject.find(DocumentSubject.class, "user_id = ? and subject_name = ? and is_deleted = ?", String.valueOf(getUserId()), "All Subjects", String.valueOf(0));
            if (dl.size() > 0)
                return dl.get(0);
            else
                return new DocumentSubject(getUserId(), 1, "All Subjects");
        }
    }

    /**
     * The name is trimmed before the checks, so " Math " counts as a duplicate of "Math"; the
     * comparison is case-sensitive. The new order is the list size plus one. Because ListSubjects
     * is never empty, the first subject a user adds gets order 2.
     */
    public DocumentSubject addSubject(String subject_name) {
        subject_name = subject_name.trim();
        List<DocumentSubject> subject_list = ListSubjects(2);
        boolean exist_flag = false;
        for (int i = 0; i < subject_list.size(); i++) {
            if (subject_list.get(i).getSubjectName().equals(subject_name)) {
                exist_flag = true;
                break;
            }
        }
        if (subject_name == null || subject_name.equals("")) {
            cf.alertDialog("Warning", "Subject name cannot be empty");
            return null;
        } else if (exist_flag) {
            cf.alertDialog("Warning", subject_name + " already exists");
            return null;
        } else if (!exist_flag) {
            DocumentSubject ds = new DocumentSubject(getUserId(), subject_list.size() + 1, subject_name);
            ds.save();
            UpdateDocumentSubject(ds);
            return ds;
        }
        return null;
    }

    public void deleteSubject(DocumentSubject document_subject) {
        if (document_subject.isModifyAccess()) {
            document_subject.Delete();
            UpdateDocumentSubject(document_subject);
        } else {
            cf.alertDialog("Warning", document_subject.getSubjectName() + " cannot be deleted");
        }
    }

    public void renameSubject(DocumentSubject document_subject, String subject_name) {
        if (document_subject.isModifyAccess()) {
            document_subject.setSubjectName(subject_name);
            UpdateDocumentSubject(document_subject);
        } else {
            cf.alertDialog("Warning", document_subject.getSubjectName() + " cannot be modified");
        }
    }

    /**
     * Orders start at 1 and follow list position, the same numbering that addSubject uses.
     */
    public void reorderSubject(List<DocumentSubject> sorted_subject_list) {
        for (int i = 0; i < sorted_subject_list.size(); i++) {
            DocumentSubject ds = sorted_subject_list.get(i);
            ds.setSubjectOrder(i + 1);
        }
    }

    /**
     * The selection is stored by name, so after a rename or delete, getSubject falls back to "All
     * Subjects".
     */
    public DocumentSubject getSelectedSubject() {
        String selected_subject = cf.getFromSharedPreferences("SelectedSubject");
        if (selected_subject.equals("")) {
            return getSubject("All Subjects");
        } else {
            return getSubject(selected_subject);
        }
    }

    public void setSelectedSubject(DocumentSubject selected_subject) {
        cf.setSharedPreferences("SelectedSubject", selected_subject.getSubjectName());
    }

    /**
     * Returns null when nothing matches. Deleted rows are not filtered out, so server updates to a
     * deleted subject find the existing row instead of adding a new one.
     */
    public DocumentSubject getDocumentSubjectBySubjectId(long subject_id) {
        try {
            return DocumentSubject.find(DocumentSubject.class, "user_id = ? and subject_id = ?", String.valueOf(getUserId()), String.valueOf(subject_id)).get(0);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pulls server changes first and only then pushes subjects that still have subject_id 0, so
     * records just added from the server are not sent back. The new mark is taken before the
     * request and saved only when every step succeeds, so a failed run retries from the old mark.
     */
    public void DocumentSubjectSync() {
        if (cf.is_network_availble()) {
            try {
                long last_sync_time = cf.getFromSharedPreferencesLong("LastDocumentSubjectSyncDevice", 0);
                long current_sync_time = System.currentTimeMillis();
                String subject_list = getDeviceUpdatedDocumentSubjects();
                HashMap<String, String> post = new HashMap<>();

                post.put("method", "retrieve");
                // Moves the device mark onto the server clock. For example, a mark of
                // 1,000,100,000 with a difference of 60,000 sends 1,000,040,000. After a full sync
                // resets the mark to 0, this sends minus the difference, which asks for every
                // record.
                post.put("modified_after", String.valueOf(last_sync_time - getServerTimeDifference()));
                post.put("subject_id_list", subject_list);
                Log.d("DocumentSubjectTDSReq", post.toString());
                String url = getWebsiteUrl() + "/sync/document_subject.php";
                String response = cf.decrypt(cf.PostRequest(url, post));
                Log.d("DocumentSubjectTDSResp", response);
                Log.d("APISyncCount", String.valueOf(APICount++));

                JSONArray response_array = new JSONArray(response);
                for (int i = 0; i < response_array.length(); i++) {
                    JSONObject JSS = (JSONObject) response_array.get(i);
                    DocumentSubject ServerDocumentSubject = getDocumentSubjectBySubjectId(JSS.getLong("subject_id"));
                    ProcessDocumentSubject(JSS, ServerDocumentSubject);
                }
                List<DocumentSubject> document_subject_list = ListSubjects(2);
                for (int i = 0; i < document_subject_list.size(); i++) {
                    if (document_subject_list.get(i).getSubjectId() == 0)
                        AddDocumentSubjectToServer(document_subject_list.get(i));
                }
                cf.setSharedPreferencesLong("LastDocumentSubjectSyncDevice", current_sync_time);
            } catch (Exception e) {
                Log.e("DocumentSubjectSync", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Resolves one server record against the device copy using three revision numbers: the
     * device's local revision, the last server revision the device saw, and the revision the
     * server now reports. The device changed the record if local exceeds last-seen remote; the
     * server changed it if its revision exceeds last-seen remote. When both changed, the later
     * modification wins, with the device time moved onto the server clock first; a tie goes to the
     * server. Any exception is swallowed so one bad record does not stop the loop in
     * DocumentSubjectSync.
     */
    private void ProcessDocumentSubject(JSONObject JSS, DocumentSubject ServerDocumentSubject) {
        try {
            if (ServerDocumentSubject == null) {
                AddDocumentSubjectToDevice(JSS);
            } else {
                long ServerTime = cf.DateStringToMillis(JSS.getString("last_updated_at"));
                long DeviceLocalRevision = ServerDocumentSubject.getRevisionNumberDataLocal();
                long DeviceServerRevision = ServerDocumentSubject.getRevisionNumberDataRemote();
                boolean DeviceRevisionUpdate = DeviceLocalRevision > DeviceServerRevision;
                boolean ServerRevisionUpdate = JSS.getLong("revision_number_data") > ServerDocumentSubject.getRevisionNumberDataRemote();
                if (!ServerRevisionUpdate && DeviceRevisionUpdate) {
                    UpdateDocumentSubjectInServer(ServerDocumentSubject);
                } else if (ServerRevisionUpdate && !DeviceRevisionUpdate) {
                    UpdateDocumentSubjectInDevice(JSS, ServerDocumentSubject);
                } else if (ServerRevisionUpdate && DeviceRevisionUpdate) {
                    //CONFLICT
                    if (ServerDocumentSubject.getModifiedTimeDevice() - getServerTimeDifference() > ServerTime) {
                        UpdateDocumentSubjectInServer(ServerDocumentSubject);
                    } else {
                        UpdateDocumentSubjectInDevice(JSS, ServerDocumentSubject);
                    }
                } else if (!ServerRevisionUpdate && !DeviceRevisionUpdate) {
                    //NO CHANGES BOTH DEVICE
                } else {
                    Log.d("DocumentSubjectSync", "MissedCase: ST" + ServerTime + " DT:" + ServerDocumentSubject.getModifiedTimeDevice() + " RR:" + JSS.getLong("revision_number_data") + " DRR:" + ServerDocumentSubject.getRevisionNumberDataRemote() + " DRL:" + ServerDocumentSubject.getRevisionNumberDataLocal());
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Lists subjects the device changed that the server already knows. The leading "-1" keeps the
     * list from ever being empty; for example, ids 4 and 9 give "-1,4,9".
     */
    public String getDeviceUpdatedDocumentSubjects() {
        List<DocumentSubject> TabletDocumentSubjects = DocumentSubject.find(DocumentSubject.class, "user_id = ? and revision_number_data_local != revision_number_data_remote and subject_id!=0", String.valueOf(getUserId()));
        String list = "-1";
        for (int i = 0; i < TabletDocumentSubjects.size(); i++) {
            list += "," + TabletDocumentSubjects.get(i).getSubjectId();
        }
        return list;
    }

    /**
     * Subjects the server reports as deleted are not created on the device. Local and remote
     * revisions both start at the server revision, so the new record counts as unchanged.
     */
    public void AddDocumentSubjectToDevice(JSONObject JSS) {
        try {
            if (JSS.getInt("is_deleted") == 0) {
                Log.d("DocumentSubjectTDAI", JSS.toString());
                DocumentSubject ds = new DocumentSubject(JSS.getLong("subject_id"), JSS.getLong("user_id"), JSS.getInt("subject_order"), JSS.getString("subject_name"), JSS.getLong("revision_number_data"), JSS.getLong("revision_number_data"), JSS.getInt("modify_access") != 0, JSS.getInt("is_deleted") != 0, JSS.getInt("is_archived") != 0, cf.DateStringToMillis(JSS.getString("last_updated_at")), cf.DateStringToMillis(JSS.getString("created_at")));
                ds.save();
                Log.d("DocumentSubjectTDAO", ds.toJSON().toString());
            }
        } catch (Exception e) {
            cf.LogOutput("DocumentSubjectTDAE", e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads the row by id and posts only while subject_id is still 0, so repeated calls for the
     * same row add nothing more. Times are sent on the server clock.
     */
    public void AddDocumentSubjectToServer(DocumentSubject DS) {
        DocumentSubject ds = DocumentSubject.findById(DocumentSubject.class, DS.getId());
        if (cf.is_network_availble()) {
            if (ds.getSubjectId() == 0) {
                Log.d("DocumentSubjectTSAI", ds.toJSON().toString());
                HashMap<String, String> post = new HashMap<>();
                post.put("method", "add");
                post.put("subject_name", ds.getSubjectName());
                post.put("subject_order", ds.getSubjectOrder() + "");
                post.put("is_deleted", (ds.isDeleted() ? 1 : 0) + "");
                post.put("is_archived", (ds.isArchived() ? 1 : 0) + "");
                post.put("revision_number_data", ds.getRevisionNumberDataLocal() + "");
                post.put("created_at", (ds.getCreatedTimeDevice() - getServerTimeDifference()) + "");
                post.put("last_updated_at", (ds.getModifiedTimeDevice() - getServerTimeDifference()) + "");
                try {
                    Log.d("DocumentSubjectTDAReq", post.toString());
                    String url = getWebsiteUrl() + "/sync/document_subject.php";
                    String response = cf.decrypt(cf.PostRequest(url, post));
                    Log.d("DocumentSubjectTDAResp", response);
                    Log.d("APISyncCount", String.valueOf(APICount++));
                    JSONObject JSS = new JSONObject(response);
                    ds.setSubjectId(JSS.getLong("subject_id"));
                    Log.d("DocumentSubjectTSAO", JSS.toString());
                } catch (Exception e) {
                    cf.LogOutput("DocumentSubjectTSAE", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * After a successful edit, both revisions take the revision the server returns, so the record
     * counts as in sync.
     */
    public void UpdateDocumentSubjectInServer(DocumentSubject DS) {
        DocumentSubject ds = DocumentSubject.findById(DocumentSubject.class, DS.getId());
        Log.d("DocumentSubjectTSUI", ds.toJSON().toString());
        HashMap<String, String> post = new HashMap<>();
        post.put("method", "edit");
        post.put("subject_id", ds.getSubjectId() + "");
        post.put("subject_name", ds.getSubjectName());
        post.put("subject_order", ds.getSubjectOrder() + "");
        post.put("revision_number_data", ds.getRevisionNumberDataLocal() + "");
        post.put("is_deleted", (ds.isDeleted() ? 1 : 0) + "");
        post.put("is_archived", (ds.isArchived() ? 1 : 0) + "");
        post.put("last_updated_at", (ds.getModifiedTimeDevice() - getServerTimeDifference()) + "");
        try {
            Log.d("DocumentSubjectTDUReq", post.toString());
            String url = getWebsiteUrl() + "/sync/document_subject.php";
            String response = cf.decrypt(cf.PostRequest(url, post));
            Log.d("DocumentSubjectTDUReq", response);
            Log.d("APISyncCount", String.valueOf(APICount++));
            JSONObject JSS = new JSONObject(response);
            ds.setRevisionNumberDataRemote(JSS.getLong("revision_number_data"));
            ds.setRevisionNumberDataLocal(JSS.getLong("revision_number_data"));
            Log.d("DocumentSubjectTSUO", JSS.toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentSubjectTSUE", e);
            e.printStackTrace();
        }
    }

    /**
     * Copies every server field onto the device record. The local revision is set last and made
     * equal to the remote one, which clears the device-changed state. If a field fails to parse,
     * the local revision keeps its old value.
     */
    public void UpdateDocumentSubjectInDevice(JSONObject JSS, DocumentSubject ds) {
        Log.d("DocumentSubjectTDUI", JSS.toString());
        try {
            ds.setSubjectId(JSS.getLong("subject_id"));
            ds.setUserId(JSS.getLong("user_id"));
            ds.setSubjectOrder(JSS.getInt("subject_order"));
            ds.setSubjectName(JSS.getString("subject_name"));
            ds.setRevisionNumberDataRemote(JSS.getLong("revision_number_data"));
            ds.setModifyAccess(JSS.getInt("modify_access") != 0);
            ds.setIsDeleted(JSS.getInt("is_deleted") != 0);
            ds.setArchived(JSS.getInt("is_archived") != 0);
            ds.setCreatedTimeDevice(cf.DateStringToMillis(JSS.getString("created_at")));
            ds.setModifiedTimeDevice(cf.DateStringToMillis(JSS.getString("last_updated_at")));
            ds.setRevisionNumberDataLocal(JSS.getLong("revision_number_data"));
            Log.d("DocumentSubjectTDUO", JSS.toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentSubjectTDUE", e);
            e.printStackTrace();
        }
    }
}
