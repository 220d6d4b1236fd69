/*
 * Persists one chapter of a Document as a Sugar ORM record. The record holds local and remote file
 * and image locations, a cloud id, a soft-delete flag and two pairs of revision counters: one pair
 * for the file content and one for the record data. Most setters write the field, stamp
 * modifiedTimeDevice with the current time, set revisionNumberDataLocal to one more than
 * revisionNumberDataRemote and save at once, so each call is a database write. The Quite methods,
 * setFileLocationRemote and the revision setters save without stamping or bumping. toJSON copies
 * the record into a JSONObject keyed by field names, giving the document as its row id.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class DocumentFile extends SugarRecord {
    /**
     * This is a separate value from the Sugar row id returned by getId(). It starts at 0 for
     * chapters created on the device.
     */
    long documentFileId;
    /**
     * Sugar stores this as a reference to the Document record. toJSON reads its getId().
     */
    Document document;
    int chapterNumber;
    String title;
    /**
     * Stays 0 until setCloudId or the full constructor gives it a value.
     */
    long cloudId;
    String fileLocationRemote;
    String fileLocationLocal;
    String fileLocationImageLocal;
    String fileLocationImageRemote;
    long storeFileId;
    boolean isDeleted;

    /**
     * The File pair moves only through setFileLocationLocal and the direct setters. The Data pair
     * moves on most other setters.
     */
    long revisionNumberFileRemote;
    long revisionNumberFileLocal;
    long revisionNumberDataRemote;
    long revisionNumberDataLocal;
    /**
     * Both times are epoch milliseconds as returned by System.currentTimeMillis().
     */
    long modifiedTimeDevice;
    long createdTimeDevice;

    /**
     * Sugar ORM needs a no-argument constructor to build instances when it loads rows.
     */
    public DocumentFile(){

    }
    /**
     * Builds a new chapter found on the device, with empty remote locations, ids and revisions at
     * 0, and both times set to now. Nothing is saved until a setter or save() is called.
     */
    public DocumentFile(Document doc, int chapterNo, String fileLocLocal, String imageLocLocal, String chapterTitle){
        this.documentFileId = 0;
        this.document = doc;
        this.chapterNumber = chapterNo;
        this.title = chapterTitle;
        this.cloudId = 0;
        this.fileLocationRemote = "";
        this.fileLocationLocal = fileLocLocal;
        this.fileLocationImageRemote = "";
        this.fileLocationImageLocal = imageLocLocal;
        this.storeFileId = 0;
        this.isDeleted = false;

        this.revisionNumberFileRemote = 0;
        this.revisionNumberFileLocal = 0;
        this.revisionNumberDataRemote = 0;
        this.revisionNumberDataLocal = 0;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.createdTimeDevice = System.currentTimeMillis();
    }
    /**
     * Rebuilds a chapter from known values without saving. Here sFId comes right after
     * fileLocRemote, whereas setDocumentFile takes it after imagLocRemote.
     */
    public DocumentFile(long documentFileId, Document doc, int chapterNo, String chapterTitle, long cId, String fileLocRemote, long sFId, boolean isDel, String fileLocLocal,
                        String imagLocLocal, String imagLocRemote, long revFRemote, long revFLocal, long revDRemote, long revDLocal, long modTimeDev, long crTimeDev){
        this.documentFileId = documentFileId;
        this.document = doc;
        this.chapterNumber = chapterNo;
        this.title = chapterTitle;
        this.cloudId = cId;
        this.fileLocationRemote = fileLocRemote;
        this.fileLocationLocal = fileLocLocal;
        this.fileLocationImageLocal = imagLocLocal;
        this.fileLocationImageRemote = imagLocRemote;
        this.storeFileId = sFId;
        this.isDeleted = isDel;

        this.revisionNumberFileRemote = revFRemote;
        this.revisionNumberFileLocal = revFLocal;
        this.revisionNumberDataRemote = revDRemote;
        this.revisionNumberDataLocal = revDLocal;
        this.modifiedTimeDevice = modTimeDev;
        this.createdTimeDevice = crTimeDev;
    }
    /**
     * Overwrites every field with the given values, including times and revisions, without
     * stamping now or bumping anything, then saves once.
     */
    public void setDocumentFile(long documentFileId, Document doc, int chapterNo, String chapterTitle, long cId, String fileLocRemote,
                                boolean isDel, String fileLocLocal, String imagLocLocal, String imagLocRemote, long sFId, long revFRemote, long revFLocal,
                                long revDRemote, long revDLocal, long modTimeDev, long crTimeDev){
        this.documentFileId = documentFileId;
        this.document = doc;
        this.chapterNumber = chapterNo;
        this.title = chapterTitle;
        this.cloudId = cId;
        this.fileLocationRemote = fileLocRemote;
        this.fileLocationLocal = fileLocLocal;
        this.fileLocationImageLocal = imagLocLocal;
        this.fileLocationImageRemote = imagLocRemote;
        this.isDeleted = isDel;

        this.revisionNumberFileRemote = revFRemote;
        this.revisionNumberFileLocal = revFLocal;
        this.revisionNumberDataRemote = revDRemote;
        this.revisionNumberDataLocal = revDLocal;
        this.modifiedTimeDevice = modTimeDev;
        this.storeFileId = sFId;
        this.createdTimeDevice = crTimeDev;
        this.save();
    }

    public long getDocumentFileId(){
        return this.documentFileId;
    }

    public void setDocumentFileId(long dfId){
        this.documentFileId = dfId;

        modifiedTimeDevice = System.currentTimeMillis();
        // Marks the data as changed locally. If remote is 7, local becomes 8, and a second edit
        // before the remote value moves still gives 8, not 9.
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public Document getDocument(){
        return this.document;
    }

    public void setDocument(Document doc){
        this.document = doc;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public int getChapterNumber(){
        return this.chapterNumber;
    }

    public void setChapterNumber(int chapterNo){
        this.chapterNumber = chapterNo;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }
    public String getTitle(){
        return this.title;
    }

    public void setTitle(String chapterTitle){
        this.title = chapterTitle;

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

    public String getFileLocationRemote(){
        return this.fileLocationRemote;
    }

    /**
     * A remote location set on the device counts as a data edit, unlike setFileLocationRemote
     * below.
     */
    public void setFileLocationRemoteUpdate(String location){
        this.fileLocationRemote = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Stores the remote location and saves, leaving the time and both revision pairs untouched.
     */
    public void setFileLocationRemote(String str){
        this.fileLocationRemote = str;
        this.save();
    }

    public String getFileLocationLocal(){
        return this.fileLocationLocal;
    }

    /**
     * A new local file means the content changed too, so the file revision is also set one past
     * its remote counterpart: if remote is 2, local becomes 3.
     */
    public void setFileLocationLocal(String location){
        this.fileLocationLocal = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        revisionNumberFileLocal = revisionNumberFileRemote + 1;
        this.save();
    }
    /**
     * Writes the path and saves without touching modifiedTimeDevice or any revision.
     */
    public void setFileLocationLocalQuite(String location){
        this.fileLocationLocal = location;
        this.save();
    }

    public String getFileLocationImageRemote(){
        return this.fileLocationImageRemote;
    }

    public void setFileLocationImageRemote(String location){
        this.fileLocationImageRemote = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public String getFileLocationImageLocal(){
        return this.fileLocationImageLocal;
    }

    public void setFileLocationImageLocal(String location){
        this.fileLocationImageLocal = location;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Writes the image path and saves, leaving the time and revisions as they were.
     */
    public void setFileLocationImageLocalQuite(String location){
        this.fileLocationImageLocal = location;

        this.save();
    }

    public long getStoreFileId(){
        return this.storeFileId;
    }

    /**
     * Only changes the in-memory value. It reaches the database with the next save() call or the
     * next setter that saves.
     */
    public void setStoreFileId(long str){
        this.storeFileId = str;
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
     * Soft delete: the row stays and isDeleted becomes true, which has the same effect as
     * setIsDeleted(true).
     */
    public void Delete(){
        this.isDeleted = true;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getRevisionNumberFileRemote() {
        return this.revisionNumberFileRemote;
    }
    /**
     * Each revision setter stores the given number unchanged and saves, without stamping
     * modifiedTimeDevice or moving the other counters.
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
     * Keeps the caller's time instead of now, but still marks the data as changed.
     */
    public void setModifiedTimeDevice(long time) {
        this.modifiedTimeDevice = time;

        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getCreatedTimeDevice() {
        return this.createdTimeDevice;
    }
    /**
     * Changing the creation time still counts as an edit, so modifiedTimeDevice is stamped with
     * now.
     */
    public void setCreatedTimeDevice(long time) {
        this.createdTimeDevice = time;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Exceptions from put are caught and ignored, and the object is returned with whatever keys
     * were added before the failure. For example, a null document stops it after id and
     * documentFileId.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            // getId() is the Sugar row id, distinct from documentFileId.
            jsonObj.put("id" , this.getId());
            jsonObj.put("documentFileId" , documentFileId);
            jsonObj.put("document" , this.document.getId());

            jsonObj.put("chapterNumber" , chapterNumber);
            jsonObj.put("title" , title);
            jsonObj.put("cloudId" , cloudId);

            jsonObj.put("fileLocationRemote" , fileLocationRemote);
            jsonObj.put("fileLocationImageLocal" , fileLocationImageLocal);
            jsonObj.put("fileLocationImageRemote" , fileLocationImageRemote);

            jsonObj.put("fileLocationLocal" , fileLocationLocal);
            jsonObj.put("isDeleted" , isDeleted);

            jsonObj.put("revisionNumberFileRemote" , revisionNumberFileRemote);
            jsonObj.put("revisionNumberFileLocal" , revisionNumberFileLocal);
            jsonObj.put("revisionNumberDataRemote" , revisionNumberDataRemote);
            jsonObj.put("revisionNumberDataLocal" , revisionNumberDataLocal);

            jsonObj.put("modifiedTimeDevice" , modifiedTimeDevice);
            jsonObj.put("createdTimeDevice" , createdTimeDevice);
        } catch (Exception e){

        }
        return jsonObj;
    }
}
