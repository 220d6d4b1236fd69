/*
 * Persists one tag string attached to a Document as a Sugar ORM row, with a soft-delete flag, two
 * revision counters and device timestamps. Constructors only fill fields, and nothing is written
 * until save() runs. Every setter calls save() at once, so each setter call is a separate database
 * write. Most setters also restamp modifiedTimeDevice with the current clock, but the revision
 * setters and setModifiedTimeDevice do not. toJSON flattens the row and writes the linked Document
 * as its row id.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class DocumentTag extends SugarRecord {
    /**
     * Application-level id, separate from the Sugar ORM row id that getId() returns; the
     * two-argument constructor leaves it 0.
     */
    long documentTagId; //0
    Document document;
    String tagValue;
    /**
     * Soft-delete flag: Delete() sets it and saves, but the row stays in the table, so readers
     * that want live tags have to filter on it.
     */
    boolean isDeleted;
    long revisionNumberDataLocal;
    long revisionNumberDataRemote;
    long modifiedTimeDevice;
    long createdTimeDevice;

    public DocumentTag() {
    }

    /**
     * Assigns every field as given and does not save; setDocumentTag does the same assignment
     * followed by a save().
     */
    public DocumentTag(long documentTagId, Document document, String tagValue, boolean isDeleted, long revisionNumberDataLocal, long revisionNumberDataRemote, long modifiedTimeDevice, long createdTimeDevice) {
        this.documentTagId = documentTagId;
        this.document = document;
        this.tagValue = tagValue;
        this.isDeleted = isDeleted;
        this.revisionNumberDataLocal = revisionNumberDataLocal;
        this.revisionNumberDataRemote = revisionNumberDataRemote;
        this.modifiedTimeDevice = modifiedTimeDevice;
        this.createdTimeDevice = createdTimeDevice;
    }
    /**
     * Starts a new tag with id and both revision numbers at 0, not deleted, and both timestamps
     * from the clock. The two currentTimeMillis calls are separate, so created can read a
     * millisecond later than modified.
     */
    public DocumentTag(Document document, String tagValue){
        this.documentTagId = 0;
        this.tagValue = tagValue;
        this.document = document;
        this.isDeleted = false;
        this.revisionNumberDataLocal = 0;
        this.revisionNumberDataRemote = 0;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.createdTimeDevice = System.currentTimeMillis();
    }
    /**
     * Overwrites all fields and saves once, instead of one write per field as the individual
     * setters would. modifiedTimeDevice comes from the argument, not the clock.
     */
    public void setDocumentTag(long documentTagId, Document document, String tagValue, boolean isDeleted, long revisionNumberDataLocal, long revisionNumberDataRemote, long modifiedTimeDevice, long createdTimeDevice){
        this.documentTagId = documentTagId;
        this.document = document;
        this.tagValue = tagValue;
        this.isDeleted = isDeleted;
        this.revisionNumberDataLocal = revisionNumberDataLocal;
        this.revisionNumberDataRemote = revisionNumberDataRemote;
        this.modifiedTimeDevice = modifiedTimeDevice;
        this.createdTimeDevice = createdTimeDevice;
        this.save();
    }
    public long getDocumentTagId() {
        return documentTagId;
    }
    /**
     * When the record has no row id yet, Sugar ORM's save() inserts a new row; later calls update
     * that same row.
     */
    public void setDocumentTagId(long documentTagId) {
        this.documentTagId = documentTagId;
        this.modifiedTimeDevice=System.currentTimeMillis();
        this.save();
    }
    public String getTagValue() {
        return tagValue;
    }
    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
        this.modifiedTimeDevice=System.currentTimeMillis();
        this.save();
    }
    public Document getDocument() {
        return document;
    }
    public void setDocument(Document document) {
        this.document = document;
        this.modifiedTimeDevice=System.currentTimeMillis();
        this.save();
    }
    public boolean isDeleted() {
        return isDeleted;
    }
    public void setIsDeleted(boolean deleted) {
        isDeleted = deleted;
        this.modifiedTimeDevice=System.currentTimeMillis();
        this.save();
    }
    /**
     * Same effect as setIsDeleted(true): marks the tag deleted and bumps the modified time rather
     * than removing the row.
     */
    public void Delete(){
        this.isDeleted = true;
        this.modifiedTimeDevice=System.currentTimeMillis();
        this.save();
    }
    public long getRevisionNumberDataLocal() {
        return revisionNumberDataLocal;
    }
    /**
     * Leaves modifiedTimeDevice untouched, so a revision change alone does not move the modified
     * time.
     */
    public void setRevisionNumberDataLocal(long revisionNumberDataLocal) {
        this.revisionNumberDataLocal = revisionNumberDataLocal;
        this.save();
    }
    public long getRevisionNumberDataRemote() {
        return revisionNumberDataRemote;
    }
    public void setRevisionNumberDataRemote(long revisionNumberDataRemote) {
        this.revisionNumberDataRemote = revisionNumberDataRemote;
        this.save();
    }
    public long getModifiedTimeDevice() {
        return modifiedTimeDevice;
    }
    /**
     * Apart from setDocumentTag, this is the only way to store a modified time other than now.
     */
    public void setModifiedTimeDevice(long modifiedTimeDevice) {
        this.modifiedTimeDevice = modifiedTimeDevice;
        this.save();
    }
    public long getCreatedTimeDevice() {
        return createdTimeDevice;
    }
    /**
     * Changing the created time also restamps modifiedTimeDevice to now.
     */
    public void setCreatedTimeDevice(long createdTimeDevice) {
        this.createdTimeDevice = createdTimeDevice;
        this.modifiedTimeDevice=System.currentTimeMillis();
        this.save();
    }
    /**
     * All puts share one try block, so the first exception ends serialisation. With a null
     * document, document.getId() throws, and tagValue and every later key are missing from the
     * result, with no error reported.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.getId());
            jsonObject.put("documentTagId", this.documentTagId);
            // Only the Document's row id is written, not the document's own fields.
            jsonObject.put("document", this.document.getId());
            jsonObject.put("tagValue", this.tagValue);
            jsonObject.put("isDeleted", this.isDeleted);
            jsonObject.put("revisionNumberDataLocal", this.revisionNumberDataLocal);
            jsonObject.put("revisionNumberDataRemote", this.revisionNumberDataRemote);
            jsonObject.put("modifiedTimeDevice", this.modifiedTimeDevice);
            jsonObject.put("createdTimeDevice", this.createdTimeDevice);
        } catch (Exception ex) {
        }
        return  jsonObject;
    }
}
