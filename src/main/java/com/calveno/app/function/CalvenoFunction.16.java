package com.calveno.app.function;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calveno.app.R;
import com.calveno.app.YoutubePlayerActivity;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentQuiz;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.model.OrderItem;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper functions for YouTube playback, cloud messaging registration, document quiz attempt
 * syncing with the server and copying shared uris into a temp folder.
 */
public class CalvenoFunction {
    private Context context;
    private int APICount=0;
    private CommonFunctions cf;
    public void PlayYouTubeVideo(final Activity activity,final  String url){
        // The player activity is started only when the YouTube app is installed. Otherwise the
        // store page for it is opened.
        if(cf.isAppInstalled("com.google.android.youtube")){
            Log.d("youtubevideo",url+"");
            Intent intent = new Intent(context, YoutubePlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("id", context.getString(R.string.YOUTUBE_API_KEY));
            context.startActivity(intent);
        }else {
            cf.GoToPlaystore("com.google.android.youtube");
        }
    }
    public void PlayYouTubePlaylist(final Activity activity,final  String playlistID){
        if(cf.isAppInstalled("com.google.android.youtube")){
            // Without a network the method returns without showing anything.
            if (cf.is_network_availble()) {
                Thread thr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HashMap<String, String> getParams = new HashMap<String, String>();
                            getParams.put("playlist_id", playlistID);
                            //get JSON list of videos in the playlist
                            final String resp = cf.GetRequest("https://learnhub.example/extapi/youtube_playlist.php", getParams);
                            final JSONArray videos = new JSONArray(resp);
                            // Views can only be created on the main thread, so the dialog is built
                            // in a runnable posted to the main looper. The request itself stays on
                            // the worker thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<String> videoNames = new ArrayList<>();
                                        for (int i = 0; i < videos.length(); i++) {
                                            // Every playlist entry needs "title" and "url". The
                                            // list position maps straight back to the same index
                                            // in videos.
                                            videoNames.add(i, ((JSONObject) videos.get(i)).getString("title"));
                                        }
                                        Dialog dialog = new Dialog(context, R.style.FloatingDialog);
                                        final String[] videoNamesArray = videoNames.toArray(new String[videoNames.size()]);
                                        ListView listView = new ListView(context);
                                        final ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, videoNamesArray);
                                        //set adapter to listview and set item click
                                        listView.setAdapter(adapter);
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                //play clicked video
                                                try {
                                                    PlayYouTubeVideo(activity, ((JSONObject) videos.get(position)).getString("url"));
                                                } catch (Exception e) {

                                                }
                                            }
                                        });

                                        dialog.setContentView(listView);

