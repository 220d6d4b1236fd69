/*
 * Persists a user's subject as a Sugar ORM record that is also Serializable. It holds an order, a
 * name, archive and soft-delete flags, and a modifyAccess flag that gates setSubjectName and
 * Delete. Most setters write the field, stamp modifiedTimeDevice, set revisionNumberDataLocal to
 * one past revisionNumberDataRemote and save; the revision setters store and save without
 * stamping. setDocumentSubject replaces most fields and saves once, while the full constructor
 * fills every field. toJSON copies the fields into a JSONObject.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

import java.io.Serializable;

import org.json.JSONObject;

public class DocumentSubject extends SugarRecord implements Serializable {
    long subjectId;
    long userId;
    int subjectOrder;
    String subjectName;
    long revisionNumberDataRemote;
    long revisionNumberDataLocal;
    /**
     * When false, setSubjectName and Delete do nothing at all. setIsDeleted and the other setters
     * still apply.
     */
    boolean modifyAccess;
    boolean isDeleted;
    boolean isArchived;
    long modifiedTimeDevice;
    long createdTimeDevice;

    /**
     * Sugar ORM needs a no-argument constructor to build instances when it loads rows.
     */
    public DocumentSubject(){

    }
    /**
     * Builds a new subject made on the device: subjectId and both revisions are 0, it is editable,
     * not deleted and not archived, and both times are now. It is not saved.
     */
    public DocumentSubject(long uId, int order, String name){
        this.subjectId = 0;
        this.userId = uId;
        this.subjectOrder = order;
        this.subjectName = name;
        this.revisionNumberDataRemote = 0;
        this.revisionNumberDataLocal = 0;
        this.modifyAccess = true;
        this.isDeleted = false;
        this.isArchived = false;
        this.modifiedTimeDevice = System.currentTimeMillis();
        this.createdTimeDevice = System.currentTimeMillis();
    }
    /**
     * Nothing is saved.
     */
    public DocumentSubject(long sId, long uId, int order, String name, long revisionRemote, long revisionLocal,
                           boolean canModify, boolean isDel, boolean isArc, long modifiedTime, long createdTime){
        this.subjectId = sId;
        this.userId = uId;
        this.subjectOrder = order;
        this.subjectName = name;
        this.revisionNumberDataRemote = revisionRemote;
        this.revisionNumberDataLocal = revisionLocal;
        this.modifyAccess = canModify;
        this.isDeleted = isDel;
        this.isArchived = isArc;
        this.modifiedTimeDevice = modifiedTime;
        this.createdTimeDevice = createdTime;
    }
    /**
     * Takes every value except the creation time, which keeps its current value. Values are stored
     * as given with no stamping or bump, then saved once.
     */
    public void setDocumentSubject(long sId, long uId, int order, String name, long revisionRemote, long revisionLocal,
                                   boolean canModify, boolean isDel, boolean isArc, long modifiedTime){

        this.subjectId = sId;
        this.userId = uId;
        this.subjectOrder = order;
        this.subjectName = name;
        this.revisionNumberDataRemote = revisionRemote;
        this.revisionNumberDataLocal = revisionLocal;
        this.modifyAccess = canModify;
        this.isDeleted = isDel;
        this.isArchived = isArc;
        this.modifiedTimeDevice = modifiedTime;
        this.save();
    }
    public long getSubjectId(){
        return this.subjectId;
    }

    public void setSubjectId(long id){
        this.subjectId = id;

        modifiedTimeDevice = System.currentTimeMillis();
        // Marks the data as changed: remote 5 gives local 6, and repeated edits leave it at 6
        // until the remote revision moves.
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getUserId(){
        return this.userId;
    }

    public void setUserId(long id){
        this.userId = id;

        // Neither bumps the local revision nor saves.
        modifiedTimeDevice = System.currentTimeMillis();
    }
    public int getSubjectOrder(){
        return this.subjectOrder;
    }
    public void setSubjectOrder(int order){
        this.subjectOrder = order;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }
    public String getSubjectName(){
        return this.subjectName;
    }
    public void setSubjectName(String name){
        // With modifyAccess false the call changes nothing: no new name, no stamp and no save.
        if(modifyAccess) {
            this.subjectName = name;

            modifiedTimeDevice = System.currentTimeMillis();
            revisionNumberDataLocal = revisionNumberDataRemote + 1;
            this.save();
        }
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

    public boolean isModifyAccess(){
        return this.modifyAccess;
    }
    /**
     * Changing the access flag is not itself gated by modifyAccess, so it can always be turned
     * back on.
     */
    public void setModifyAccess(boolean mA){
        this.modifyAccess = mA;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }
    /**
     * Soft delete gated by modifyAccess, unlike setIsDeleted, which always applies.
     */
    public void Delete(){
        if(modifyAccess) {
            this.isDeleted = true;

            modifiedTimeDevice = System.currentTimeMillis();
            revisionNumberDataLocal = revisionNumberDataRemote + 1;
            this.save();
        }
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
    public boolean isArchived(){
        return this.isArchived;
    }
    /**
     * The flag is written after the stamp and bump but before save, so the saved row holds all
     * three.
     */
    public void setArchived(boolean isArc){

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.isArchived = isArc;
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

    public long getModifiedTimeDevice() {
        return this.modifiedTimeDevice;
    }
    /**
     * Keeps the caller's time instead of now, but still marks the data as changed and saves.
     */
    public void setModifiedTimeDevice(long time) {
        this.modifiedTimeDevice = time;

        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    /**
     * Exceptions from put are caught and ignored, and the object comes back with the keys added
     * before the failure.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id" , this.getId());

            jsonObj.put("subjectId" , subjectId);
            jsonObj.put("userId" , userId);
            jsonObj.put("subjectOrder" , subjectOrder);
            jsonObj.put("subjectName" , subjectName);
            jsonObj.put("revisionNumberDataRemote" , revisionNumberDataRemote);
            jsonObj.put("revisionNumberDataLocal" , revisionNumberDataLocal);

            jsonObj.put("modifyAccess" , modifyAccess);
            jsonObj.put("isArchived" , isArchived);
            jsonObj.put("isDeleted" , isDeleted);

            jsonObj.put("modifiedTimeDevice" , modifiedTimeDevice);
            jsonObj.put("createdTimeDevice" , createdTimeDevice);
        } catch (Exception e){

        }
        return jsonObj;
    }
}
