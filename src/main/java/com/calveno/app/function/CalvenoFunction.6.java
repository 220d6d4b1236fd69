package com.calveno.app.function;

import android.util.Log;

import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentTracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//*************************************************************************************
//** This class will handle all the operations related to the app              	**
//*************************************************************************************

public class CalvenoFunction
{
    // This counter is used for debugging purposes only
    private int APICount = 0;

    private CommonFunctions cf;

    //############################## DOCUMENT Related functions ###############################

    // ##################################################################################
    // ################### DOCUMENT ADD ON SECTION PART START ###############################
    // ##################################################################################

    //************** Syncs the document addons between the device and the server *****************

    public void DocumentAddonSync()
    {
        // Exit if Network is unavailable
        if(!cf.is_network_availble()) return;

        try
        {
            long last_sync_time = cf.getFromSharedPreferencesLong("LastDocumentAddonSyncDevice",0);
            // The time is taken before the request. An addon edited while this sync runs has a
            // later modified time and is picked up by the next sync.
            long current_sync_time = System.currentTimeMillis();
            // We need to get the whole list of Note Ids that is present in the phone so that
            // if there is an edit in the server , then the edited note will be send back to the mobile

            String NoteIdList = getDeviceUpdatedDocumentAddons();

            HashMap<String,String> map = new HashMap<>();
            map.put("method","retrieve");
            // Device time is turned into server time by subtracting the difference. For example, a
            // last sync of 1,000,000 with a difference of 5,000 asks for changes after 995,000.
            map.put("modified_after",""+(last_sync_time - getServerTimeDifference()));
            map.put("document_addon_id_list",NoteIdList);
            Log.d("DocumentAddonSyncReq",""+map.toString());

            String Response = cf.decrypt(cf.PostRequest(getWebsiteUrl()+"/sync/document_addon.php",map,false));
            Log.d("DocumentAddonSyncResp",Response);

            // The post-increment logs the count before this call, so the first call logs 0.
            Log.d("APISyncCount",""+APICount++);

            // We are getting a list of document addons that were modified
            // We need to process each one at a time and save the shared preference of last sync time

            JSONArray array = new JSONArray(Response);
            for(int i=0;i<array.length();i++)
            {
                // A non-object element throws ClassCastException, which ends the whole sync
                // without saving the sync time.
                JSONObject obj = (JSONObject)array.get(i);

                // Getting the Document Addon object for the Document Addon Id
                DocumentAddon DocAddOnObj = getDocumentAddonByDocumentAddonId(obj.getLong("document_addon_id"));

                //Processing the Document Addon
                ProcessDocumentAddon(obj,DocAddOnObj);
            }

            // Send the document addons that are not yet on the server

            List<DocumentAddon> DOAObjectList = ListDocumentAddons();
            for(int i=0;i<DOAObjectList.size();i++)
            {
                // An id of 0 means the server has not assigned one yet, so the addon has never
                // been uploaded.
                if(DOAObjectList.get(i).getDocumentAddonId() == 0)
                {
                    UpdateDocumentAddon(DOAObjectList.get(i));
                }
            }

            // The sync time is saved only after both the download and the upload finish. Any
            // exception above skips this line, so the next run asks again from the older time and
            // no change made in between is missed.
            cf.setSharedPreferencesLong("LastDocumentAddonSyncDevice",current_sync_time);
        }
        catch (Exception e)
        {
            Log.d("DocumentAddonSync","Error");
            cf.LogOutput("DocumentAddonSync",e);
        }
    }

    //****************************************************************************
    //**************** Private Functions for Document Add on Section *************
    //****************************************************************************

