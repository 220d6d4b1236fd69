/*
 * Holds one analytics entry: a title, a Document, a file location and an int time value. The
 * no-argument constructor leaves the title, document and location null and the time at 0 until
 * setters fill them, and every accessor reads or writes its field directly.
 */
package com.calveno.app.uimodel;

import com.calveno.app.model.Document;

public class AnalyticsFileItem {

    private String title;
    private Document doc;
    private String fileLocation;
    /**
     * Stored as given; no unit or range is enforced here, so negative values are kept too.
     */
    private int timeSpent;

    public AnalyticsFileItem(String title, Document doc, String fileLocation, int timeSpent) {
        this.title = title;
        this.doc = doc;
        this.fileLocation = fileLocation;
        this.timeSpent = timeSpent;
    }

    public AnalyticsFileItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }
}
