package com.calveno.app.uimodel;

/**
 * One row of the store cart. product_type tells a subscription from a book; id is the package id
 * for a subscription and the book id for a book. Prices are as the server sent them.
 */
public class StoreCartListItem {
    long cart_id;
    long product_type;
    long id;
    int duration;
    int quantity;
    String name;
    String image;
    String description;
    double list_price;
    double sale_price;
    long parent_id;

    public StoreCartListItem(long cart_id, long product_type, long id, int duration, int quantity, String name, String image, String description, double list_price, double sale_price, long parent_id) {
        this.cart_id = cart_id;
        this.product_type = product_type;
        this.id = id;
        this.duration = duration;
        this.quantity = quantity;
        this.name = name;
        this.image = image;
        this.description = description;
        this.list_price = list_price;
        this.sale_price = sale_price;
        this.parent_id = parent_id;
    }

    public long getCart_id() {
        return cart_id;
    }

    public long getProduct_type() {
        return product_type;
    }

    public long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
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

    public double getSale_price() {
        return sale_price;
    }

    public long getParent_id() {
        return parent_id;
    }
}
