/*
 * Holds one plan's display data: an image resource id, a duration text and a price text. The only
 * constructor sets all three, and the accessors read or replace them directly.
 */
package com.calveno.app.uimodel;

public class PlanItem {
    int ImageResource;
    /**
     * Both are kept as text, so no number format or currency is checked here.
     */
    String PlanDuration, Price;

    public PlanItem(int ImageResource, String PlanDuration, String Price) {
        this.ImageResource = ImageResource;
        this.PlanDuration = PlanDuration;
        this.Price = Price;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public int getImageResource() {
        return ImageResource;
    }

    public void setImageResource(int imageResource) {
        ImageResource = imageResource;
    }

    public String getPlanDuration() {
        return PlanDuration;
    }

    public void setPlanDuration(String planDuration) {
        PlanDuration = planDuration;
    }
}
