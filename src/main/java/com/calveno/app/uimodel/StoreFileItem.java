/*
 * Holds one file belonging to a store book: two long ids and seven text fields for name,
 * description, location, type, price and two time values. The single constructor needs all nine
 * values, so there is no empty instance, and the setters replace fields one at a time afterwards.
 */
package com.calveno.app.uimodel;

public class StoreFileItem {
    /**
     * store_book_id has the same type and name as the id in StoreBookItem, but this class does not
     * check that any such book exists.
     */
    long book_file_id, store_book_id;
    /**
     * Price and both time values stay as raw text; nothing here parses or compares them, so
     * callers that sort by time or add prices must convert them first.
     */
    String book_file_name, book_file_short_decription, book_file_location,
            book_file_type, file_price, create_time, last_updated_at;

    /**
     * Arguments map one to one onto the fields in the order given. The two ids come first and the
     * seven Strings follow, so swapping two Strings, such as create_time and last_updated_at,
     * compiles without error and stores them in the wrong fields.
     */
    public StoreFileItem(long book_file_id, long store_book_id, String book_file_name,
                         String book_file_short_decription, String book_file_location, String book_file_type,
                         String file_price, String create_time, String last_updated_at) {

        // Each value is stored as given, including null, so no field gets a default.
        this.book_file_id = book_file_id;
        this.store_book_id = store_book_id;
        this.book_file_name = book_file_name;
        this.book_file_short_decription = book_file_short_decription;
        this.book_file_location = book_file_location;
        this.book_file_type = book_file_type;
        this.file_price = file_price;
        this.create_time = create_time;
        this.last_updated_at = last_updated_at;
    }

    public long getBook_file_id() {
        return book_file_id;
    }

    public void setBook_file_id(long book_file_id) {
        this.book_file_id = book_file_id;
    }

    public long getStore_book_id() {
        return store_book_id;
    }

    public void setStore_book_id(long store_book_id) {
        this.store_book_id = store_book_id;
    }

    public String getBook_file_name() {
        return book_file_name;
    }

    public void setBook_file_name(String book_file_name) {
        this.book_file_name = book_file_name;
    }

    public String getBook_file_short_decription() {
        return book_file_short_decription;
    }

    public void setBook_file_short_decription(String book_file_short_decription) {
        this.book_file_short_decription = book_file_short_decription;
    }

    public String getBook_file_location() {
        return book_file_location;
    }

    public void setBook_file_location(String book_file_location) {
        this.book_file_location = book_file_location;
    }

    public String getBook_file_type() {
        return book_file_type;
    }

    public void setBook_file_type(String book_file_type) {
        this.book_file_type = book_file_type;
    }

    public String getFile_price() {
        return file_price;
    }

    public void setFile_price(String file_price) {
        this.file_price = file_price;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getLast_updated_at() {
        return last_updated_at;
    }

    public void setLast_updated_at(String last_updated_at) {
        this.last_updated_at = last_updated_at;
    }
}
