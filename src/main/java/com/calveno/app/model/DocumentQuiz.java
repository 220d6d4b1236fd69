/*
 * Persists one quiz attempt for a user as a Sugar ORM record, keeping the answers as a JSON string
 * in jsonData along with submitted and processed flags. Each field setter stamps
 * modifiedTimeDevice with now, sets revisionNumberDataLocal to one past revisionNumberDataRemote
 * and saves immediately. The two revision setters only store the value and save. toJSON copies the
 * fields into a JSONObject.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class DocumentQuiz extends SugarRecord {
    long attemptId;
    long userId;
    long quizId;
    String jsonData;
    boolean isSubmitted;
    boolean isProcessed;
    long revisionNumberDataRemote;
    long revisionNumberDataLocal;
    long createdTimeDevice;
    long modifiedTimeDevice;

    /**
     * Sugar ORM needs a no-argument constructor to build instances when it loads rows.
     */
    public DocumentQuiz() {
    }

    /**
     * Stores every value as given, including both revisions and both timestamps. Nothing is saved.
     */
    public DocumentQuiz(long attemptId, long userId, long qId, String jsonData, boolean isSubmitted, boolean isProcessed,
                        long revRemote, long revLocal, long createDate, long changeDate) {
        this.attemptId = attemptId;
        this.userId = userId;
        this.quizId = qId;
        this.jsonData = jsonData;
        this.isSubmitted = isSubmitted;
        this.isProcessed = isProcessed;

        this.revisionNumberDataRemote = revRemote;
        this.revisionNumberDataLocal = revLocal;

        this.createdTimeDevice = createDate;
        this.modifiedTimeDevice = changeDate;
    }

    public long getAttemptId(){
        return this.attemptId;
    }

    public void setAttemptId(long attemptId){
        this.attemptId = attemptId;

        modifiedTimeDevice = System.currentTimeMillis();
        // Marks the record as changed: remote 3 makes local 4, and further edits keep it at 4
        // until the remote revision moves.
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getUserId(){
        return this.userId;
    }

    public void setUserId(long uid){
        this.userId = uid;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getQuizId(){
        return this.quizId;
    }

    public void setQuizId(long qId){
        this.quizId = qId;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public String getJsonData(){
        return this.jsonData;
    }

    public void setJsonData(String json){
        this.jsonData = json;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public boolean isSubmitted() {
        return isSubmitted;
    }

    /**
     * Setting the submitted flag is a data edit like any other field, so it stamps, bumps and
     * saves.
     */
    public void setSubmitted(boolean submitted) {
        this.isSubmitted = submitted;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public boolean isProcessed(){
        return this.isProcessed;
    }

    public void setProcessed(boolean processed){
        this.isProcessed = processed;

        modifiedTimeDevice = System.currentTimeMillis();
        revisionNumberDataLocal = revisionNumberDataRemote + 1;
        this.save();
    }

    public long getRevisionNumberDataRemote() {
        return this.revisionNumberDataRemote;
    }
    /**
     * Stores the number unchanged and saves, without stamping the time or touching the local
     * revision.
     */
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

    /**
     * createdTimeDevice is set only by the full constructor. modifiedTimeDevice also moves with
     * every field setter.
     */
    public long getCreatedTimeDevice() {
        return this.createdTimeDevice;
    }

    public long getModifiedTimeDevice() {
        return this.modifiedTimeDevice;
    }


    /**
     * Exceptions from put are caught and ignored, so the object is returned even if filling it
     * stops partway.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id" , this.getId());

            jsonObj.put("attemptId" , attemptId);
            jsonObj.put("userId" , userId);
            jsonObj.put("quizId" , quizId);
            // jsonData goes in as a plain string value, not as a nested JSON object.
            jsonObj.put("jsonData" , jsonData);
            jsonObj.put("isSubmitted" , isSubmitted);
            jsonObj.put("isProcessed" , isProcessed);

            jsonObj.put("revisionNumberDataRemote" , revisionNumberDataRemote);
            jsonObj.put("revisionNumberDataLocal" , revisionNumberDataLocal);
            jsonObj.put("createdTimeDevice" , createdTimeDevice);
            jsonObj.put("modifiedTimeDevice" , modifiedTimeDevice);
        } catch (Exception e){

        }
        return jsonObj;
    }
}
