package com.calveno.app.function;

import android.util.Log;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentTag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalvenoFunction {


    /**
     * This counts sync requests; it is only written to the log.
     */
    private int APICount=0;
    private CommonFunctions cf;

    public void UpdateDocumentFileInServer(DocumentFile documentFile) {
        // The record is reloaded by local id, so the values sent are the stored ones, not the
        // caller's copy.
        DocumentFile documentFiledevice = DocumentFile.findById(DocumentFile.class, documentFile.getId());
        // An edit is sent only when both the parent document and this file already have server
        // ids; otherwise nothing happens.
        if (documentFiledevice.getDocument().getDocumentId() > 0 && documentFiledevice.getDocumentFileId() > 0) {
            Log.d("DocumentFileTSUI",documentFiledevice.toJSON().toString());
            HashMap<String, String> postData = new HashMap<>();
            postData.put("method", "edit");
            postData.put("document_id", documentFiledevice.getDocument().getDocumentId()+"");
            postData.put("document_file_id", documentFiledevice.getDocumentFileId()+"");
            postData.put("chapter_number", documentFiledevice.getChapterNumber()+"");
            postData.put("title", documentFiledevice.getTitle());
            postData.put("cloud_id", documentFiledevice.getCloudId()+"");
            postData.put("store_file_id", documentFiledevice.getStoreFileId()+"");
            postData.put("file_location_remote", documentFiledevice.getFileLocationRemote());
            postData.put("file_location_image_remote", documentFiledevice.getFileLocationImageRemote());
            postData.put("revision_number_file", documentFiledevice.getRevisionNumberFileLocal()+"");
            postData.put("revision_number_data", documentFiledevice.getRevisionNumberDataLocal()+"");
            // Device times are moved to server time by subtracting the offset. For example, device
            // 1,000,500 with an offset of 500 is sent as 1,000,000.
            postData.put("created_at", (documentFiledevice.getCreatedTimeDevice()-getServerTimeDifference()) + "");
            postData.put("last_updated_at", (documentFiledevice.getModifiedTimeDevice()-getServerTimeDifference()) + "");
            postData.put("is_deleted", (documentFiledevice.isDeleted() ? 1 : 0)+"");
            try {
                Log.d("DocumentFileTSUReq",postData.toString());
                JSONObject responseobj = new JSONObject(cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_file.php", postData)));
                Log.d("DocumentFileTSURes",responseobj.toString());
                Log.d("APISyncCount",String.valueOf(APICount++));
                // Local and remote revisions are both set to the server's value, so local > remote
                // no longer holds and the file counts as synced.
                long revisionNumberData = responseobj.getLong("revision_number_data");
                documentFiledevice.setRevisionNumberDataRemote(revisionNumberData);
                documentFiledevice.setRevisionNumberDataLocal(revisionNumberData);
                Log.d("DocumentFileTSUO",responseobj.toString());
            } catch (Exception e) {
                cf.LogOutput("DocumentFileTSUE",e);
                e.printStackTrace();
            }
        }
    }

    /**
     * This does nothing without a network. A file without a server id is added, and a file whose
     * local revision is ahead of the remote one is edited. Otherwise nothing is sent.
     */
    public void UpdateDocumentFile(DocumentFile documentFile){
        final DocumentFile documentFiledevice = DocumentFile.findById(DocumentFile.class, documentFile.getId());
        if(cf.is_network_availble()) {
            if (!cf.isUIThread()) {
                if (documentFiledevice.getDocumentFileId() == 0) {
                    AddDocumentFileToServer(documentFiledevice);
                } else if (documentFiledevice.getRevisionNumberDataLocal() > documentFiledevice.getRevisionNumberDataRemote() && documentFiledevice.getDocumentFileId() > 0) {
                    UpdateDocumentFileInServer(documentFiledevice);
                }
            } else {
                // Android does not allow network requests on the main thread, so the same call is
                // rerun on a new thread. That rerun reloads the record and checks the network
                // again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateDocumentFile(documentFiledevice);
                    }
                }).start();
            }
        }
    }

    public List<DocumentTag> getTags(Document document){
        return DocumentTag.find(DocumentTag.class,"document = ? and is_deleted = ? ",String.valueOf(document.getId()),String.valueOf(0));
    }

    public void addTag(Document document, String tagValue){
        // Only non-deleted tags of the same document count as duplicates, so a deleted tag with
        // the same value does not stop a new one being saved.
        if(DocumentTag.find(DocumentTag.class,"document = ? and is_deleted = ? and tag_value = ? ",String.valueOf(document.getId()),String.valueOf(0),tagValue).size()==0){
            new DocumentTag(document, tagValue).save();
        }
    }

    public ArrayList<String> getTagArray(Document document){
        List<DocumentTag> documentTags = getTags(document);
        ArrayList<String> tagValues = new ArrayList<>();
        for(int i=0;i<documentTags.size();i++){
            tagValues.add(documentTags.get(i).getTagValue());
        }
        return tagValues;
    }

    /**
     * Tag values are compared with exact, case-sensitive equality. Tags missing from the list are
     * deleted, and values with no tag are saved. Then the document's tags are pushed on a
     * background thread.
     */
    public void SetTagArray(final Document document, List<String> tagValues){
        List<DocumentTag> documentTags = getTags(document);
        // Delete the tags that are no longer in the list
        for(int i=0;i<documentTags.size();i++){
            boolean found = false;
            for(int j=0;j<tagValues.size();j++){
                if(tagValues.get(j).equals(documentTags.get(i).getTagValue())){
                    found = true;
                    break;
                }
            }
            if(!found){
                documentTags.get(i).Delete();
            }
        }
        // Add the values that have no tag yet
        for(int i=0;i<tagValues.size();i++){
            boolean found = false;
            for(int j=0;j<documentTags.size();j++){
                if(tagValues.get(i).equals(documentTags.get(j).getTagValue())){
                    found = true;
                    break;
                }
            }
            if(!found){
                new DocumentTag(document, tagValues.get(i)).save();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DocumentTag> documentTagList = ListDocumentTagsByDocument(document);
                for(int i=0;i<documentTagList.size();i++){
                    UpdateDocumentTag(documentTagList.get(i));
                }
            }
        }).start();
    }

    private void NetworkAddDocumentTagToServer(final DocumentTag newTag){
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddDocumentTagToServer(newTag);
            }
        }).start();
    }

    public List<Document> getDocumentsByTag(String tagValue){
        // This is a substring match: % and _ inside tagValue act as LIKE wildcards, and an empty
        // value matches every non-deleted tag.
        List<DocumentTag> documentTags = DocumentTag.find(DocumentTag.class," is_deleted = ? and tag_value like ? ",String.valueOf(0),"%"+tagValue+"%");
        List<Document> documents = new ArrayList<>();
        for(DocumentTag documentTag : documentTags){
            // Duplicates are removed with List.contains, which relies on Document equality.
            if(!documents.contains(documentTag.getDocument())){
                documents.add(documentTag.getDocument());
            }
        }
        return documents;
    }

    public DocumentTag getDocumentTagByDocumentTagId(long documentTagId){
        try {
            // Returns null when no row matches, because get(0) on an empty list throws and the
            // exception is caught.
            return DocumentTag.find(DocumentTag.class, " document_tag_id = ? ", String.valueOf(documentTagId)).get(0);
        } catch(Exception e) {
            return null;
        }
    }

    public List<DocumentTag> ListDocumentTags(){
        return DocumentTag.find(DocumentTag.class," is_deleted = ? ",String.valueOf(0));
    }

    public List<DocumentTag> ListDocumentTagsByDocument(Document document){
        return DocumentTag.find(DocumentTag.class," is_deleted = ? and document = ? ",String.valueOf(0),String.valueOf(document.getId()));
    }

    // Comma-separated ids of the current user's locally changed tags, led by -1
    public String getDeviceUpdatedDocumentTags(){
        List<DocumentTag> dtlist = DocumentTag.find(DocumentTag.class, "revision_number_data_local != revision_number_data_remote and document_tag_id!=0");
        // The list starts with -1, so it is never empty. With changed tags 5 and 9 the result is
        // "-1,5,9".
        String serverDocsString = "-1";
        for (int i = 0; i < dtlist.size(); i++) {
            // Only tags whose document belongs to the current user are listed.
            if (dtlist.get(i).getDocument().getUserId() == getUserId().longValue()) {
                serverDocsString = serverDocsString + "," + dtlist.get(i).getDocumentTagId();
            }
        }
        return serverDocsString;
    }

    public void DocumentTagSync() {
        if(cf.is_network_availble()) {
            try {
                long LastDocumentTagSyncDevice = cf.getFromSharedPreferencesLong("LastDocumentTagSyncDevice",0L);
                // The time is taken before the request, so tags changed while this sync runs fall
                // after the stored mark and are fetched again next time.
                long CurrentSyncTime = System.currentTimeMillis();

                String DocumentTagsRevData = getDeviceUpdatedDocumentTags();

                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("method", "retrieve");
                // The last sync time is converted to server time. On the first run the stored
                // default of 0 is used.
                postDataParams.put("modified_after", String.valueOf(LastDocumentTagSyncDevice - getServerTimeDifference()));
                postDataParams.put("document_tag_id_list", DocumentTagsRevData);
                Log.d("DocumentTagSyncReq",postDataParams.toString());
                String DocumentTagsResponse = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_tag.php", postDataParams));
                Log.d("DocumentTagSyncReq",DocumentTagsResponse);
                Log.d("APISyncCount",String.valueOf(APICount++));
                JSONArray DocumentTagsData = new JSONArray(DocumentTagsResponse);
                for (int i = 0; i < DocumentTagsData.length(); i++) {
                    JSONObject DocumentTagData = (JSONObject) DocumentTagsData.get(i);
                    // An unknown server id gives a null local tag, which makes ProcessDocumentTag
                    // create it on the device.
                    ProcessDocumentTag(DocumentTagData, getDocumentTagByDocumentTagId(DocumentTagData.getLong("document_tag_id")));
                }

                // This runs after the merge. Tags still without a server id (0) are created on the
                // server, each with its own request.
                List<DocumentTag> DocumentTags = ListDocumentTags();
                for (int i = 0; i < DocumentTags.size(); i++) {
                    if (DocumentTags.get(i).getDocumentTagId() == 0) {
                        AddDocumentTagToServer(DocumentTags.get(i));
                    }
                }
                // This is reached only if every earlier step succeeded. After an exception the old
                // mark stays, and the next run asks again from the earlier time.
                cf.setSharedPreferencesLong("LastDocumentTagSyncDevice",CurrentSyncTime);
            } catch (Exception e) {
                Log.e("DocumentTagSync", Log.getStackTraceString(e));
            }
        }
    }

    // Merges a server record into the local copy; when both changed, the later modification wins
    private void ProcessDocumentTag(JSONObject DocumentTagFromServer, DocumentTag DocumentTagFromDevice){
        if(DocumentTagFromDevice==null){
            AddDocumentTagToDevice(DocumentTagFromServer);
        }else {
            // ShadowTime stays 0 when the server time is missing or unparseable, so in a conflict
            // the device copy wins whenever its modified time minus the offset is above 0.
            long ShadowTime = 0;
            try {
                ShadowTime = cf.DateStringToMillis(DocumentTagFromServer.getString("last_updated_at"));
            }catch (Exception e){
            }
            boolean LocalChange = (DocumentTagFromDevice.getRevisionNumberDataLocal() > DocumentTagFromDevice.getRevisionNumberDataRemote());
            boolean RemoteChange = false;
            try {
                // A missing or unreadable server revision counts as a remote change, so the server
                // copy is applied or compared by time rather than skipped.
                RemoteChange = (DocumentTagFromServer.getLong("revision_number_data") > DocumentTagFromDevice.getRevisionNumberDataRemote());
            } catch (Exception e){
                e.printStackTrace();
                RemoteChange = true;
            }

            if(!RemoteChange && LocalChange){
                UpdateDocumentTagInServer(DocumentTagFromDevice);
            }else if(RemoteChange && !LocalChange){
                UpdateDocumentTagInDevice(DocumentTagFromServer,DocumentTagFromDevice);
            }else if(RemoteChange && LocalChange){
                // Both times are compared in server time. For example, device modified 10,000 with
                // an offset of 2,000 gives 8,000, which is weighed against the server's time.
                if(DocumentTagFromDevice.getModifiedTimeDevice()-getServerTimeDifference()>ShadowTime){
                    UpdateDocumentTagInServer(DocumentTagFromDevice);
                }else{
                    UpdateDocumentTagInDevice(DocumentTagFromServer,DocumentTagFromDevice);
                }
            }else if(RemoteChange || LocalChange){
                try {
                    Log.d("DocumentTagSync","MissedCase: ST"+ShadowTime+" DT:"+DocumentTagFromDevice.getModifiedTimeDevice()+" RR:"+DocumentTagFromServer.getLong("revision_number_data")+" DRR:"+DocumentTagFromDevice.getRevisionNumberDataRemote()+" DRL:"+DocumentTagFromDevice.getRevisionNumberDataLocal());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only server tags that are not deleted are created on the device. Deleted ones are ignored.
     */
    public void AddDocumentTagToDevice(JSONObject DocumentTagFromServer){
        Log.d("DocumentTagTDAI",DocumentTagFromServer.toString());
        try {
            if (DocumentTagFromServer.getInt("is_deleted") == 0) {
                Document document = getDocumentByDocumentId(DocumentTagFromServer.getLong("document_id"));
                // If the parent document is not on the device, it is fetched and added first. If
                // it still cannot be found, the tag is saved with a null document.
                if(document==null && DocumentTagFromServer.getLong("document_id")>0){
                    JSONObject DocumentFromServer = getDocumentFromServer(DocumentTagFromServer.getLong("document_id"));
                    if(DocumentFromServer!=null){
                        AddDocumentToDevice(DocumentFromServer);
                        document = getDocumentByDocumentId(DocumentTagFromServer.getLong("document_id"));
                    }
                }
                // Both revisions start at the server's value, so the new tag counts as synced.
                DocumentTag documentTag = new DocumentTag(DocumentTagFromServer.getLong("document_tag_id"), document,
                        DocumentTagFromServer.getString("tag_value"), (DocumentTagFromServer.getInt("is_deleted") != 0),
                        DocumentTagFromServer.getLong("revision_number_data"), DocumentTagFromServer.getLong("revision_number_data"),
                        cf.DateStringToMillis(DocumentTagFromServer.getString("last_updated_at")), cf.DateStringToMillis(DocumentTagFromServer.getString("created_at")));
                documentTag.save();
                Log.d("DocumentTagTDAI", documentTag.toString());
            }
        } catch (Exception e){
            Log.d("AddDocTagToDev","Could not add document from server");
            Log.d("AddDocTagToDev",e.getStackTrace().toString());
        }
    }

    /**
     * This needs the parent document to have a server id and a network. Otherwise it only logs,
     * and the tag keeps id 0 so DocumentTagSync tries again.
     */
    public void AddDocumentTagToServer(DocumentTag documentTag) {
        DocumentTag documentTagdevice = DocumentTag.findById(DocumentTag.class, documentTag.getId());
        if (documentTagdevice.getDocument().getDocumentId() > 0 && cf.is_network_availble()) {
            Log.d("DocumentTagTSAI",documentTagdevice.toJSON().toString());
            HashMap<String, String> postData = new HashMap<>();
            postData.put("method", "add");
            postData.put("document_id", documentTagdevice.getDocument().getDocumentId()+"");
            postData.put("tag_value", documentTagdevice.getTagValue()+"");
            postData.put("is_deleted", (documentTagdevice.isDeleted() ? 1 : 0)+"");
            postData.put("revision_number_data", documentTagdevice.getRevisionNumberDataLocal()+"");
            postData.put("created_at", (documentTagdevice.getCreatedTimeDevice()-getServerTimeDifference()) + "");
            postData.put("last_updated_at", (documentTagdevice.getModifiedTimeDevice()-getServerTimeDifference()) + "");
            try {
                Log.d("DocumentTagTSAReq",documentTagdevice.toString());
                String response = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_tag.php", postData));
                Log.d("DocumentTagTSAResp",response);
                Log.d("APISyncCount",String.valueOf(APICount++));
                JSONObject responseobj = new JSONObject(response);
                // Storing the server id means later updates use edit instead of add.
                documentTagdevice.setDocumentTagId(responseobj.getLong("document_tag_id"));
                documentTagdevice.setRevisionNumberDataRemote(responseobj.getLong("revision_number_data"));
                documentTagdevice.setRevisionNumberDataLocal(responseobj.getLong("revision_number_data"));
                Log.d("DocumentTagTDAO",documentTagdevice.toJSON().toString());
            } catch (Exception e) {
                cf.LogOutput("DocumentTagTDAE",e);
                e.printStackTrace();
            }
        } else {
            Log.d("ERROR", "Document has not yet Synced");
        }
    }

    /**
     * Server fields overwrite the local tag one by one. If a later field fails to read, the fields
     * set before it keep their new values.
     */
    public void UpdateDocumentTagInDevice(JSONObject DocumentTagFromServer, DocumentTag documentTag){
        try {
            Log.d("DocumentTagTDUI",DocumentTagFromServer.toString());
            documentTag.setDocumentTagId(DocumentTagFromServer.getLong("document_tag_id"));
            documentTag.setTagValue(DocumentTagFromServer.getString("tag_value"));
            documentTag.setIsDeleted(DocumentTagFromServer.getInt("is_deleted") != 0);
            documentTag.setCreatedTimeDevice(cf.DateStringToMillis(DocumentTagFromServer.getString("created_at")));
            documentTag.setModifiedTimeDevice(cf.DateStringToMillis(DocumentTagFromServer.getString("last_updated_at")));
            documentTag.setRevisionNumberDataRemote(DocumentTagFromServer.getLong("revision_number_data"));
            documentTag.setRevisionNumberDataLocal(DocumentTagFromServer.getLong("revision_number_data"));
            Log.d("DocumentTagTDUO",documentTag.toJSON().toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentTagTDUE",e);
            e.printStackTrace();
        }
    }

    /**
     * Nothing here checks the network or the ids. Callers in this class call it only after
     * checking the network, from UpdateDocumentTag or from DocumentTagSync.
     */
    public void UpdateDocumentTagInServer(DocumentTag documentTag) {
        DocumentTag documentTagdevice = DocumentTag.findById(DocumentTag.class, documentTag.getId());
        Log.d("DocumentTagTSUI",documentTagdevice.toJSON().toString());
        HashMap<String, String> postData = new HashMap<>();
        postData.put("method", "edit");
        postData.put("document_id", documentTagdevice.getDocument().getDocumentId()+"");
        postData.put("document_tag_id", documentTagdevice.getDocumentTagId()+"");
        postData.put("tag_value", documentTagdevice.getTagValue()+"");
        postData.put("revision_number_data", documentTagdevice.getRevisionNumberDataLocal()+"");
        postData.put("is_deleted", (documentTagdevice.isDeleted() ? 1 : 0)+"");
        postData.put("last_updated_at", (documentTagdevice.getModifiedTimeDevice()-getServerTimeDifference()) + "");
        try {
            Log.d("DocumentTagTSuReq",documentTagdevice.toString());
            String response = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_tag.php", postData));
            Log.d("DocumentTagTSUResp",response);
            Log.d("APISyncCount",String.valueOf(APICount++));
            JSONObject responseobj = new JSONObject(response);
            long revisionNumberData = responseobj.getLong("revision_number_data");
            documentTagdevice.setRevisionNumberDataRemote(revisionNumberData);
            documentTagdevice.setRevisionNumberDataLocal(revisionNumberData);
            Log.d("DocumentTagTSUO",responseobj.toString());
        } catch (Exception e) {
            cf.LogOutput("DocumentTagTSUE",e);
            e.printStackTrace();
        }
    }

    /**
     * This follows the same rules as UpdateDocumentFile: without a server id the tag is added, and
     * when the local revision is ahead it is edited. On the UI thread the call is rerun on a new
     * thread.
     */
    public void UpdateDocumentTag(DocumentTag documentTag){
        final DocumentTag documentTagdevice = DocumentTag.findById(DocumentTag.class, documentTag.getId());
        if(cf.is_network_availble()) {
            if (!cf.isUIThread()) {
                if (documentTagdevice.getDocumentTagId() == 0) {
                    AddDocumentTagToServer(documentTagdevice);
                } else if (documentTagdevice.getDocumentTagId() > 0 && documentTagdevice.getRevisionNumberDataLocal() > documentTagdevice.getRevisionNumberDataRemote()) {
                    UpdateDocumentTagInServer(documentTagdevice);
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateDocumentTag(documentTagdevice);
                    }
                }).start();
            }
        }
    }

    // Keeps only the addons whose source document belongs to the current user
    public List<DocumentAddon> FilterUserDocumentAddons(List<DocumentAddon> documentAddonList){
        List<DocumentAddon> documentAddons = new ArrayList<>();
        for(int i=0;i<documentAddonList.size();i++){
            // Addons without a source document are always dropped.
            if(documentAddonList.get(i).getSourceDocument()!=null) {
                if (documentAddonList.get(i).getSourceDocument().getUserId() == getUserId()) {
                    documentAddons.add(documentAddonList.get(i));
                }
            }

        }
        return documentAddons;
    }
    public List<DocumentAddon> ListDocumentAddonsByDocument(Document document){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"source_document = ? and is_deleted = ?",String.valueOf(document.getId()),String.valueOf(0)));
    }
    public List<DocumentAddon> ListDocumentAddonsByDocumentNot(Document document,int addonType){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"source_document = ? and is_deleted = ? and addon_type != ?",String.valueOf(document.getId()),String.valueOf(0),String.valueOf(addonType)));
    }
    public List<DocumentAddon> ListDocumentAddonsByDestinationDocument(Document destinationDocument){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"destination_document = ? and is_deleted = ?",String.valueOf(destinationDocument.getId()),String.valueOf(0)));
    }
    public List<DocumentAddon> ListDocumentAddons(){
        return FilterUserDocumentAddons(DocumentAddon.find(DocumentAddon.class,"is_deleted = ?",String.valueOf(String.valueOf(0))));
    }
    /**
     * Only addon types 1 to 4 are returned, ordered by TOC number and then page number. A null
     * document gives an empty list.
     */
    public List<DocumentAddon> ListAllLinkedDocumentAddonsByDocument(Document document){
        List<DocumentAddon> documentAddons  = new ArrayList<>();
        if(document!=null) {
            String[] params = {String.valueOf(document.getId()), "1", "2", "3", "4",String.valueOf(0)};
            // For a "dir" document, each file is resolved to a document by its location. Files
            // that resolve to a non-dir document contribute that document's addons; the others
            // contribute addons linked to the file itself. Each group is sorted on its own, in
            // file order.
            if(document.getExtension().equals("dir")){
                List<DocumentFile> documentFiles = ListDocumentFilesByDocument(document);
                for(int i=0;i<documentFiles.size();i++){
                    Document document1 =  getDocumentbyLocation(documentFiles.get(i).getFileLocationLocal(),documentFiles.get(i).getFileLocationRemote());

                    if(document1==null || document1.getExtension().equals("dir")){
                        documentAddons.addAll(DocumentAddon.find(DocumentAddon.class,"source_document_file = ? and (addon_type = ? or addon_type = ? or addon_type = ? or addon_type = ?) and is_deleted = ? ", new String[]{String.valueOf(documentFiles.get(i).getId()), "1","2","3","4", String.valueOf(0)},null,"source_toc_number ASC,source_page_number ASC", null));
                    }else{
                        documentAddons.addAll(DocumentAddon.find(DocumentAddon.class,"source_document = ? and (addon_type = ? or addon_type = ? or addon_type = ? or addon_type = ?) and is_deleted = ? ", new String[]{String.valueOf(document1.getId()), "1","2","3","4", String.valueOf(0)},null,"source_toc_number ASC,source_page_number ASC", null));
                    }
                }
            }else{
                documentAddons.addAll(DocumentAddon.find(DocumentAddon.class,"source_document = ? and (addon_type = ? or addon_type = ? or addon_type = ? or addon_type = ?) and is_deleted = ? ", params,null,"source_toc_number ASC,source_page_number ASC", null));
            }
            // The user filter runs after all queries, so it also applies to the addons collected
            // per file.
            documentAddons = FilterUserDocumentAddons(documentAddons);
        }
        return documentAddons;
    }

    /**
     * The addon is only saved on the device here; no request is sent.
     */
    public DocumentAddon addDocumentAddonQuite(int addonType, String destinationData, Document sourceDocument,
                                               DocumentFile sourceDocumentFile,
                                               int sourcePageNumber,
                                               int sourceTocNumber, float sourcePageXCo, float sourcePageYCo, float sourcePageZoomLevel,
                                               long sourceXCo, long sourceYCo,
                                               Document destinationDocument,
                                               DocumentFile destinationDocumentFile,
                                               int destinationPageNumber, int destinationTocNumber, float destinationZoomLevel){
        DocumentAddon documentAddon = new DocumentAddon(addonType, destinationData, sourceDocument, sourceDocumentFile, sourcePageNumber,
                sourceTocNumber, sourcePageXCo, sourcePageYCo, sourcePageZoomLevel,
                sourceXCo, sourceYCo,
                destinationDocument, destinationDocumentFile, destinationPageNumber, destinationTocNumber, destinationZoomLevel);
        documentAddon.save();
        return  documentAddon;
    }

    public DocumentAddon getDocumentAddonByDocumentAddonId(long documentAddonId){
        try {
            return DocumentAddon.find(DocumentAddon.class, "document_addon_id = ?", String.valueOf(String.valueOf(documentAddonId))).get(0);
        } catch(Exception e) {
            return null;
        }

    }



    /**
     * The addon is marked deleted on the device. The change is sent to the server only if the
     * addon already has a server id.
     */
    public void deleteDocumentAddon(DocumentAddon documentAddon){
        DocumentAddon documentAddondevice=DocumentAddon.findById(DocumentAddon.class,documentAddon.getId());
        documentAddondevice.Delete();
        if(documentAddondevice.getDocumentAddonId()>0) {
            UpdateDocumentAddon(documentAddondevice);
        }
    }

    /**
     * The format is the same as for tags: "-1" followed by the server ids of the current user's
     * changed addons.
     */
    public String getDeviceUpdatedDocumentAddons(){
        List<DocumentAddon> dtlist = DocumentAddon.find(DocumentAddon.class, "revision_number_data_local != revision_number_data_remote and document_addon_id!=0");
        List<DocumentAddon> dtlistfiltered = FilterUserDocumentAddons(dtlist);
        String serverDocsString = "-1";
        for (int i = 0; i < dtlistfiltered.size(); i++) {
            serverDocsString = serverDocsString + "," + dtlistfiltered.get(i).getDocumentAddonId();
        }

        return  serverDocsString;
    }

}
