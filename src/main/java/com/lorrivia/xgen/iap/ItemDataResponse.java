/*
 * Result of an item data request: an optional request id, a map from SKU to Item, the SKUs that
 * could not be served, and a status. The three constructors cover the cases where item data,
 * unavailable SKUs or both are known, and leave the other field null. toJSONString writes only the
 * fields that are not null, and JsonHelper.getItemDataResponseFromJSON reads that shape back.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESS, FAILURE, SUCCESS_WITH_UNAVAILABLE_SKUS;
    }

    private String                requestId;

    private Map<String, Item>     itemData; // map of SKU to its item data

    private ItemDataRequestStatus itemDataRequestStatus;

    /**
     * Stays null unless the four-argument or three-argument constructor or the setter supplied it,
     * so callers must handle null as well as an empty set.
     */
    private Set<String>           unavailableSkus;

    public ItemDataResponse(
            String requestId,
            Map<String, Item> itemData,
            ItemDataRequestStatus itemDataRequestStatus) {
        super();
        this.requestId = requestId;
        this.itemData = itemData;
        this.itemDataRequestStatus = itemDataRequestStatus;
    }

    public ItemDataResponse(
            String requestId,
            Map<String, Item> itemData,
            Set<String> unavailableSkus,
            ItemDataRequestStatus itemDataRequestStatus) {
        super();
        this.requestId = requestId;
        this.itemData = itemData;
        this.unavailableSkus = unavailableSkus;
        this.itemDataRequestStatus = itemDataRequestStatus;
    }

    public ItemDataResponse(
            String requestId,
            Set<String> unavailableSkus,
            ItemDataRequestStatus itemDataRequestStatus) {
        super();
        this.requestId = requestId;
        this.unavailableSkus = unavailableSkus;
        this.itemDataRequestStatus = itemDataRequestStatus;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return itemDataRequestStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public void setItemData(Map<String, Item> itemData) {
        this.itemData = itemData;
    }

    public void setItemDataRequestStatus(ItemDataRequestStatus itemDataRequestStatus) {
        this.itemDataRequestStatus = itemDataRequestStatus;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUnavailableSkus(Set<String> unavailableSkus) {
        this.unavailableSkus = unavailableSkus;
    }

    /**
     * Skips every null field, so a reader has to treat a missing key as absent data. Each item is
     * stored as the string from Item.toString, a nested JSON text rather than an object, which is
     * why the parser reads each entry with getString and parses it again.
     */
    public String toJSONString() throws JSONException {

        JSONObject json = new JSONObject();
        if (requestId != null) {
            json.put("requestId", requestId);
        }

        if (itemData != null) {
            JSONObject itemDataJson = new JSONObject();
            // Keys come from item.getSku(), not from the map's own keys, so two entries whose
            // items share a SKU collapse into one, with the later one kept.
            for (Item item : itemData.values()) {
                itemDataJson.put(item.getSku(), item.toString());
            }
            json.put("itemData", itemDataJson);
        }

        if (unavailableSkus != null) {
            // Wraps the set as a JSON array whose order follows the set's iteration.
            json.put("unavailableSkus", new JSONArray(unavailableSkus));
        }

        if (itemDataRequestStatus != null) {
            json.put("itemDataRequestStatus", itemDataRequestStatus);
        }

        return json.toString();
    }

    /**
     * Falls back to plain concatenation only when building the JSON throws.
     */
    @Override
    public String toString() {
        String itemDataRespString;
        try {
            itemDataRespString = toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            itemDataRespString = "ItemDataResponse [requestId=" + requestId + ", itemData=" + itemData
                    + ", itemDataRequestStatus=" + itemDataRequestStatus + ", unavailableSkus=" + unavailableSkus
                    + "]";
        }

        return itemDataRespString;
    }

}
