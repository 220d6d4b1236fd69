package com.calveno.app.uimodel;

/**
 * One online recommendation: title, thumbnail URL, content type and source, where source_url is
 * an http(s) URL or a numeric store book id.
 */
public class NavigationItemOnline {
    String title;
    String image_url;
    String type;
    String source_url;

    public NavigationItemOnline(String title, String image_url, String type, String source_url) {
        this.title = title;
        this.image_url = image_url;
        this.type = type;
        this.source_url = source_url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getType() {
        return type;
    }

    public String getSource_url() {
        return source_url;
    }
}
