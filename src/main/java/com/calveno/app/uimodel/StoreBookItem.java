/*
 * Holds one store book: a long id plus text fields for name, thumbnail URL, description, price,
 * tax percent, subject and coupon code. NotificationTabActivity fills one through the no-argument
 * constructor and setters, reading "sale_price" into price and "course_name" into subject.
 */
package com.calveno.app.uimodel;

public class StoreBookItem {
    long store_book_id;
    /**
     * Price and tax percent are kept as the text received, so callers must parse them before doing
     * arithmetic. coupon_code is set by neither constructor and stays null until setCoupon_code is
     * called.
     */
    String book_name, thumbnail_url, short_description, price, total_tax_percent, subject, coupon_code;

    /**
     * Leaves the id at 0 and all text fields null, so every field a caller needs must be set
     * through its setter.
     */
    public StoreBookItem() {

    }

    /**
     * Takes seven values in a fixed order; because six of them are Strings, swapping two of them
     * still compiles, so callers must keep this order.
     */
    public StoreBookItem(long store_book_id, String book_name, String thumbnail_url, String short_description
            , String price, String total_tax_percent, String subject) {
        this.store_book_id = store_book_id;
        this.book_name = book_name;
        this.thumbnail_url = thumbnail_url;
        this.short_description = short_description;
        this.price = price;
        this.total_tax_percent = total_tax_percent;
        this.subject = subject;
    }

    public long getStore_book_id() {
        return store_book_id;
    }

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTotal_tax_percent() {
        return total_tax_percent;
    }

    public void setTotal_tax_percent(String total_tax_percent) {
        this.total_tax_percent = total_tax_percent;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCoupon_code() {
        return coupon_code;
    }

    public void setCoupon_code(String coupon_code) {
        this.coupon_code = coupon_code;
    }
}
