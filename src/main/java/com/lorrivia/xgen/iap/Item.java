/*
 * Value object for one purchasable item: its SKU, display strings, a price kept as text, and a
 * consumable or entitlement type. It serializes itself to a JSON object string whose keys are the
 * ones JsonHelper.getItem and getItemDataResponseFromJSON read back. The type is written by enum
 * name.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {

    /**
     * Each constant carries a fixed int (CONSUMABLE 0, ENTITLEMENT 1) exposed through getValue.
     * The JSON form uses the name, not this number.
     */
    public enum ItemType {
        CONSUMABLE(0), ENTITLEMENT(
                1);

        final int value;

        ItemType(int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }
    };

    private String      sku;
    private String      title;
    private String      description;
    private String      price;
    private String      iconUrl;
    private ItemType    itemType;

    public Item(
            String sku,
            String title,
            String description,
            String price,
            String iconUrl,
            ItemType itemType) {
        super();
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.iconUrl = iconUrl;
        this.itemType = itemType;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Every setter except setTitle is protected, so only this package and subclasses can change
     * those fields after construction.
     */
    protected void setDescription(String description) {
        this.description = description;
    }

    protected void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    protected void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    protected void setPrice(String price) {
        this.price = price;
    }

    protected void setSku(String sku) {
        this.sku = sku;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null itemType is written as null instead of calling name() on it. The org.json put removes
     * the key for a null value, so any null field is simply absent from the output and reads back
     * as null through the has() checks in JsonHelper.
     */
    public String toJSONString() throws JSONException {
        JSONObject itemJson = new JSONObject();
        itemJson.put("sku", sku);
        itemJson.put("title", title);
        itemJson.put("description", description);
        itemJson.put("price", price);
        itemJson.put("iconUrl", iconUrl);
        itemJson.put("itemType", itemType == null ? null : itemType.name());
        return itemJson.toString();
    }

    /**
     * Logs the stack trace and falls back to a hand-built text form only when building the JSON
     * throws.
     */
    @Override
    public String toString() {
        String itemString;
        try {
            itemString = toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            itemString = "Item [sku= + " + sku + ", title=" + title
                    + ", description=" + description + ", price=" + price
                    + ", iconUrl=" + iconUrl + ", itemType=" + itemType + "]";
        }

        return itemString;
    }

}
