package com.calveno.app.model;

import com.orm.SugarRecord;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Local Sugar ORM record for one document (a file, a folder of chapter files, a web link or a
 * store book). The ORM row id from getId() is separate from documentId, the server id (0 until the
 * server has it). Every setter that marks a change sets revisionNumberDataLocal to
 * revisionNumberDataRemote + 1, so a local revision ahead of remote means unsynced edits. Setters
 * without that step ("Quite" ones and the revision setters) leave the record looking in sync.
 */
public class Document extends SugarRecord implements Serializable {
    long documentId;
    long userId;
    String title;
    long cloudId;
    String locationRemote;
    String locationImageRemote;
    String locationLocal;
    String locationImageLocal;
    String extension;
    int documentType;
    DocumentSubject subject;
    String storeId;
    String storeFileId;
    boolean isDeleted;

    long revisionNumberFileRemote;
    long revisionNumberFileLocal;
    long revisionNumberDataRemote;
    long revisionNumberDataLocal;
    long viewedTimeDevice;
    long modifiedTimeDevice;
    long createdTimeDevice;

    /**
     * Sugar ORM builds loaded rows through the empty constructor, so it has to stay.
     */
    public Document(){

    }
    /**
     * New document not yet known to the server: ids, remote paths and all four revisions start at
     * zero, store ids are "0" (not from the store), and both times are now. Nothing is saved until
     * a setter or save() runs.
     */
    public Document(long uId, String docTitle, String ext, int docType, DocumentSubject sub, String locLocal, String imageLocLocal){
        this.documentId = 0;
        this.userId = uId;
        this.title = docTitle;
        this.cloudId = 0;
        this.locationRemote = "";
        this.locationImageRemote = "";
        this.locationLocal = locLocal;
        this.locationImageLocal = imageLocLocal;
        this.extension = ext;
        this.documentType = docType;
        this.subject = sub;
        this.storeId = "0";
        this.storeFileId = "0";
        this.isDeleted = false;

        this.revisionNumberFileRemote = 0;
        this.revisionNumberFileLocal = 0;
        this.revisionNumberDataRemote = 0;
        this.revisionNumberDataLocal = 0;
        this.viewedTimeDevice = 0;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.createdTimeDevice = System.currentTimeMillis();
    }
    /**
     * Rebuilds a record from the given values as they are, with no revision step and no save.
     * extraInt, extraText and extraLong are taken for the callers' argument order; every caller
     * passes 0, "" and 0L and nothing reads them back, so they are not stored.
     */
    public Document(long documentId, long uId, String docTitle, long cId, String locRemote, String imageLocRemote, String ext, int docType,
                    DocumentSubject sub, String sId, String sFId, String locLocal, String imageLocLocal, long revDRemote, long revDLocal,
                    long revFRemote, long revFLocal, int extraInt, String extraText, long extraLong, long viewTimeDev, boolean isDel,
                    long modTimeDev, long crTimeDev){
        this.documentId = documentId;
        this.userId = uId;
        this.title = docTitle;
        this.cloudId = cId;
        this.locationRemote = locRemote;
        this.locationImageRemote = imageLocRemote;
        this.locationLocal = locLocal;
        this.locationImageLocal = imageLocLocal;
        this.extension = ext;
        this.documentType = docType;
        this.subject = sub;
        this.storeId = sId;
        this.storeFileId = sFId;
        this.isDeleted = isDel;

        this.revisionNumberFileRemote = revFRemote;
        this.revisionNumberFileLocal = revFLocal;
        this.revisionNumberDataRemote = revDRemote;
        this.revisionNumberDataLocal = revDLocal;
        this.viewedTimeDevice = viewTimeDev;
        this.modifiedTimeDevice = modTimeDev;
        this.createdTimeDevice = crTimeDev;
    }

    public long getDocumentId(){
        return this.documentId;
    }

