/*
 * The constructor copies its eight arguments into package-private fields unchanged, and each
 * getter returns one field; nothing parses, checks or converts them, so the list shows exactly
 * what the caller passed in.
 */
package com.calveno.app.uimodel;

/**
 * One row of the user's store wishlist. wishlist_id is the row to remove; the other fields are
 * the same as StoreMyBooksListItem.
 */
public class StoreWishlistItem {
    long wishlist_id;
    long product_type;
    long id;
    String type;
    String name;
    String image;
    String description;
    long parent_id;

    /**
     * Argument order follows the field order with wishlist_id first; product_type and id, two
     * adjacent longs, would swap without any compile error.
     */
    public StoreWishlistItem(long wishlist_id, long product_type, long id, String type, String name, String image, String description, long parent_id) {
        this.wishlist_id = wishlist_id;
        this.product_type = product_type;
        this.id = id;
        this.type = type;
        this.name = name;
        this.image = image;
        this.description = description;
        this.parent_id = parent_id;
    }

    public long getWishlist_id() {
        return wishlist_id;
    }

    public long getProduct_type() {
        return product_type;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public long getParent_id() {
        return parent_id;
    }
}
