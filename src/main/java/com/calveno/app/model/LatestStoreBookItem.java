/*
 * Plain in-memory holder for one store book entry, with a numeric id and every other value as a
 * string. Unlike the Sugar ORM models beside it, it has no persistence, and its setters only
 * assign.
 */
package com.calveno.app.model;

public class LatestStoreBookItem {
    long store_book_id;
    String book_name;
    String thumbnail_url;
    String short_description;
    /**
     * Tax percent and price are kept as strings, so any arithmetic on them needs parsing first and
     * fails if the text is not numeric.
     */
    String total_tax_percent;
    String price;
    String subject;
    String suggestion_by;

    /**
     * Leaves every String null and the id 0.
     */
    public LatestStoreBookItem() {
    }

    public LatestStoreBookItem(long store_book_id, String book_name, String thumbnail_url, String short_description, String total_tax_percent, String price, String subject, String suggestion_by) {
        this.store_book_id = store_book_id;
        this.book_name = book_name;
        this.thumbnail_url = thumbnail_url;
        this.short_description = short_description;
        this.total_tax_percent = total_tax_percent;
        this.price = price;
        this.subject = subject;
        this.suggestion_by = suggestion_by;
    }

    public long getStore_book_id() {
        return store_book_id;
    }

    /**
     * Setters do no validation; null or empty values are stored as given.
     */
    public void setStore_book_id(long store_book_id) {
        this.store_book_id = store_book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getShort_description() {
        return short_description;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public String getTotal_tax_percent() {
        return total_tax_percent;
    }

    public void setTotal_tax_percent(String total_tax_percent) {
        this.total_tax_percent = total_tax_percent;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSuggestion_by() {
        return suggestion_by;
    }

    public void setSuggestion_by(String suggestion_by) {
        this.suggestion_by = suggestion_by;
    }
}
