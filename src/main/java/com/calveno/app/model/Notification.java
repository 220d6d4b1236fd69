/*
 * Stores one notification as a Sugar ORM row. The row holds sender and recipient identities, a
 * subject and message, an action value and URL, and a few integer and text flags. The full
 * constructor only fills fields. Each setter writes the row at once with save(), inserting it if
 * it has no row id yet and updating it otherwise. There is no JSON conversion or timestamp
 * handling here.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

public class Notification extends SugarRecord {
    /**
     * Application-level id kept alongside the Sugar ORM row id from getId(); nothing in this class
     * links the two.
     */
    long notifierId;
    String toName;
    String toEmail;
    long toUserId;
    String fromName;
    String fromEmail;
    long fromUserId;
    String fromProfilePhoto;
    String subject;
    String message;
    String actionValue;
    String actionUrl;
    /**
     * notificationType and emailSent are plain ints, and no allowed values are checked in this
     * class.
     */
    int notificationType;
    int emailSent;
    /**
     * sentOn is held as text and is not parsed anywhere in this class, so its format is whatever
     * the caller supplies.
     */
    String sentOn;
    String openBrowserCode;

    /**
     * Leaves all strings null and all numbers 0, so saving such an object stores null text
     * columns.
     */
    public Notification() {
    }

    /**
     * Takes every field in declaration order and does not save; call save() or any setter to
     * persist the record.
     */
    public Notification(long notifierId, String toName, String toEmail, long toUserId, String fromName, String fromEmail, long fromUserId, String fromProfilePhoto, String subject, String message, String actionValue, String actionUrl, int notificationType, int emailSent, String sentOn, String openBrowserCode) {
        this.notifierId = notifierId;
        this.toName = toName;
        this.toEmail = toEmail;
        this.toUserId = toUserId;
        this.fromName = fromName;
        this.fromEmail = fromEmail;
        this.fromUserId = fromUserId;
        this.fromProfilePhoto = fromProfilePhoto;
        this.subject = subject;
        this.message = message;
        this.actionValue = actionValue;
        this.actionUrl = actionUrl;
        this.notificationType = notificationType;
        this.emailSent = emailSent;
        this.sentOn = sentOn;
        this.openBrowserCode = openBrowserCode;
    }

    public long getNotifierId() {
        return notifierId;
    }

    /**
     * Each setter saves immediately, so changing several fields means several separate database
     * writes.
     */
    public void setNotifierId(long notifierId) {
        this.notifierId = notifierId;
        this.save();
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
        this.save();
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
        this.save();
    }

    public long getToUserId() {
        return toUserId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
        this.save();
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
        this.save();
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
        this.save();
    }

    public long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
        this.save();
    }

    public String getFromProfilePhoto() {
        return fromProfilePhoto;
    }

    public void setFromProfilePhoto(String fromProfilePhoto) {
        this.fromProfilePhoto = fromProfilePhoto;
        this.save();
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
        this.save();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        this.save();
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
        this.save();
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
        this.save();
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
        this.save();
    }

    public int getEmailSent() {
        return emailSent;
    }

    /**
     * Stores the int exactly as given; nothing here restricts it to 0 or 1.
     */
    public void setEmailSent(int emailSent) {
        this.emailSent = emailSent;
        this.save();
    }

    public String getSentOn() {
        return sentOn;
    }

    public void setSentOn(String sentOn) {
        this.sentOn = sentOn;
        this.save();
    }

    public String getOpenBrowserCode() {
        return openBrowserCode;
    }

    public void setOpenBrowserCode(String openBrowserCode) {
        this.openBrowserCode = openBrowserCode;
        this.save();
    }
}
