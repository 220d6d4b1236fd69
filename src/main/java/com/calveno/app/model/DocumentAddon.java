/*
 * Holds one addon record stored through Sugar ORM, linking a location in a source document (file,
 * TOC entry, page, progress, x/y point, caret range) to a location in a destination document, plus
 * revision counters, a soft-delete flag and device timestamps. Nearly every setter writes its
 * field, stamps modifiedTimeDevice with the current time, sets revisionNumberDataLocal to
 * revisionNumberDataRemote + 1 and saves at once, so each setter call is its own database write.
 * The setters for the two revision counters skip that stamping. toJSON flattens the record into a
 * JSONObject, writing linked Document and DocumentFile objects as their row ids.
 */
package com.calveno.app.model;

import android.util.Log;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class DocumentAddon extends SugarRecord {

    /**
     * Kept apart from the Sugar row id returned by getId(); toJSON writes both, as
     * "documentAddonId" and "id". The short constructor sets it to 0.
     */
    long documentAddonId;

    /**
     * Plain int code that is stored and exported but never interpreted in this class.
     */
    int addonType;

    String description;

    /**
     * Linked record; toJSON writes its getId() value, or 0 when the link is null.
     */
    Document sourceDocument;

    DocumentFile sourceDocumentFile;

    int sourceTocNumber;

    int sourcePageNumber;

    float sourceProgress;

    float positionX;

    float positionY;

    /**
     * Caret start and length kept as longs; nothing here checks that they are non-negative or fit
     * the text.
     */
    long caretPosition;

    long caretLength;

    Document destinationDocument;

    DocumentFile destinationDocumentFile;

    int destinationTocNumber;

    int destinationPageNumber;

    float destinationProgress;

    /**
     * Edit counter. Content setters set it to revisionNumberDataRemote + 1, so after any edit it
     * sits exactly one above the remote counter.
     */
    long revisionNumberDataLocal;

    /**
     * Counter changed only through its own setter and the two full-field methods; the content
     * setters read it but never change it.
     */
    long revisionNumberDataRemote;

    /**
     * Free-form string; the short constructor starts it as "" rather than null.
     */
    String extraInfo;

    /**
     * Soft-delete flag: Delete() sets it and saves the row instead of removing it.
     */
    boolean isDeleted;

    /**
     * The three timestamps are milliseconds from System.currentTimeMillis() when set by this
     * class.
     */
    long lastViewedTimeDevice;

    long modifiedTimeDevice;

    long createdTimeDevice;

    /**
     * Sugar ORM builds instances from stored rows through this no-argument constructor, so it must
     * stay.
     */
    public DocumentAddon(){

    }

    /**
     * Builds a new addon with documentAddonId 0, both revisions 0, empty extraInfo and not
     * deleted, then stamps all three timestamps. The three currentTimeMillis() calls are separate
     * and can differ by a millisecond. Nothing is saved here; the caller must call save().
     */
    public DocumentAddon(int addonType, String description, Document sourceDocument, DocumentFile sourceDocumentFile, int sourceTocNumber, int sourcePageNumber, float sourceProgress, float positionX, float positionY, long caretPosition, long caretLength, Document destinationDocument, DocumentFile destinationDocumentFile, int destinationTocNumber, int destinationPageNumber, float destinationProgress) {
        this.documentAddonId = 0;
        this.addonType = addonType;
        this.description = description;
        this.sourceDocument = sourceDocument;
        this.sourceDocumentFile = sourceDocumentFile;
        this.sourceTocNumber = sourceTocNumber;
        this.sourcePageNumber = sourcePageNumber;
        this.sourceProgress = sourceProgress;
        this.positionX = positionX;
        this.positionY = positionY;
        this.caretPosition = caretPosition;
        this.caretLength = caretLength;
        this.destinationDocument = destinationDocument;
        this.destinationDocumentFile = destinationDocumentFile;
        this.destinationTocNumber = destinationTocNumber;
        this.destinationPageNumber = destinationPageNumber;
        this.destinationProgress = destinationProgress;
        this.revisionNumberDataLocal = 0;
        this.revisionNumberDataRemote = 0;
        this.extraInfo = "";
        this.isDeleted = false;
        this.lastViewedTimeDevice = System.currentTimeMillis();
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.createdTimeDevice = System.currentTimeMillis();
    }

    /**
     * Restores every field exactly as given, with no timestamp or revision changes and no save;
     * suited to rebuilding a record from exported values.
     */
    public DocumentAddon(long documentAddonId, int addonType, String description, Document sourceDocument, DocumentFile sourceDocumentFile, int sourceTocNumber, int sourcePageNumber, float sourceProgress, float positionX, float positionY, long caretPosition, long caretLength, Document destinationDocument, DocumentFile destinationDocumentFile, int destinationTocNumber, int destinationPageNumber, float destinationProgress, long revisionNumberDataLocal, long revisionNumberDataRemote, String extraInfo, boolean isDeleted, long lastViewedTimeDevice, long modifiedTimeDevice, long createdTimeDevice) {
        this.documentAddonId = documentAddonId;
        this.addonType = addonType;
        this.description = description;
        this.sourceDocument = sourceDocument;
        this.sourceDocumentFile = sourceDocumentFile;
        this.sourceTocNumber = sourceTocNumber;
        this.sourcePageNumber = sourcePageNumber;
        this.sourceProgress = sourceProgress;
        this.positionX = positionX;
        this.positionY = positionY;
        this.caretPosition = caretPosition;
        this.caretLength = caretLength;
        this.destinationDocument = destinationDocument;
        this.destinationDocumentFile = destinationDocumentFile;
        this.destinationTocNumber = destinationTocNumber;
        this.destinationPageNumber = destinationPageNumber;
        this.destinationProgress = destinationProgress;
        this.revisionNumberDataLocal = revisionNumberDataLocal;
        this.revisionNumberDataRemote = revisionNumberDataRemote;
        this.extraInfo = extraInfo;
        this.isDeleted = isDeleted;
        this.lastViewedTimeDevice = lastViewedTimeDevice;
        this.modifiedTimeDevice = modifiedTimeDevice;
        this.createdTimeDevice = createdTimeDevice;
    }

    /**
     * Overwrites every field except createdTimeDevice and lastViewedTimeDevice, taking the
     * revision numbers and modification time from the arguments instead of deriving them, then
     * saves once. This avoids the one-save-per-field cost of calling the setters one by one.
     */
    public void setDocumentAddon(long documentAddonId, int addonType, String description, Document sourceDocument, DocumentFile sourceDocumentFile, int sourceTocNumber, int sourcePageNumber, float sourceProgress, float positionX, float positionY, long caretPosition, long caretLength, Document destinationDocument, DocumentFile destinationDocumentFile, int destinationTocNumber, int destinationPageNumber, float destinationProgress,  long revisionNumberDataLocal, long revisionNumberDataRemote, String extraInfo, boolean isDeleted, long modifiedTimeDevice) {
        this.documentAddonId = documentAddonId;
        this.addonType = addonType;
        this.description = description;
        this.sourceDocument = sourceDocument;
        this.sourceDocumentFile = sourceDocumentFile;
        this.sourceTocNumber = sourceTocNumber;
        this.sourcePageNumber = sourcePageNumber;
        this.sourceProgress = sourceProgress;
        this.positionX = positionX;
        this.positionY = positionY;
        this.caretPosition = caretPosition;
        this.caretLength = caretLength;
        this.destinationDocument = destinationDocument;
        this.destinationDocumentFile = destinationDocumentFile;
        this.destinationTocNumber = destinationTocNumber;
        this.destinationPageNumber = destinationPageNumber;
        this.destinationProgress = destinationProgress;
        this.revisionNumberDataLocal = revisionNumberDataLocal;
        this.revisionNumberDataRemote = revisionNumberDataRemote;
        this.extraInfo = extraInfo;
        this.isDeleted = isDeleted;
        this.modifiedTimeDevice = modifiedTimeDevice;
        this.save();
    }

    public long getDocumentAddonId() {
        return documentAddonId;
    }

    /**
     * Same steps as every content setter: store the value, stamp the time, derive the revision,
     * save. Example: with remote revision 4, local becomes 5 whatever it was before; a second edit
     * before remote changes leaves it at 5, so it marks "changed" and does not count edits.
     */
    public void setDocumentAddonId(long documentAddonId) {
        this.documentAddonId = documentAddonId;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public int getAddonType() {
        return addonType;
    }

    /**
     * Changing the type code counts as an edit: it bumps the revision and saves like the other
     * content setters.
     */
    public void setAddonType(int addonType) {
        this.addonType = addonType;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public Document getSourceDocument() {
        return sourceDocument;
    }

    /**
     * Stores the reference as given; a null here is later exported by toJSON as 0.
     */
    public void setSourceDocument(Document sourceDocument) {
        this.sourceDocument = sourceDocument;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public DocumentFile getSourceDocumentFile() {
        return sourceDocumentFile;
    }

    public void setSourceDocumentFile(DocumentFile sourceDocumentFile) {
        this.sourceDocumentFile = sourceDocumentFile;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public int getSourceTocNumber() {
        return sourceTocNumber;
    }

    public void setSourceTocNumber(int sourceTocNumber) {
        this.sourceTocNumber = sourceTocNumber;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public int getSourcePageNumber() {
        return sourcePageNumber;
    }

    public void setSourcePageNumber(int sourcePageNumber) {
        this.sourcePageNumber = sourcePageNumber;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public float getSourceProgress() {
        return sourceProgress;
    }

    /**
     * Each progress update triggers a save, so frequent calls while reading mean frequent writes.
     */
    public void setSourceProgress(float sourceProgress) {
        this.sourceProgress = sourceProgress;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public float getPositionX() {
        return positionX;
    }

    /**
     * Moving the point along either axis takes one save per axis, since X and Y have separate
     * setters.
     */
    public void setPositionX(float positionX) {
        this.positionX = positionX;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public float getPositionY() {
        return positionY;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public long getCaretPosition() {
        return caretPosition;
    }

    /**
     * Caret position and length are set separately; the pair is never checked to form a valid
     * range.
     */
    public void setCaretPosition(long caretPosition) {
        this.caretPosition = caretPosition;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public long getCaretLength() {
        return caretLength;
    }

    public void setCaretLength(long caretLength) {
        this.caretLength = caretLength;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public Document getDestinationDocument() {
        return destinationDocument;
    }

    /**
     * Same edit pattern as the source links; a null destination is exported as 0 by toJSON.
     */
    public void setDestinationDocument(Document destinationDocument) {
        this.destinationDocument = destinationDocument;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public DocumentFile getDestinationDocumentFile() {
        return destinationDocumentFile;
    }

    public void setDestinationDocumentFile(DocumentFile destinationDocumentFile) {
        this.destinationDocumentFile = destinationDocumentFile;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public int getDestinationTocNumber() {
        return destinationTocNumber;
    }

    public void setDestinationTocNumber(int destinationTocNumber) {
        this.destinationTocNumber = destinationTocNumber;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public int getDestinationPageNumber() {
        return destinationPageNumber;
    }

    public void setDestinationPageNumber(int destinationPageNumber) {
        this.destinationPageNumber = destinationPageNumber;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public float getDestinationProgress() {
        return destinationProgress;
    }

    public void setDestinationProgress(float destinationProgress) {
        this.destinationProgress = destinationProgress;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public long getRevisionNumberDataLocal() {
        return revisionNumberDataLocal;
    }

    /**
     * Writes the counter as given and saves, without stamping modifiedTimeDevice or re-deriving it
     * from the remote counter.
     */
    public void setRevisionNumberDataLocal(long revisionNumberDataLocal) {
        this.revisionNumberDataLocal = revisionNumberDataLocal;
        this.save();
    }

    public long getRevisionNumberDataRemote() {
        return revisionNumberDataRemote;
    }

    /**
     * Changes only the remote counter; the local counter is left as is. Example: local 5, remote
     * set to 5, and the two are equal until the next content edit makes local 6.
     */
    public void setRevisionNumberDataRemote(long revisionNumberDataRemote) {
        this.revisionNumberDataRemote = revisionNumberDataRemote;
        this.save();
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Edits the free-form string like any other content field, bumping the revision.
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Clearing the flag with false also bumps the revision, so undeleting counts as an edit.
     */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Same effect as setIsDeleted(true): the row stays stored with the flag set, a new modified
     * time and a bumped revision.
     */
    public void Delete(){
        this.isDeleted = true;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public long getLastViewedTimeDevice() {
        return lastViewedTimeDevice;
    }

    /**
     * Recording a view also stamps modifiedTimeDevice and bumps the local revision, so a view
     * alone marks the record as edited.
     */
    public void setLastViewedTimeDevice(long lastViewedTimeDevice) {
        this.lastViewedTimeDevice = lastViewedTimeDevice;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public long getModifiedTimeDevice() {
        return modifiedTimeDevice;
    }

    /**
     * Uses the given time instead of the clock, but still bumps the local revision and saves.
     */
    public void setModifiedTimeDevice(long modifiedTimeDevice) {
        this.modifiedTimeDevice = modifiedTimeDevice;
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    public long getCreatedTimeDevice() {
        return createdTimeDevice;
    }

    /**
     * Overwriting the creation time counts as an edit and stamps modifiedTimeDevice with the
     * current time.
     */
    public void setCreatedTimeDevice(long createdTimeDevice) {
        this.createdTimeDevice = createdTimeDevice;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.revisionNumberDataLocal = this.revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Writes every field under its own name plus the Sugar row id under "id". Linked objects
     * become ids; floats are widened to double by JSONObject.put.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try{
            // The Sugar row id returned by getId(), which differs from documentAddonId.
            json.put("id",this.getId());

            json.put("documentAddonId",documentAddonId);

            json.put("addonType",addonType);

            json.put("description",description);

            // A null link throws NullPointerException on getId(); the catch writes 0 so one
            // missing link does not abort the whole export. The other three links use the same
            // guard.
            try{
                json.put("sourceDocument",sourceDocument.getId());
            }
            catch (Exception e){
                json.put("sourceDocument",0);
            }

            try{
                json.put("sourceDocumentFile",sourceDocumentFile.getId());
            }
            catch (Exception e){
                json.put("sourceDocumentFile",0);
            }

            json.put("sourceTocNumber",sourceTocNumber);

            json.put("sourcePageNumber",sourcePageNumber);

            // JSONObject.put(double) throws for NaN or infinite values; such a float would end the
            // export here through the outer catch.
            json.put("sourceProgress",sourceProgress);

            json.put("positionX",positionX);

            json.put("positionY",positionY);

            json.put("caretPosition",caretPosition);

            json.put("caretLength",caretLength);

            try{
                json.put("destinationDocument",destinationDocument.getId());
            }
            catch (Exception e){
                json.put("destinationDocument",0);
            }

            try{
                json.put("destinationDocumentFile",destinationDocumentFile.getId());
            }
            catch (Exception e){
                json.put("destinationDocumentFile",0);
            }

            json.put("destinationTocNumber",destinationTocNumber);

            json.put("destinationPageNumber",destinationPageNumber);

            json.put("destinationProgress",destinationProgress);

            // Both revision counters are exported, so a reader can compare them directly: local
            // above remote means an edit made after the remote counter was last set.
            json.put("revisionNumberDataLocal",revisionNumberDataLocal);

            json.put("revisionNumberDataRemote",revisionNumberDataRemote);

            json.put("extraInfo",extraInfo);

            // Exported under the field name "isDeleted" even though the getter is isDeleted().
            json.put("isDeleted",isDeleted);

            json.put("lastViewedTimeDevice",lastViewedTimeDevice);

            json.put("modifiedTimeDevice",modifiedTimeDevice);

            json.put("createdTimeDevice",createdTimeDevice);

        }catch(Exception e){
            // Any failure outside the four guarded links stops adding keys, so the returned object
            // holds only the keys written before the failure; only a debug log line records it.
            Log.d("DocumentAddon", "JSON export Failed");
        }
        return json;
    }
}
