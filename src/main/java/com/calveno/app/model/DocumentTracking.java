/*
 * Stores one tracking entry as a Sugar ORM row: a user id, linked subject, document and file
 * records, a position given as toc number and page, and a start and end time. The short
 * constructor sets endTime to 0, and nothing is written until save(). Each setter then saves
 * immediately, so setEndTime both stores the end and persists the record. toJSON writes the linked
 * records as their row ids.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class DocumentTracking extends SugarRecord {
    long trackingId; //0
    long userId; //1
    /**
     * Exposed through getSelectedSubject and setSelectedSubject, though the field and its JSON key
     * are named subject.
     */
    DocumentSubject subject; //2
    Document document; //3
    DocumentFile documentFile; //4
    int tocNumber;//5
    int pageNumber;//6
    long startTime;//7
    long endTime;//8

    public DocumentTracking() {
    }

    public DocumentTracking(long trackingId, long userId, DocumentSubject subject, Document document, DocumentFile documentFile, int tocNumber, int pageNumber, long startTime, long endTime) {
        this.trackingId = trackingId;
        this.userId = userId;
        this.subject = subject;
        this.document = document;
        this.documentFile = documentFile;
        this.tocNumber = tocNumber;
        this.pageNumber = pageNumber;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * trackingId and endTime start at 0; the end stays 0 until setEndTime is called.
     */
    public DocumentTracking(long userId, DocumentSubject subject, Document document, DocumentFile documentFile, int tocNumber, int pageNumber, long startTime){
        this.trackingId = 0;
        this.userId = userId;
        this.subject = subject;
        this.document = document;
        this.documentFile = documentFile;
        this.tocNumber = tocNumber;
        this.pageNumber = pageNumber;
        this.startTime = startTime;
        this.endTime = 0;
    }
    public long getTrackingId() {
        return trackingId;
    }

    /**
     * Each setter saves straight away. The first save of an object with no row id inserts it, and
     * later saves update that row, so setting several fields costs several writes.
     */
    public void setTrackingId(long trackingId) {
        this.trackingId = trackingId;
        this.save();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
        this.save();
    }

    public DocumentSubject getSelectedSubject() {
        return subject;
    }

    public void setSelectedSubject(DocumentSubject selectedSubject) {
        this.subject = selectedSubject;
        this.save();
    }

    public Document getDocument() {
        return document;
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

    public int getTocNumber() {
        return tocNumber;
    }

    public void setTocNumber(int tocNumber) {
        this.tocNumber = tocNumber;
        this.save();
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        this.save();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        this.save();
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.save();
    }
    /**
     * Each put has its own try block. A null subject, document or documentFile therefore drops
     * only that one key, because getId() on null throws and the exception is swallowed, while the
     * remaining keys are still written.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            // getId() is the Sugar ORM row id, distinct from trackingId.
            jsonObject.put("id", this.getId());
        } catch (Exception ex) {
        }try {
            jsonObject.put("trackingId", this.trackingId);
        } catch (Exception ex) {
        }try {
            jsonObject.put("userId", this.userId);
        } catch (Exception ex) {
        }try {
            // Linked records are written as their row ids only.
            jsonObject.put("subject", this.subject.getId());
        } catch (Exception ex) {
        }try {
            jsonObject.put("document", this.document.getId());
        } catch (Exception ex) {
        }try {
            jsonObject.put("documentFile", this.documentFile.getId());
        } catch (Exception ex) {
        }try {
            jsonObject.put("tocNumber", this.tocNumber);
        } catch (Exception ex) {
        }try {
            jsonObject.put("pageNumber", this.pageNumber);
        } catch (Exception ex) {
        }try {
            jsonObject.put("startTime", this.startTime);
        } catch (Exception ex) {
        }try {
            jsonObject.put("endTime", this.endTime);
        } catch (Exception ex) {
        }
        return  jsonObject;
    }
}