    public void setDocumentId(long dId){
        this.documentId = dId;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getUserId(){
        return this.userId;
    }

    public String getTitle(){
        return this.title;
    }

    public void setTitle(String docTitle){
        this.title = docTitle;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getCloudId(){
        return this.cloudId;
    }

    public void setCloudId(long id){
        this.cloudId = id;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public String getLocationRemote(){
        return this.locationRemote;
    }

    /**
     * Marks the record changed, unlike setLocationRemote below.
     */
    public void setLocationRemoteUpdate(String location){
        this.locationRemote = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Saves without touching modified time or revisions, so the record does not show as locally
     * changed.
     */
    public void setLocationRemote(String location){
        this.locationRemote = location;
        this.save();
    }

    public String getLocationImageRemote(){
        return this.locationImageRemote;
    }

    public void setLocationImageRemote(String location){
        this.locationImageRemote = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public String getLocationLocal(){
        return this.locationLocal;
    }

    /**
     * A new local file also means new content, so the file revision is pushed one past remote as
     * well as the data revision.
     */
    public void setLocationLocal(String location){
        this.locationLocal = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        revisionNumberFileLocal = revisionNumberFileRemote + 1;
        this.save();
    }

    /**
     * Quiet variant: saves the path without marking the record changed.
     */
    public void setLocationLocalQuite(String location){
        this.locationLocal = location;
        this.save();
    }

    public String getLocationImageLocal(){
        return this.locationImageLocal;
    }

    public void setLocationImageLocal(String location){
        this.locationImageLocal = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Quiet variant: saves the image path without marking the record changed.
     */
    public void setLocationImageLocalQuite(String location){
        this.locationImageLocal = location;
        this.save();
    }

    public String getExtension(){
        return this.extension;
    }

    public void setExtension(String ext){
        this.extension = ext;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public int getDocumentType(){
        return this.documentType;
    }

    public void setDocumentType(int docType){
        this.documentType = docType;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public DocumentSubject getSubject(){
        return this.subject;
    }

    public void setSubject(DocumentSubject sub){
        this.subject = sub;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Store book id as text; "0" or "" means the document did not come from the store.
     */
    public String getStoreId(){
        return this.storeId;
    }

    public void setStoreId(String sId){
        this.storeId = sId;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Store book file id as text; "0" or "" means none.
     */
    public String getStoreFileId(){
        return this.storeFileId;
    }

    public void setStoreFileId(String sFId){
        this.storeFileId = sFId;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public boolean isDeleted(){
        return this.isDeleted;
    }
    public void setIsDeleted(boolean isDel){
        this.isDeleted = isDel;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }
    /**
     * Soft delete: the row stays, and isDeleted goes out as a data change on the next sync.
     */
    public void Delete(){
        this.isDeleted = true;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Stamps the time the document was last opened, which orders the recent lists. Opening is not
     * an edit, so the record is not marked changed.
     */
    public void Viewed(){
        this.viewedTimeDevice = System.currentTimeMillis();
        this.save();
    }

    public long getRevisionNumberFileRemote() {
        return this.revisionNumberFileRemote;
    }
    /**
     * The revision setters save the raw value with no step and no change to modified time, so
     * writing them never marks the row as changed.
     */
    public void setRevisionNumberFileRemote(long revision) {
        this.revisionNumberFileRemote = revision;
        this.save();
    }

    public long getRevisionNumberFileLocal() {
        return this.revisionNumberFileLocal;
    }
    public void setRevisionNumberFileLocal(long revision) {
        this.revisionNumberFileLocal = revision;
        this.save();
    }

    public long getRevisionNumberDataRemote() {
        return this.revisionNumberDataRemote;
    }
    public void setRevisionNumberDataRemote(long revision) {
        this.revisionNumberDataRemote = revision;
        this.save();
    }

    public long getRevisionNumberDataLocal() {
        return this.revisionNumberDataLocal;
    }
    public void setRevisionNumberDataLocal(long revision) {
        this.revisionNumberDataLocal = revision;
        this.save();
    }

    public long getModifiedTimeDevice() {
        return this.modifiedTimeDevice;
    }
    /**
     * Keeps the given time but still marks the data changed.
     */
    public void setModifiedTimeDevice(long time) {
        this.modifiedTimeDevice = time;

        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getCreatedTimeDevice() {
        return this.createdTimeDevice;
    }
    public void setCreatedTimeDevice(long time) {
        this.createdTimeDevice = time;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Used only for log lines. When subject is null, subject.getId() throws; the catch swallows
     * it and the result holds only the keys put before it. A null string, or an id on an unsaved
     * row, leaves its key out, because org.json drops keys put with null.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id" , this.getId());
            jsonObj.put("documentId" , documentId);
            jsonObj.put("userId" , userId);
            jsonObj.put("title" , title);
            jsonObj.put("cloudId" , cloudId);

            jsonObj.put("locationRemote" , locationRemote);
            jsonObj.put("locationImageRemote" , locationImageRemote);
            jsonObj.put("locationLocal" , locationLocal);
            jsonObj.put("locationImageLocal" , locationImageLocal);

            jsonObj.put("extension" , extension);
            jsonObj.put("documentType" , documentType);
            jsonObj.put("storeId" , storeId);
            jsonObj.put("storeFileId" , storeFileId);
            jsonObj.put("isDeleted" , isDeleted);

            jsonObj.put("revisionNumberFileRemote" , revisionNumberFileRemote);
            jsonObj.put("revisionNumberFileLocal" , revisionNumberFileLocal);
            jsonObj.put("revisionNumberDataRemote" , revisionNumberDataRemote);
            jsonObj.put("revisionNumberDataLocal" , revisionNumberDataLocal);

            jsonObj.put("viewedTimeDevice" , viewedTimeDevice);
            jsonObj.put("modifiedTimeDevice" , modifiedTimeDevice);
            jsonObj.put("createdTimeDevice" , createdTimeDevice);
            jsonObj.put("subject" , this.subject.getId());
        } catch (Exception e){

        }
        return jsonObj;
    }
}