                                        dialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thr.start();
            }
        }else {
            cf.GoToPlaystore("com.google.android.youtube");
        }
    }
    public boolean hasVideoKen(){
        boolean hasVideoKen=true;
        try {
            // Any missing preference, bad JSON or missing key counts as not having the feature.
            hasVideoKen=new JSONObject(cf.getFromSharedPreferences("Offering","")).getInt("videoken")==1;
        }catch (Exception e){
            hasVideoKen=false;
        }
        return hasVideoKen;
    }
    public boolean hasOffering(String featureName){
        boolean hasFeature = false;
        try {
            JSONObject feature = new JSONObject(cf.getFromSharedPreferences("Offering", ""));
            // An absent key, a value other than 1 or an unreadable preference all give false.
            if(feature.has(featureName))
                hasFeature = feature.getInt(featureName) == 1;
        }catch (Exception e){
            hasFeature = false;
        }
        return hasFeature;
    }
    public void CheckOnlineLock() {

    }
    public void CloudMessagingSetup() {
        try {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // If no token could be obtained, the failure is only logged and no
                        // registration is attempted.
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                    CloudMessagingRegistration(token);
                    }
                });}catch (Exception e){e.printStackTrace();}
    }
    public void CloudMessagingRegistration(final String token) {
        try {
            // Registration is skipped when the stored server response already contains this token.
            // It also runs when nothing is stored yet.
            if(!cf.getFromSharedPreferences("CloudMessagingJson").contains(token) || cf.getFromSharedPreferences("CloudMessagingJson").equals("")) {
                if (cf.is_network_availble()) {
                    // The request runs off the calling thread. The stored response is replaced
                    // with whatever the server returns.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> getParams = new HashMap<String, String>();
                            getParams.put("token", token);

                            //register token on server and store the response
                            String resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/cloud_messaging.php", getParams,false));
                            cf.setSharedPreferences("CloudMessagingJson", resp);
                        }

                    });
                    thread.start();
                }
            }else {Log.v("Firebase","token "+ cf.getFromSharedPreferences("CloudMessagingJson"));}
        }catch (Exception e){
            Log.e("Calveno", "CloudMessaging", e);
        }
    }

    public boolean hasDocumentFileOffline(Document document) {

        return true;
    }
    private String getDocumentPassword(String location) {
        String password = null;
        try {
            //look up the document by location, falling back to the document file at this location
            Document documentByLocation = getDocumentbyLocation(location, null);
            List<DocumentFile> documentFileByLocation = getDocumentFileByLocation(location);
            if (documentByLocation == null) {
                // If neither a document nor a document file exists at the location, get(0) throws
                // and the method returns null.
                documentByLocation = documentFileByLocation.get(0).getDocument();
            }
            if (documentByLocation != null) {
                if (location.contains(".encrypt.")) {
                    String storeFileId;
                    // An empty string and "0" both mean the id is absent.
                    if (!documentByLocation.getStoreFileId().equals("") && !documentByLocation.getStoreFileId().equals("0")) {
                        //store_file_id exists
                        storeFileId = documentByLocation.getStoreFileId();
                    } else if (!documentByLocation.getStoreId().equals("") && !documentByLocation.getStoreId().equals("0")) {
                        //store_id exists
                        storeFileId = documentByLocation.getStoreId();
                    }


                    //check purchase status of store_id first then of store_file_id
                    OrderItem orderItem = null;
                    if (!documentByLocation.getStoreId().equals("") && !documentByLocation.getStoreId().equals("0"))
                        orderItem = getOrderItemByStoreId(2, Long.parseLong(documentByLocation.getStoreId()));
                    if (orderItem == null && !documentByLocation.getStoreFileId().equals("") && !documentByLocation.getStoreFileId().equals("0")) {
                        orderItem = getOrderItemByStoreId(3, Long.parseLong(documentByLocation.getStoreFileId()));
                    }
                    if (orderItem == null && documentByLocation.getExtension().equals("dir")) {
                        Document locationDocument = getDocumentbyLocation(location, null);

                        if (locationDocument != null && !locationDocument.getStoreId().equals("") && !locationDocument.getStoreId().equals("0")) {
                            //store_id exists
                            orderItem = getOrderItemByStoreId(2, Long.parseLong(locationDocument.getStoreId()));
                        }
                    }
                    if (orderItem == null && documentByLocation.getExtension().equals("dir")) {
                        Document locationDocument = getDocumentbyLocation(location, null);
                        if (locationDocument != null && !locationDocument.getStoreFileId().equals("") && !locationDocument.getStoreFileId().equals("0")) {
                            orderItem = getOrderItemByStoreId(3, Long.parseLong(locationDocument.getStoreFileId()));
                        }
                    }
                    // A password is produced only for order state 3 and a location containing
                    // ".encrypt.". In every other case, including any exception, the result is
                    // null.
                    if (orderItem != null && orderItem.getOrderState() == 3) {
                        if (documentByLocation != null && location.contains(".encrypt.")) {
                            password = orderItem.getPurchaseEncryptionKey() + context.getResources().getText(R.string.SECRET_KEY);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return password;
    }
    public void AddDocumentTrackingToServer(final DocumentTracking documentTracking) {


    }
    public void AddDocumentTrackingAggToServer(final DocumentTracking documentTracking) {


    }
    public void DocumentTrackingAggSync() {


    }

    public void AddDocumentTrackingAggToDevice(JSONObject document_tracking_agg) {

    }

    public String org_type_rename(String desired_name) {
        String name = "";
        // Stays 1 when the preference or the key is missing, which leads to "Institute" and
        // "Course".
        int org_type = 1;
        try {
            JSONObject DeviceJsonObject = new JSONObject(cf.getFromSharedPreferences("Offering", ""));
            org_type = DeviceJsonObject.getInt("org_type");
        } catch (Exception e) {
        }
        // org_type 3 gives School/Subject, 2 gives Organization/Course, and anything else gives
        // Institute/Course. Names other than these two give "Unknown".
        if (desired_name.equals("Organization")) {
            if (org_type == 3) {
                name = "School";
            } else if (org_type == 2) {
                name = "Organization";
            } else {
                name = "Institute";
            }
        } else if (desired_name.equals("Subject")) {
            if (org_type == 3) {
                name = "Subject";
            } else {
                name = "Course";
            }
        } else {
            name = "Unknown";
        }
        return name;
    }

    public void RenameSubjectDialog(String oldName) {
    }

    public List<DocumentQuiz> ListDocumentQuizByQuizId(long quiz_id, int is_submitted) {
        // Newest attempts first, scoped to the current user. The limit of 999999 rows keeps the
        // query effectively unbounded.
        List<DocumentQuiz> FilteredDocumentQuiz = DocumentQuiz.find(DocumentQuiz.class, "is_submitted = ? AND quiz_id =? AND user_id = ?", new String[]{String.valueOf(is_submitted), String.valueOf(quiz_id), String.valueOf(getUserId())}, null, "created_time_device DESC", "999999");
        return FilteredDocumentQuiz;
    }

    public void DocumentQuizSync() {
        if (cf.is_network_availble()) {
            try {
                //get last sync time
                long lastSyncedDevice = cf.getFromSharedPreferencesLong("LastQuizAttemptSyncDevice", 0);
                //store current time in variable
                long lastSyncedTimestampDevice = System.currentTimeMillis();
                //get ids of attempts changed on device
                String AttemptIdList = getDeviceUpdatedDocumentQuiz();
                HashMap<String, String> getParams;
                String resp;
                getParams = new HashMap<>();
                // Device time is converted to server time the same way created_at and
                // last_updated_at are. With last sync 1,000,000 and a difference of 5,000,
                // modified_after is 995,000.
                getParams.put("modified_after", String.valueOf(lastSyncedDevice - getServerTimeDifference()));
                getParams.put("attempt_id_list", AttemptIdList);
                Log.d("AttemptReqSync", getParams.toString());
                //get JSON response of attempts to sync
                resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_quiz.php", getParams, false));
                Log.d("AttemptSync", resp);
                // The response must be a JSON array of attempts. Any parse failure goes to the
                // catch, so the last-sync time is not advanced and the same window is asked for
                // again.
                JSONArray QuizAttemptJsonArray = new JSONArray(resp);
                Log.d("AttemptCount", QuizAttemptJsonArray.length() + " ");
                for (int i = 0; i < QuizAttemptJsonArray.length(); i++) {
                    JSONObject RemoteDocumentQuiz_i = (JSONObject) QuizAttemptJsonArray.get(i);
                    DocumentQuiz DeviceDocumentQuiz_f = getDocumentQuizByAttemptId(RemoteDocumentQuiz_i.getLong("attempt_id"));
                    ProcessDocumentQuiz(RemoteDocumentQuiz_i, DeviceDocumentQuiz_f);
                }
                //find attempts where attempt id is 0 and user id is owner id.
                List<DocumentQuiz> DeviceDocumentQuizList=ListQuizAttempt();
                // Pushing new attempts comes after pulling. Rows created from the server already
                // carry a nonzero attempt_id and are skipped here.
                for (int i = 0; i < DeviceDocumentQuizList.size(); i++) {
                    if (DeviceDocumentQuizList.get(i).getAttemptId() == 0 && DeviceDocumentQuizList.get(i).getUserId() == getUserId()) {
                        AddAttemptToServer(DeviceDocumentQuizList.get(i));
                    }
                }
                //update shared preference with current timestamp
                cf.setSharedPreferencesLong("LastQuizAttemptSyncDevice", lastSyncedTimestampDevice);
            } catch (Exception e) {
                cf.LogOutput("AttemptError", e);
            }
        }
    }
    private DocumentQuiz getDocumentQuizByAttemptId(long attempt_id) {
        try {
            List<DocumentQuiz> documentQuizList = DocumentQuiz.find(DocumentQuiz.class, "attempt_id = ? AND user_id = ?", String.valueOf(attempt_id), String.valueOf(getUserId()));
            // With no matching row, get(0) throws and null is returned. Callers treat null as an
            // attempt not yet on the device.
            DocumentQuiz documentQuiz = documentQuizList.get(0);
            return documentQuiz;
        } catch (Exception e) {
            return null;
        }
    }

    private List<DocumentQuiz> ListQuizAttempt() {
        // Returns every attempt of the current user, both submitted and unsubmitted.
        List<DocumentQuiz> FilteredDocumentQuiz = DocumentQuiz.find(DocumentQuiz.class, "user_id = ?", String.valueOf(String.valueOf(getUserId())));
        return FilteredDocumentQuiz;
    }

    private String ifnull(String s) {
        // Turns null into an empty string. Any other value is returned unchanged.
        if (s == null) {
            s = "";
        }
        return s;
    }
    private String getDeviceUpdatedDocumentQuiz() {
        // Starts with "-1" so the list is never empty. Attempts 12 and 15 give "-1,12,15".
        String DeviceUpdatedDocumentQuizIds = "-1";
        // Only attempts that already have a server id and whose local and remote revisions differ
        // count as changed on the device.
        List<DocumentQuiz> filteredDocumentQuizList = DocumentQuiz.find(DocumentQuiz.class, "user_id = ? and revision_number_data_local != revision_number_data_remote and attempt_id!=0", String.valueOf(getUserId()));
        for (int i = 0; i < filteredDocumentQuizList.size(); i++) {
            DeviceUpdatedDocumentQuizIds += "," + filteredDocumentQuizList.get(i).getAttemptId();
        }
        return DeviceUpdatedDocumentQuizIds;
    }
    private void ProcessDocumentQuiz(JSONObject RemoteDocumentQuiz, DocumentQuiz DeviceDocumentQuiz) {
        Log.d("AttemptRemote", RemoteDocumentQuiz.toString());
        try {
            Log.d("AttemptLocal", (DeviceDocumentQuiz != null) ? DeviceDocumentQuiz.toJSON().toString() : "null");
        } catch (Exception e) {
            cf.LogOutput("AttemptSync2", e);
        }

        if (DeviceDocumentQuiz == null) {
            AddAttemptToDevice(RemoteDocumentQuiz);
        } else {
            DocumentQuiz DeviceDocumentQuiz_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());

            long RemoteLastUpdateMillis=0;
            try {
                RemoteLastUpdateMillis = cf.DateStringToMillis(RemoteDocumentQuiz.getString("last_updated_at"));
            }catch (Exception e){}
            try{
                if (DeviceDocumentQuiz_f != null) {
                    // PendingLocal means the device has edits the server has not acknowledged yet:
                    // the local revision is ahead of the last revision stored from the server. For
                    // example, local 5 and remote 4 gives 1.
                    int PendingLocal = (DeviceDocumentQuiz_f.getRevisionNumberDataLocal() > DeviceDocumentQuiz_f.getRevisionNumberDataRemote()) ? 1 : 0;
                    // PendingRemote means the server moved on since the last sync. For example,
                    // server 6 against a stored remote 4 gives 1. When neither side is pending,
                    // nothing is done.
                    int PendingRemote = (RemoteDocumentQuiz.getLong("revision_number_data") > DeviceDocumentQuiz_f.getRevisionNumberDataRemote()) ? 1 : 0;

                    if (PendingRemote == 0 && PendingLocal == 1) {
                        UpdateAttemptInServer(DeviceDocumentQuiz_f);
                    } else if (PendingRemote == 1 && PendingLocal == 0) {
                        UpdateAttemptInDevice(RemoteDocumentQuiz, DeviceDocumentQuiz_f);
                    } else if (PendingRemote == 1 && PendingLocal == 1) {

                        // When both sides changed, the newer edit wins. The device modified time
                        // is shifted by getServerTimeDifference() so it can be compared with the
                        // server's last_updated_at. A missing or unparsable server time stays 0,
                        // so the device copy wins.
                        if ((DeviceDocumentQuiz_f.getModifiedTimeDevice()-getServerTimeDifference()) > RemoteLastUpdateMillis) {
                            UpdateAttemptInServer(DeviceDocumentQuiz_f);
                        } else {
                            UpdateAttemptInDevice(RemoteDocumentQuiz, DeviceDocumentQuiz_f);
                        }
                    }
                }
            }catch (Exception e){

            }
        }
    }

    public DocumentQuiz getAttemptByLocalId(long local_id) {
        return DocumentQuiz.findById(DocumentQuiz.class, local_id);
    }

    public void AddAttemptToDevice(JSONObject RemoteDocumentQuiz) {
        String JsonData;
        DocumentQuiz DeviceDocumentQuizAddon_f = null;
        try {
            long attempt_id = RemoteDocumentQuiz.getLong("attempt_id");
            long user_id = RemoteDocumentQuiz.getLong("user_id");
            long quiz_id = RemoteDocumentQuiz.getLong("quiz_id");
            JsonData = RemoteDocumentQuiz.getString("json_data");
            long is_submitted = RemoteDocumentQuiz.getLong("is_submitted");
            boolean is_submitted_Bool = (is_submitted != 0);
            long is_processed = RemoteDocumentQuiz.getLong("is_processed");
            boolean is_processed_Bool = (is_processed != 0);
            // Local and remote revisions are both taken from the server, so a row added from the
            // server starts with nothing pending.
            long revision_number_data_local = RemoteDocumentQuiz.getLong("revision_number_data");
            long revision_number_data_remote = RemoteDocumentQuiz.getLong("revision_number_data");
            long created_time_device = cf.DateStringToMillis(RemoteDocumentQuiz.getString("created_at"));
            long modified_time_device = cf.DateStringToMillis(RemoteDocumentQuiz.getString("last_updated_at"));
            DeviceDocumentQuizAddon_f = new DocumentQuiz(attempt_id, user_id,quiz_id, JsonData, is_submitted_Bool,
                    is_processed_Bool, revision_number_data_local, revision_number_data_remote,
                    created_time_device, modified_time_device);
            DeviceDocumentQuizAddon_f.save();
        } catch (Exception e) {
            cf.LogOutput("AttemptAddDev", e);
        }
    }

    public void AddAttemptToServer(DocumentQuiz DeviceDocumentQuiz) {
        // Re-reads the row by local id so the values sent are the ones currently stored.
        DocumentQuiz DeviceDocumentQuizAttempt_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());
        if (DeviceDocumentQuizAttempt_f != null) {
            long attempt_id = DeviceDocumentQuizAttempt_f.getAttemptId();
            if (attempt_id == 0) {
                long local_id = DeviceDocumentQuizAttempt_f.getId();
                // Only rows already saved on the device have a positive local id.
                if (local_id > 0) {
                    try {
                        String method = "add";
                        long quiz_id = DeviceDocumentQuizAttempt_f.getQuizId();
                        String json_data = DeviceDocumentQuizAttempt_f.getJsonData();
                        boolean is_submitted = DeviceDocumentQuizAttempt_f.isSubmitted();
                        boolean is_processed = DeviceDocumentQuizAttempt_f.isProcessed();
                        long revision_number_data = DeviceDocumentQuizAttempt_f.getRevisionNumberDataLocal();
                        long created_at = DeviceDocumentQuizAttempt_f.getCreatedTimeDevice()-getServerTimeDifference();
                        long last_updated_at = DeviceDocumentQuizAttempt_f.getModifiedTimeDevice()-getServerTimeDifference();
                        HashMap<String, String> getParams = new HashMap<String, String>();
                        getParams.put("method", method);
                        getParams.put("quiz_id", String.valueOf(quiz_id));
                        getParams.put("json_data", String.valueOf(json_data));
                        getParams.put("is_submitted", String.valueOf(is_submitted));
                        getParams.put("is_processed", String.valueOf(is_processed));
                        getParams.put("revision_number_data", String.valueOf(revision_number_data));
                        getParams.put("created_at", String.valueOf(created_at));
                        getParams.put("last_updated_at", String.valueOf(last_updated_at));
                        Log.d("DocumentQuizTSAReq", getParams.toString());
                        String resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_quiz.php", getParams));
                        Log.d("DocumentAddonTSAResp", resp + "");
                        // The counter only feeds this log line. It is not read anywhere else in
                        // this class.
                        Log.d("APISyncCount", String.valueOf(APICount++));
                        JSONObject jsonObject = new JSONObject(resp);
                        // Without attempt_id in the response the row keeps attempt_id 0, so
                        // DocumentQuizSync sends it again as a new attempt.
                        if(jsonObject.has("attempt_id")) {
                            attempt_id = jsonObject.getLong("attempt_id");
                            DeviceDocumentQuizAttempt_f.setAttemptId(attempt_id);
                            long revision_number_data_remote = jsonObject.getLong("revision_number_data");
                            DeviceDocumentQuizAttempt_f.setRevisionNumberDataRemote(revision_number_data_remote);
                            // Both revisions are set to the server's, so the attempt is no longer
                            // pending on either side.
                            DeviceDocumentQuizAttempt_f.setRevisionNumberDataLocal(revision_number_data_remote);
                            DeviceDocumentQuizAttempt_f.save();
                            Log.d("DocumentAddonTSAO", jsonObject + " ");
                        }
                    } catch (Exception e) {
                        cf.LogOutput("DocumentAddonTSAE", e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void UpdateAttemptInServer(DocumentQuiz DeviceDocumentQuiz) {
        DocumentQuiz DeviceDocumentQuizAttempt_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());

        HashMap<String, String> getParams = new HashMap<String, String>();
        getParams.put("method", "edit");
        getParams.put("attempt_id", DeviceDocumentQuizAttempt_f.getAttemptId() + "");
        getParams.put("quiz_id", DeviceDocumentQuizAttempt_f.getQuizId() + "");
        getParams.put("json_data", DeviceDocumentQuizAttempt_f.getJsonData() + "");
        getParams.put("is_submitted", (DeviceDocumentQuizAttempt_f.isSubmitted()?1:0) + "");
        getParams.put("is_processed", (DeviceDocumentQuizAttempt_f.isProcessed()?1:0) + "");
        getParams.put("revision_number_data", (DeviceDocumentQuizAttempt_f.getRevisionNumberDataLocal()) + "");
        getParams.put("created_at", (DeviceDocumentQuizAttempt_f.getCreatedTimeDevice()-getServerTimeDifference()) + "");
        getParams.put("last_updated_at", (DeviceDocumentQuizAttempt_f.getModifiedTimeDevice()-getServerTimeDifference()) + "");
        try {
            Log.d("DocumentQuizTSUReq", getParams.toString() + "");
            String resp = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_quiz.php", getParams));
            Log.d("DocumentQuizTSUResp", resp + "");
            Log.d("APISyncCount", String.valueOf(APICount++));
            JSONObject jsonObject = new JSONObject(resp);
            long revision_number_data = jsonObject.getLong("revision_number_data");
            // Local and remote revisions become equal again, marking the attempt as in sync.
            DeviceDocumentQuizAttempt_f.setRevisionNumberDataRemote(revision_number_data);
            DeviceDocumentQuizAttempt_f.setRevisionNumberDataLocal(revision_number_data);
            DeviceDocumentQuizAttempt_f.save();
            Log.d("DocumentAddonTSUO", jsonObject + " ");
        } catch (Exception e) {
            cf.LogOutput("DocumentAddonTSUE", e);
            e.printStackTrace();
        }
    }

    public void UpdateAttemptInDevice(JSONObject RemoteDocumentQuiz,DocumentQuiz DeviceDocumentQuizAttempt_f) {
        try {
            // The server copy is applied only to the row with the same attempt id and user id. Any
            // other row is left untouched.
            if (RemoteDocumentQuiz.getLong("attempt_id") == DeviceDocumentQuizAttempt_f.getAttemptId() && RemoteDocumentQuiz.getLong("user_id") == DeviceDocumentQuizAttempt_f.getUserId()) {
                DeviceDocumentQuizAttempt_f.setJsonData(RemoteDocumentQuiz.getString("json_data"));
                long is_processed = RemoteDocumentQuiz.getLong("is_processed");
                // Only the server value 2 counts as processed here, and only 1 counts as
                // submitted.
                DeviceDocumentQuizAttempt_f.setProcessed(is_processed == 2);
                long is_submitted = RemoteDocumentQuiz.getLong("is_submitted");
                DeviceDocumentQuizAttempt_f.setSubmitted(is_submitted == 1);
                DeviceDocumentQuizAttempt_f.setRevisionNumberDataLocal(RemoteDocumentQuiz.getLong("revision_number_data"));
                DeviceDocumentQuizAttempt_f.setRevisionNumberDataRemote(RemoteDocumentQuiz.getLong("revision_number_data"));
                DeviceDocumentQuizAttempt_f.save();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void UpdateAttempt(final DocumentQuiz DeviceDocumentQuiz) {
        DocumentQuiz DeviceDocumentQuizAttempt_f = getAttemptByLocalId(DeviceDocumentQuiz.getId());

        // Network requests must not run on the UI thread. On the UI thread, the same method is run
        // again on a new thread, where this branch is taken.
        if(!cf.isUIThread()) {
            // attempt_id 0 means the server has not assigned an id yet. A negative id leads to no
            // request.
            if (DeviceDocumentQuizAttempt_f.getAttemptId() == 0) {
                AddAttemptToServer(DeviceDocumentQuizAttempt_f);
            } else if (DeviceDocumentQuizAttempt_f.getAttemptId() > 0) {
                // An existing attempt is sent only when the device revision is ahead of the last
                // server revision.
                if (DeviceDocumentQuizAttempt_f.getRevisionNumberDataLocal() > DeviceDocumentQuizAttempt_f.getRevisionNumberDataRemote()) {
                    UpdateAttemptInServer(DeviceDocumentQuizAttempt_f);
                }
            }
        }else {
            Thread dmu = new Thread(new Runnable() {
                @Override
                public void run() {
                    UpdateAttempt(DeviceDocumentQuizAttempt_f);
                }
            });
            dmu.start();
        }
    }

    public ArrayList<String> CopyUrisFromIntentToTempFolder(Intent intent) {
        //create temp folder of this user
        new File(context.getExternalFilesDir(null).getAbsolutePath().replace("/files", "") + "/" + getUserId() + "/tempfiles").mkdirs();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        ArrayList<String> filePaths = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        // When ClipData is present it is used instead of getData(), since several shared uris come
        // through ClipData.
        if (clipData != null) {
            //several uris shared
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                String fileName = getBaseFileName(CommonFunctions.getFileNameFromUri(context, item.getUri()));
                // The extension comes from the content's MIME type, not from the shared file name.
                String extension = mimeTypeMap.getExtensionFromMimeType(context.getContentResolver().getType(item.getUri()));
                String filePath = context.getExternalFilesDir(null).getAbsolutePath().replace("/files", "") + "/" + getUserId() + "/tempfiles/" + fileName + "." + extension;
                cf.download_stream(filePath, item.getUri());
                filePaths.add(filePath);
            }
        } else {
            //single uri shared
            String fileName = getBaseFileName(CommonFunctions.getFileNameFromUri(context, intent.getData()));
            String extension = mimeTypeMap.getExtensionFromMimeType(context.getContentResolver().getType(intent.getData()));
            String filePath = context.getExternalFilesDir(null).getAbsolutePath().replace("/files", "") + "/" + getUserId() + "/tempfiles/" + fileName + "." + extension;
            cf.download_stream(filePath, intent.getData());
            filePaths.add(filePath);
        }
        return filePaths;
    }

    private static String getBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the last path segment is kept, so "a/b/c.pdf" becomes "c.pdf". A null name passes
        // through as null.
        return new File(fileName).getName();
    }
}