    private void ProcessDocumentAddon(JSONObject obj, DocumentAddon DocAddObj)
    {
        // If Device Document Addon is not available, then simply add the addon to device

        if(DocAddObj == null) { AddDocumentAddonToDevice(obj); }

        // This is the case where there is already an addon present in device.
        // Must perform comparison based on revision number and the modified time

        else
        {
            Long doc_last_modified_time_server;
            try
            {
                doc_last_modified_time_server = cf.DateStringToMillis(obj.getString("last_updated_at"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An unreadable server time counts as 0, so in a conflict the device copy wins
                // whenever its adjusted time is above 0.
                doc_last_modified_time_server = 0L;
            }

            Long doc_last_modified_time_device = DocAddObj.getModifiedTimeDevice();

            long doc_local_rev_no = DocAddObj.getRevisionNumberDataLocal();
            long doc_server_rev_no = DocAddObj.getRevisionNumberDataRemote();

            // local_rev_check means the device holds edits not yet sent. remote_rev_check means
            // the server holds a revision newer than the one last received. When neither is true,
            // the addon is left as it is.
            boolean remote_rev_check = false;
            boolean local_rev_check = false;

            // Check to see if remote revision number is lesser than local revision number
            if(doc_local_rev_no > doc_server_rev_no)
            {
                local_rev_check  = true;
            }

            // Check to see if server revision number is lesser than the nw revision number
            try
            {
                // This compares against the revision last received from the server, not the local
                // one, so a device edit alone never counts as a server change.
                if (obj.getLong("revision_number_data") > DocAddObj.getRevisionNumberDataRemote())
                {
                    remote_rev_check = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A missing or unreadable server revision is treated as a server change, so the
                // server copy is taken unless the device also changed.
                remote_rev_check = true;
            }

            // Only the device copy changed: send it to the server
            if(remote_rev_check == false && local_rev_check == true)
            {
                UpdateDocumentAddonInServer(DocAddObj);
            }
            // Only the server copy changed: update the device copy
            else if(remote_rev_check == true && local_rev_check == false)
            {
                UpdateDocumentAddonInDevice(obj,DocAddObj);
            }
            // Both changed: the later modification wins
            else if(remote_rev_check == true && local_rev_check == true)
            {
                // Both times are on the server clock before they are compared. A device time of
                // 10,000 with a difference of 2,000 becomes 8,000, which beats a server time of
                // 7,500, so the device copy is sent. Equal times go to the server copy.
                if((doc_last_modified_time_device - getServerTimeDifference()) > doc_last_modified_time_server)
                {
                    UpdateDocumentAddonInServer(DocAddObj);
                }
                else
                {
                    UpdateDocumentAddonInDevice(obj,DocAddObj);
                }
            }
            else if(remote_rev_check == true || local_rev_check == true)
            {
                try
                {
                    Log.d("DocumentAddonSync", "MissedCase: ST" + doc_last_modified_time_server + " DT:" + doc_last_modified_time_device + " RR:" + obj.getLong("revision_number_data") + " DRR:" + DocAddObj.getRevisionNumberDataRemote() + " DRL:" + DocAddObj.getRevisionNumberDataLocal());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //##############################################################################
    //************************* Add Document Add on section **********************
    //##############################################################################

    public void AddDocumentAddonToDevice(JSONObject obj)
    {
        // Only an addon not marked deleted is stored, so a deleted addon the device has never seen
        // is ignored. Missing documents and files are fetched first so the new addon can reference
        // them.
        try
        {
            // If addon is deleted, then do not add the addon
            if(obj.getInt("is_deleted") == 0)
            {
                Document sDed = getDocumentByDocumentId(obj.getLong("source_document_id"));
                Document dDed = getDocumentByDocumentId(obj.getLong("destination_document_id"));

                DocumentFile sDFed = getDocumentFileByDocumentFileId(obj.getLong("source_document_file_id"));
                DocumentFile dDFed = getDocumentFileByDocumentFileId(obj.getLong("destination_document_file_id"));

                Log.d("DocumentAddonTDAI",""+obj.toString());

                // If the source or destination document or file is not on the device, fetch it from the server
                if((sDed == null) && (obj.getLong("source_document_id") > 0))
                {
                    JSONObject sDedJson = getDocumentFromServer(obj.getLong("source_document_id"));

                    if(sDedJson != null)
                    {
                        AddDocumentToDevice(sDedJson);

                        // The document is read back from the device after adding, so the addon
                        // references the stored row rather than the JSON.
                        sDed = getDocumentByDocumentId(obj.getLong("source_document_id"));

                        // To import the associated data of the document recently added to device.
                        DocumentAssociatedDataSyncIntermediate(sDed);
                    }
                }

                if((dDed == null) && (obj.getLong("destination_document_id") > 0))
                {
                    JSONObject dDedJson = getDocumentFromServer(obj.getLong("destination_document_id"));

                    if(dDedJson != null)
                    {
                        AddDocumentToDevice(dDedJson);

                        dDed = getDocumentByDocumentId(obj.getLong("destination_document_id"));

                        // To import the associated data of the document recently added to device.
                        DocumentAssociatedDataSyncIntermediate(dDed);
                    }
                }

                if(sDFed == null && obj.getLong("source_document_file_id") > 0)
                {
                    JSONObject sDFedJson = getDocumentFileFromServer(obj.getLong("source_document_file_id"));

                    if(sDFedJson != null)
                    {
                        AddDocumentFileToDevice(sDFedJson);

                        sDFed = getDocumentFileByDocumentFileId(obj.getLong("source_document_file_id"));
                    }
                }

                if(dDFed == null && obj.getLong("destination_document_file_id") > 0)
                {
                    JSONObject dDFedJson = getDocumentFileFromServer(obj.getLong("destination_document_file_id"));

                    if(dDFedJson != null)
                    {
                        AddDocumentFileToDevice(dDFedJson);

                        dDFed = getDocumentFileByDocumentFileId(obj.getLong("destination_document_file_id"));
                    }
                }

                // Both revision numbers take the server value, so the new addon counts as
                // unchanged on both sides and is not sent back.
                DocumentAddon addonObj = new DocumentAddon(obj.getLong("document_addon_id"),obj.getInt("addon_type"),obj.getString("description"),sDed,sDFed,obj.getInt("source_toc_number"),obj.getInt("source_page_number"),(float)obj.getDouble("source_progress"),(float)obj.getDouble("position_x"),(float)obj.getDouble("position_y"),obj.getLong("caret_position"),obj.getLong("caret_length"),dDed,dDFed,obj.getInt("destination_toc_number"),obj.getInt("destination_page_number"),(float)obj.getDouble("destination_progress"),obj.getLong("revision_number_data"),obj.getLong("revision_number_data"),obj.getString("extra_info"),(obj.getInt("is_deleted") !=0),0L,cf.DateStringToMillis(obj.getString("last_updated_at")),cf.DateStringToMillis(obj.getString("created_at")));
                addonObj.save();
                Log.d("DocumentAddonTDAO",""+addonObj.toJSON().toString());
            }
        }
        catch (Exception e)
        {
            // A missing key or failed parse drops the whole addon. Documents or files already
            // added above stay on the device.
            cf.LogOutput("DocumentAddonTDAE",e);
            e.printStackTrace();
        }
    }

    public void AddDocumentAddonToServer(DocumentAddon addonObj_x)
    {
        try
        {
            // The addon is reloaded from storage by its row id, so the latest saved values are
            // sent rather than the caller's copy.
            DocumentAddon addonObj = DocumentAddon.findById(DocumentAddon.class,addonObj_x.getId());

            // This is a sanity check function that will not process the document Addon until the Source Document n User is not available
            // Function will also exit if user ID is not a match

            if ((addonObj.getSourceDocument().getDocumentId() > 0) && addonObj.isDeleted() == false)
            {
                // If getUserId() returns null, calling longValue() on it throws and the outer
                // catch returns without sending.
                if (addonObj.getSourceDocument().getUserId() == getUserId().longValue())
                {
                    if(cf.is_network_availble() == true)
                    {
                        // Process only when the document Add on is not yet on the server

                        if(addonObj.getDocumentAddonId() == 0)
                        {
                            Log.d("DocumentAddonTSAI", "" + addonObj.toJSON().toString());
                            HashMap<String, String> map = new HashMap<String, String>();

                            map.put("method", "add");
                            map.put("addon_type", ""+addonObj.getAddonType());
                            map.put("description", ""+addonObj.getDescription());

                            try
                            {
                                map.put("source_document_id", "" + addonObj.getSourceDocument().getDocumentId());
                            }
                            catch (Exception e)
                            {
                                // A missing source document sends "0", which means no link; the
                                // file and destination fields below follow the same rule.
                                map.put("source_document_id", "0");
                            }

                            try
                            {
                                map.put("source_document_file_id", "" + addonObj.getSourceDocumentFile().getDocumentFileId());
                            }
                            catch (Exception e)
                            {
                                map.put("source_document_file_id", "0");
                            }

                            map.put("source_toc_number", ""+addonObj.getSourceTocNumber());
                            map.put("source_page_number", ""+addonObj.getSourcePageNumber());
                            map.put("source_progress", ""+addonObj.getSourceProgress());

                            map.put("position_x", ""+addonObj.getPositionX());
                            map.put("position_y", ""+addonObj.getPositionY());

                            map.put("caret_position", ""+addonObj.getCaretPosition());
                            map.put("caret_length", ""+addonObj.getCaretLength());

                            try
                            {
                                map.put("destination_document_id", "" + addonObj.getDestinationDocument().getDocumentId());
                            }
                            catch (Exception e)
                            {
                                map.put("destination_document_id", "0");
                            }

                            try
                            {
                                map.put("destination_document_file_id", "" + addonObj.getDestinationDocumentFile().getDocumentFileId());
                            }
                            catch (Exception e)
                            {
                                map.put("destination_document_file_id", "0");
                            }

                            map.put("destination_toc_number", ""+addonObj.getDestinationTocNumber());
                            map.put("destination_page_number", ""+addonObj.getDestinationPageNumber());
                            map.put("destination_progress", ""+addonObj.getDestinationProgress());

                            map.put("extra_info", ""+addonObj.getExtraInfo());

                            map.put("revision_number_data", ""+addonObj.getRevisionNumberDataLocal());
                            map.put("is_deleted", ""+((addonObj.isDeleted()) ? 1:0));

                            // Both times are sent on the server clock by subtracting the
                            // difference.
                            map.put("created_at", ""+(addonObj.getCreatedTimeDevice() - getServerTimeDifference()));
                            map.put("last_updated_at", ""+(addonObj.getModifiedTimeDevice() - getServerTimeDifference()));

                            try
                            {
                                Log.d("DocumentAddonTSAReq", "" + map.toString());

                                // Server request is sent with server time as last modified time

                                String Response = cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_addon.php", map));
                                Log.d("DocumentAddonTSAResp", Response);

                                Log.d("APISyncCount", "" + APICount++);

                                JSONObject obj = new JSONObject(Response);
                                // Both revision numbers take the server's value, so the addon is
                                // no longer seen as changed on the device.
                                addonObj.setDocumentAddonId(obj.getLong("document_addon_id"));

                                addonObj.setRevisionNumberDataRemote(obj.getLong("revision_number_data"));
                                addonObj.setRevisionNumberDataLocal(obj.getLong("revision_number_data"));
                                Log.d("DocumentAddonTSAO", "" + obj.toString());
                            }
                            catch (Exception e)
                            {
                                cf.LogOutput("DocumentAddonTSAE", e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // In case of an error due to invalid id, the function will simply return.
        }
    }

    //##############################################################################
    //********* Update Document Add on section on Device and Serverial *************
    //##############################################################################

    public void UpdateDocumentAddonInDevice(JSONObject obj,DocumentAddon addonObj)
    {
        try
        {
            // Every field is overwritten with the server copy. If a key is missing, the fields set
            // before it keep their new values and the rest keep their old ones.
            Log.d("DocumentAddonTDUi",""+obj.toString());

            addonObj.setDocumentAddonId(obj.getLong("document_addon_id"));

            addonObj.setAddonType(obj.getInt("addon_type"));
            addonObj.setDescription(obj.getString("description"));

            addonObj.setSourceDocument(getDocumentByDocumentId(obj.getLong("source_document_id")));
            addonObj.setSourceDocumentFile(getDocumentFileByDocumentFileId(obj.getLong("source_document_file_id")));

            addonObj.setSourceTocNumber(obj.getInt("source_toc_number"));
            addonObj.setSourcePageNumber(obj.getInt("source_page_number"));

            addonObj.setPositionX((float)obj.getDouble("position_x"));
            addonObj.setPositionY((float)obj.getDouble("position_y"));

            addonObj.setCaretPosition(obj.getLong("caret_position"));
            addonObj.setCaretLength(obj.getLong("caret_length"));

            addonObj.setDestinationDocument(getDocumentByDocumentId(obj.getLong("destination_document_id")));
            addonObj.setDestinationDocumentFile(getDocumentFileByDocumentFileId(obj.getLong("destination_document_file_id")));

            addonObj.setDestinationTocNumber(obj.getInt("destination_toc_number"));
            addonObj.setDestinationPageNumber(obj.getInt("destination_page_number"));
            addonObj.setDestinationProgress((float)obj.getDouble("destination_progress"));

            addonObj.setExtraInfo(obj.getString("extra_info"));
            addonObj.setIsDeleted((obj.getInt("is_deleted")!=0));

            addonObj.setCreatedTimeDevice(cf.DateStringToMillis(obj.getString("created_at")));
            addonObj.setModifiedTimeDevice(cf.DateStringToMillis(obj.getString("last_updated_at")));

            // Setting local and remote to the same revision marks the addon as matching the
            // server.
            addonObj.setRevisionNumberDataRemote(obj.getLong("revision_number_data"));
            addonObj.setRevisionNumberDataLocal(obj.getLong("revision_number_data"));

            Log.d("DocumentAddonTDUO", "" + addonObj.toJSON().toString());
        }
        catch (Exception e)
        {
            cf.LogOutput("DocumentAddonTDUE",e);
            e.printStackTrace();
            Log.d("UpdDocAddonInDevice", "JSON Error: " + obj.toString());
            Log.d("UpdDocAddonInDevice", e.getStackTrace().toString());
        }
    }

    public void UpdateDocumentAddonInServer(DocumentAddon addonObject_x)
    {
        // The addon is reloaded by row id so the latest saved copy is sent. Unlike the file and
        // destination fields, the source document is read without a guard. A null source document
        // throws to the caller, which in DocumentAddonSync stops the sync before the sync time is
        // saved.
        DocumentAddon addonObject = DocumentAddon.findById(DocumentAddon.class,addonObject_x.getId());
        Log.d("DocumentAddonTSUI", "" + addonObject.toJSON().toString());

        //Update the server with modified data by adding the server time difference
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("method", "edit");
        map.put("document_addon_id",""+addonObject.getDocumentAddonId());

        map.put("addon_type", ""+addonObject.getAddonType());
        map.put("description", ""+addonObject.getDescription());

        map.put("source_document_id", ""+addonObject.getSourceDocument().getDocumentId());

        try
        {
            map.put("source_document_file_id", "" + addonObject.getSourceDocumentFile().getDocumentFileId());
        }
        catch (Exception e)
        {
            map.put("source_document_file_id", "0");
        }

        map.put("source_toc_number", ""+addonObject.getSourceTocNumber());
        map.put("source_page_number", ""+addonObject.getSourcePageNumber());
        map.put("source_progress", ""+addonObject.getSourceProgress());

        map.put("position_x", ""+addonObject.getPositionX());
        map.put("position_y", ""+addonObject.getPositionY());

        map.put("caret_position", ""+addonObject.getCaretPosition());
        map.put("caret_length", ""+addonObject.getCaretLength());

        try
        {
            map.put("destination_document_id", "" + addonObject.getDestinationDocument().getDocumentId());
        }
        catch (Exception e)
        {
            map.put("destination_document_id", "0");
        }

        try
        {
            map.put("destination_document_file_id", "" + addonObject.getDestinationDocumentFile().getDocumentFileId());
        }
        catch (Exception e)
        {
            map.put("destination_document_file_id", "");
        }

        map.put("destination_toc_number", ""+addonObject.getDestinationTocNumber());
        map.put("destination_page_number", ""+addonObject.getDestinationPageNumber());
        map.put("destination_progress", ""+addonObject.getDestinationProgress());

        map.put("extra_info", ""+addonObject.getExtraInfo());

        // Server request is sent with server time as last modified time
        map.put("last_updated_at", ""+(addonObject.getModifiedTimeDevice() - getServerTimeDifference()));
        // The local revision is sent. The revision in the reply then replaces both numbers.
        map.put("revision_number_data", ""+addonObject.getRevisionNumberDataLocal());
        map.put("is_deleted", ""+((addonObject.isDeleted()) ? 1:0));

        try
        {
            Log.d("DocumentAddonTSUReq",""+map.toString());

            String Response = cf.decrypt(cf.PostRequest( getWebsiteUrl()+"/sync/document_addon.php",map));
            Log.d("DocumentAddonTSUResp",Response);

            Log.d("APISyncCount",""+APICount++);

            JSONObject obj = new JSONObject(Response);

            long Revision_n = obj.getLong("revision_number_data");
            addonObject.setRevisionNumberDataRemote(Revision_n);
            addonObject.setRevisionNumberDataLocal(Revision_n);

            Log.d("DocumentAddonTSUO",""+obj.toString());
        }
        catch (Exception e)
        {
            cf.LogOutput("DocumentAddonTSUE",e);
            e.printStackTrace();
        }
    }

    public void UpdateDocumentAddon(final DocumentAddon documentAddonDevicef)
    {
        final DocumentAddon Obj = DocumentAddon.findById(DocumentAddon.class,documentAddonDevicef.getId());
        // Network access is not allowed on the UI thread, so run it on a background thread there
        if(!cf.isUIThread())
        {
            // An id of 0 adds the addon to the server. A positive id is edited only when the
            // device holds a newer revision. Any other id is left alone.
            if(Obj.getDocumentAddonId() == 0)
            {
                AddDocumentAddonToServer(Obj);
            }
            else if(Obj.getDocumentAddonId() > 0)
            {
                if(Obj.getRevisionNumberDataLocal() > Obj.getRevisionNumberDataRemote())
                {
                    UpdateDocumentAddonInServer(Obj);
                }
            }
        }
        else
        {
            // The call returns at once and the upload finishes later on the new thread, which
            // reloads the addon and runs the same checks.
            new Thread(new Runnable()
            {
                public void run()
                {
                    UpdateDocumentAddon(Obj);
                }
            }).start();
        }
    }

    // ##################################################################################
    // ################### DOCUMENT ADD ON SECTION PART END #################################
    // ##################################################################################


    public void DocumentTrackingSync()
    {
        // Exit if Network is unavailable
        if(!cf.is_network_availble()) return;

        // Only tracking records of the current user are considered.
        List<DocumentTracking> DTObjectList = DocumentTracking.find(DocumentTracking.class,"user_id = ?",String.valueOf(getUserId()));

        List<DocumentTracking> DTObjectList_Final = new ArrayList<>();

        for(int i=0;i<DTObjectList.size();i++)
        {
            // Proceed only if document or document file is available
            if((DTObjectList.get(i).getDocument() != null && DTObjectList.get(i).getDocument().getId() > 0 && DTObjectList.get(i).getDocument().getDocumentId() > 0)
                    || (DTObjectList.get(i).getDocumentFile() != null && DTObjectList.get(i).getDocumentFile().getId() > 0 && DTObjectList.get(i).getDocumentFile().getDocumentFileId() > 0)
                    || (DTObjectList.get(i).getDocumentFile() != null && DTObjectList.get(i).getDocumentFile().getId() == 0 && DTObjectList.get(i).getDocumentFile().getDocumentFileId() == 0))
            {
                DTObjectList_Final.add(DTObjectList.get(i));
            }
            // Just clear the document tracking object if document and Document file does not exist
            else
            {
                try
                {
                    Log.d("TrackingSyncN",DTObjectList.get(i).toJSON().toString());
                }
                catch (Exception e)
                {
                }
                // Delete the tracking record if it ended more than 7 days ago
                if(System.currentTimeMillis() - DTObjectList.get(i).getEndTime() > (1000L * 60 * 60 * 24 * 7))
                {
                    // The limit is 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms. Newer records that
                    // fail the check stay for a later run.
                    DTObjectList.get(i).delete();
                }
            }
        }

        JSONArray array = new JSONArray();

        for(int i=0;i<DTObjectList_Final.size();i++)
        {
            DocumentTracking DTObj = DTObjectList_Final.get(i);

            long DocumentId = 0;
            long DocumentFileId = 0;
            long StoreBookId = 0;
            long StoreFileId = 0;
            long SubjectId = 0;

            long TocNumber = 0;
            long PageNumber = 0;

            long StartTime = 0;
            long EndTime = 0;
            long CreatedTime = 0;

            try
            {
                if(DTObj.getDocument() != null)
                {
                    DocumentId = DTObj.getDocument().getDocumentId();
                }
                if(DTObj.getDocumentFile() != null)
                {
                    DocumentFileId = DTObj.getDocumentFile().getDocumentFileId();
                }

                try
                {
                    // A missing or unparseable store id leaves 0.
                    StoreBookId = Long.parseLong(DTObj.getDocument().getStoreId());
                }
                catch (Exception e){ }

                try
                {
                    if(Long.parseLong(DTObj.getDocument().getStoreFileId()) > 0)
                    {
                        StoreFileId = Long.parseLong(DTObj.getDocument().getStoreFileId());
                    }
                }
                catch (Exception e){ }

                try
                {
                    // The document file's store file id replaces the document's when both are
                    // above 0.
                    if(DTObj.getDocumentFile().getStoreFileId() > 0)
                    {
                        StoreFileId = DTObj.getDocumentFile().getStoreFileId();
                    }
                }
                catch (Exception e){ }

                try
                {
                    SubjectId = DTObj.getDocument().getSubject().getSubjectId();
                }
                catch (Exception e)
                {
                    // When the document has no subject, the "All Subjects" subject is used. If
                    // that lookup also fails, the outer catch deletes the record.
                    SubjectId = getSubject("All Subjects").getSubjectId();
                }

                TocNumber = DTObj.getTocNumber();
                PageNumber = DTObj.getPageNumber();

                StartTime = DTObj.getStartTime();
                EndTime = DTObj.getEndTime();
                CreatedTime = DTObj.getEndTime();

                JSONObject obj = new JSONObject();

                obj.put("document_id",DocumentId);
                obj.put("document_file_id",DocumentFileId);

                obj.put("store_book_id",StoreBookId);
                obj.put("store_file_id",StoreFileId);

                obj.put("subject_id",SubjectId);

                obj.put("toc_number",TocNumber);
                obj.put("page_number",PageNumber);

                // Times are sent on the server clock by subtracting the difference.
                obj.put("start_time",(StartTime - getServerTimeDifference()));
                obj.put("end_time",(EndTime - getServerTimeDifference()));
                obj.put("created_at",(CreatedTime - getServerTimeDifference()));

                array.put(obj);
            }
            catch (Exception e)
            {
                // Delete the corrupted record if it is not possible to make JSON out of it
                DTObj.delete();
            }
        }

        HashMap<String , String> map = new HashMap<String,String>();

        map.put("method","upload");
        // The whole batch goes in one request. An empty batch is still sent as "[]".
        map.put("data",""+array.toString());

        try
        {
            JSONObject json_obj = new JSONObject(cf.decrypt(cf.PostRequest(getWebsiteUrl() + "/sync/document_tracking.php", map)));
            // Records are deleted only on status 200. A network, decrypt or parse failure leaves
            // them for the next sync.
            if (json_obj.getLong("status") == 200)
            {
                // Assuming that the server has successfully saved the data, we can delete the current dataset
                for (int i = 0; i < DTObjectList_Final.size(); i++)
                {
                    DTObjectList_Final.get(i).delete();
                }
            }
        }
        catch (Exception e)
        {}

        Log.d("TrackingSync",array.toString());
    }

    // This function returns the streams available for the given semester
    public ArrayList<String> getStreamsAutoPop(String program, String campus,int semester)
    {
        HashMap<String,String > map = new HashMap<>();

        map.put("semester",""+semester);

        String Response = cf.GetRequest(getWebsiteUrl()+"/user/profile_get_streams.php",map);
        ArrayList<String> Streams = new ArrayList<>();

        try
        {
            // A response that is not a JSON array gives an empty list rather than an error.
            JSONArray array = new JSONArray(Response);

            for(int i=0;i<array.length();i++)
            {
                Streams.add(array.get(i).toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Streams;
    }

    // This function returns the subjects available for the given semester and stream
    public ArrayList<String> getSubjectsAutoPop(String program, String campus,int semester, String stream)
    {
        HashMap<String,String > map = new HashMap<>();

        map.put("semester",""+semester);
        map.put("department",""+stream);
        // The stream is URL-encoded into the query string and is also passed in the map.
        String Request = getWebsiteUrl()+"/user/profile_get_subjects.php?semester="+semester+"&department="+cf.urlEncode(stream);


        String Response = cf.GetRequest(Request,map,false);


        ArrayList<String> Subjects = new ArrayList<>();

        try
        {
            // A "No Subjects" reply gives an empty list without parsing.
            if(!Response.contains("No Subjects"))
            {
                JSONArray array = new JSONArray(Response);

                for(int i=0;i<array.length();i++)
                {
                    Subjects.add(array.get(i).toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Subjects;
    }

}

//****************************************************************************************************
//                                        END FILE                                         *
//****************************************************************************************************
