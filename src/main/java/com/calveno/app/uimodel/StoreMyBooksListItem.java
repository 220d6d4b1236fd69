package com.calveno.app.uimodel;

/**
 * One row of the user's purchased store items (my_books.php), books and subscriptions alike.
 * product_type tells them apart; parent_id is the containing book for a chapter.
 */
public class StoreMyBooksListItem {
    long product_type;
    long id;
    String type;
    String name;
    String image;
    String description;
    long parent_id;

    public StoreMyBooksListItem(long product_type, long id, String type, String name, String image, String description, long parent_id) {
        this.product_type = product_type;
        this.id = id;
        this.type = type;
        this.name = name;
        this.image = image;
        this.description = description;
        this.parent_id = parent_id;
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
