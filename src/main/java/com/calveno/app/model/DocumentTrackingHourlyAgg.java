/*
 * Holds one Sugar ORM row that pairs a dateHour value with a document, file and subject, plus a
 * timeSpent value for that combination. Constructors only fill fields. Every setter saves the row
 * immediately, inserting it on the first save and updating it afterwards. There is no JSON
 * conversion here.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

public class DocumentTrackingHourlyAgg extends SugarRecord {
    long trackingSubHourId; //0
    long dateHour;//1
    Document document; //2
    DocumentFile documentFile; //3
    DocumentSubject subject; //4
    long timeSpent; //5

    public DocumentTrackingHourlyAgg() {
    }

    public DocumentTrackingHourlyAgg(long trackingSubHourId, long dateHour, Document document, DocumentFile documentFile, DocumentSubject subject, long timeSpent) {
        this.trackingSubHourId = trackingSubHourId;
        this.dateHour = dateHour;
        this.document = document;
        this.documentFile = documentFile;
        this.subject = subject;
        this.timeSpent = timeSpent;
    }
    /**
     * Leaves trackingSubHourId at 0; only the other fields come from the caller.
     */
    public DocumentTrackingHourlyAgg(long dateHour, Document document, DocumentFile documentFile, DocumentSubject subject, long timeSpent){
        this.trackingSubHourId = 0;
        this.dateHour = dateHour;
        this.document = document;
        this.documentFile = documentFile;
        this.subject = subject;
        this.timeSpent = timeSpent;
    }
    public long getTrackingSubHourId() {
        return trackingSubHourId;
    }

    public void setTrackingSubHourId(long trackingSubHourId) {
        this.trackingSubHourId = trackingSubHourId;
        this.save();
    }

    public long getDateHour() {
        return dateHour;
    }

    public void setDateHour(long dateHour) {
        this.dateHour = dateHour;
        this.save();
    }

    public Document getDocument() {
        return this.document;
    }

    public void setDocument(Document document) {
        this.document = document;
        this.save();
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
        this.save();
    }

    public DocumentSubject getSubject() {
        return subject;
    }

    public void setSubject(DocumentSubject subject) {
        this.subject = subject;
        this.save();
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    /**
     * Replaces timeSpent rather than adding to it. A caller that wants a running total has to read
     * getTimeSpent, add to it, and set the sum.
     */
    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
        this.save();
    }
}
