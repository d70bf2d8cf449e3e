package com.lorraren.pojo;

/**
 * A row of the tag-group list. type 1 is a header and 11 the create row; the others are groups.
 * drawableId, when not 0, is a drawable shown instead of the picture at imageUrl.
 */
public class TagItem {

    private String name;
    private String imageUrl;
    private int type;
    private int drawableId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
