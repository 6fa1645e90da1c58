/*
 * Holds one purchase receipt, made of a transaction token, an SKU and an item type, set once in
 * the constructor and exposed through getters and a JSON text form.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Receipt {
    private String transactionToken;
    private String sku;
    private Item.ItemType itemType;

    public Receipt(String transactionToken, String sku, Item.ItemType itemType) {
        this.transactionToken = transactionToken;
        this.sku = sku;
        this.itemType = itemType;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getTransactionToken() {
        return transactionToken;
    }

    public String toJSONString() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("transactionToken", transactionToken);
        obj.put("sku", sku);
        // org.json removes a key whose value is null, so a null item type, token or SKU leaves
        // that key out of the output.
        obj.put("itemType", itemType == null ? null : itemType.name());
        return obj.toString();
    }

    @Override
    public String toString() {
        try {
            return toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }

        // Fallback used only after building the JSON failed; the failure is logged and not
        // rethrown.
        return "Receipt [transactionToken=" + transactionToken + ", sku=" + sku + ", itemType=" + itemType + "]";
    }
}
