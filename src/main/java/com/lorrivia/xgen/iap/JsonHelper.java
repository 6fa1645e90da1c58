/*
 * Parses the JSON strings exchanged with the store into Item, Receipt, ItemDataResponse,
 * TransactionResponse, TransactionUpdatesResponse and UserIdResponse objects. Each field is read
 * only when its key is present, and an absent key leaves a default: null for plain fields, FAILURE
 * for the transaction, updates and user-id statuses, and empty sets for the updates lists. Items
 * and receipts sit as JSON text inside the outer object and get a second parse. Malformed JSON or
 * a wrong value type raises JSONException, while an unknown enum name makes valueOf throw
 * IllegalArgumentException.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.iap.Item.ItemType;
import com.lorrivia.xgen.iap.ItemDataResponse.ItemDataRequestStatus;
import com.lorrivia.xgen.iap.TransactionUpdatesResponse.TransactionUpdatesResponseStatus;
import com.lorrivia.xgen.iap.UserIdResponse.UserIdRequestStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Mirrors Item.toJSONString. That method drops null fields, and each missing key maps back to
     * null here, so a round trip keeps nulls as nulls.
     */
    protected static Item getItem(String itemStrData) throws JSONException {

        JSONObject itemJson = new JSONObject(itemStrData);

        String sku = (itemJson.has("sku")) ? itemJson.getString("sku") : null;

        String title = (itemJson.has("title")) ? itemJson
                .getString("title") : null;

        String description = (itemJson.has("description")) ? itemJson
                .getString("description") : null;

        String price = (itemJson.has("price")) ? itemJson.getString("price")
                : null;

        String iconUrl = (itemJson.has("iconUrl")) ? itemJson
                .getString("iconUrl") : null;

        // The value must be an exact enum name such as CONSUMABLE. Any other text makes valueOf
        // throw IllegalArgumentException, which the declared JSONException does not cover.
        ItemType itemType = (itemJson.has("itemType")) ? ItemType.valueOf(itemJson
                .getString("itemType")) : null;

        return new Item(sku, title, description, price, iconUrl, itemType);
    }

    /**
     * Unlike the transaction parsers, a missing status stays null instead of defaulting to
     * FAILURE. A missing itemData or unavailableSkus also stays null instead of becoming empty.
     */
    protected static ItemDataResponse getItemDataResponseFromJSON(String strItemDataResponseJson) throws JSONException {

        String requestId = null;
        Map<String, Item> itemData = null;
        ItemDataRequestStatus itemDataRequestStatus = null;
        Set<String> unavailableSkus = null;

        final JSONObject json = new JSONObject(strItemDataResponseJson);
        if (json.has("requestId")) {
            requestId = json.getString("requestId");
        }

        if (json.has("itemDataRequestStatus")) {
            itemDataRequestStatus = ItemDataRequestStatus.valueOf(json
                    .getString("itemDataRequestStatus"));
        }

        // Each itemData value is itself a JSON string, so it is fetched with getString and parsed
        // again. The map key is the outer JSON key, not the sku inside the item. For example, key
        // "a" holding an item with no sku field still files that item under "a" with a null sku.
        if (json.has("itemData")) {

            itemData = new HashMap<String, Item>();

            JSONObject itemDataJson = json.getJSONObject("itemData");
            Iterator<String> itemDataIter = itemDataJson.keys();

            while (itemDataIter.hasNext()) {

                final String key = itemDataIter.next();
                final String value = itemDataJson.getString(key);

                JSONObject itemJson = new JSONObject(value);

                String sku = null;
                String title = null;
                String description = null;
                String price = null;
                String iconUrl = null;
                ItemType itemType = null;

                if (itemJson.has("sku")) {
                    sku = itemJson.getString("sku");
                }

                if (itemJson.has("title")) {
                    title = itemJson.getString("title");
                }

                if (itemJson.has("description")) {
                    description = itemJson.getString("description");
                }

                if (itemJson.has("price")) {
                    price = itemJson.getString("price");
                }

                if (itemJson.has("iconUrl")) {
                    iconUrl = itemJson.getString("iconUrl");
                }

                if (itemJson.has("itemType")) {
                    itemType = ItemType.valueOf(itemJson.getString("itemType"));
                }

                itemData.put(key, new Item(sku, title, description, price,
                        iconUrl, itemType));
            }
        }

        // Duplicate entries in the array collapse into one SKU in the set.
        if (json.has("unavailableSkus")) {
            unavailableSkus = new HashSet<String>();
            JSONArray unavailableSkusJSONArray = json.getJSONArray("unavailableSkus");
            for (int i = 0; i < unavailableSkusJSONArray.length(); i++) {
                unavailableSkus.add(unavailableSkusJSONArray.getString(i));
            }
        }

        return new ItemDataResponse(
                requestId,
                itemData,
                unavailableSkus,
                itemDataRequestStatus);
    }

    /**
     * Only the token, SKU and type are read, and any other keys in the receipt JSON are ignored.
     */
    protected static Receipt getReceipt(String receiptStrData) throws JSONException {

        JSONObject receiptJson = new JSONObject(receiptStrData);

        String transactionToken = (receiptJson.has("transactionToken")) ?
                receiptJson.getString("transactionToken")
                : null;

        String sku = (receiptJson.has("sku")) ? receiptJson.getString("sku")
                : null;

        ItemType itemType = (receiptJson.has("itemType")) ? ItemType.valueOf(receiptJson
                .getString("itemType")) : null;

        return new Receipt(transactionToken, sku, itemType);
    }

    /**
     * Reads requestId, userId, receipt and then status. A bad receipt string throws before the
     * status is looked at, so the whole parse fails instead of returning a partial response.
     */
    protected static TransactionResponse getTransactionResponse(String strTransactionResponse) throws JSONException {

        String requestId = null;
        String userId = null;
        Receipt receipt = null;
        // Defaults to FAILURE, so a reply with no status key is read as a failure.
        TransactionResponse.TransactionRequestStatus transactionRequestStatus = TransactionResponse.TransactionRequestStatus.FAILURE;

        JSONObject txnJson = new JSONObject(strTransactionResponse);

        if (txnJson.has("requestId")) {
            requestId = txnJson.getString("requestId");
        }

        if (txnJson.has("userId")) {
            userId = txnJson.getString("userId");
        }

        // The receipt is nested as JSON text and parsed by getReceipt. A missing receipt leaves it
        // null.
        if (txnJson.has("receipt")) {
            receipt = getReceipt(txnJson.getString("receipt"));
        }

        if (txnJson.has("transactionRequestStatus")) {
            transactionRequestStatus = TransactionResponse.TransactionRequestStatus
                    .valueOf(txnJson.getString("transactionRequestStatus"));
        }

        TransactionResponse transactionResponse = new TransactionResponse(
                requestId,
                userId,
                receipt,
                transactionRequestStatus);

        return transactionResponse;
    }

    protected static TransactionUpdatesResponse getTransactionUpdatesResponse(String strTransactionUpdatesResponse) throws JSONException {

        String requestId = null;
        String userId = null;
        // Both collections start empty, so this response never holds null sets. A present key
        // replaces each one with a freshly filled set.
        Set<Receipt> receipts = new HashSet<Receipt>();
        Set<String> revokedSkus = new HashSet<String>();
        TransactionUpdatesResponseStatus transactionUpdatesResponseStatus = TransactionUpdatesResponseStatus.FAILURE;

        JSONObject txnUpdatesJson = new JSONObject(strTransactionUpdatesResponse);

        if (txnUpdatesJson.has("requestId")) {
            requestId = txnUpdatesJson.getString("requestId");
        }

        if (txnUpdatesJson.has("userId")) {
            userId = txnUpdatesJson.getString("userId");
        }

        if (txnUpdatesJson.has("transactionUpdatesResponseStatus")) {
            transactionUpdatesResponseStatus = TransactionUpdatesResponseStatus.valueOf(txnUpdatesJson
                    .getString("transactionUpdatesResponseStatus"));
        }

        if (txnUpdatesJson.has("revokedSkus")) {
            revokedSkus = new HashSet<String>();
            final JSONArray revokedSkusArray = txnUpdatesJson.getJSONArray("revokedSkus");
            for (int i = 0; i < revokedSkusArray.length(); i++) {
                revokedSkus.add(revokedSkusArray.getString(i));
            }
        }

        // Each array element is read as a string and parsed by getReceipt. Receipts go into a
        // HashSet, so how duplicates collapse depends on Receipt's equals and hashCode.
        if (txnUpdatesJson.has("receipts")) {
            receipts = new HashSet<Receipt>();
            final JSONArray receiptsArray = txnUpdatesJson.getJSONArray("receipts");
            for (int i = 0; i < receiptsArray.length(); i++) {
                receipts.add(getReceipt(receiptsArray.getString(i)));
            }
        }

        TransactionUpdatesResponse transactionUpdatesResponse = new TransactionUpdatesResponse(
                requestId,
                userId,
                receipts,
                revokedSkus,
                transactionUpdatesResponseStatus);
        return transactionUpdatesResponse;
    }

    protected static UserIdResponse getUserIdResponse(String userIdResponse) throws JSONException {

        String requestId = null;
        String userId = null;
        // FAILURE is kept when the status key is absent, so a user id that arrives without a
        // status still reads as failed.
        UserIdRequestStatus userIdRequestStatus = UserIdRequestStatus.FAILURE;

        JSONObject userIdJson = new JSONObject(userIdResponse);
        if (userIdJson.has("requestId")) {
            requestId = userIdJson.getString("requestId");
        }

        if (userIdJson.has("userId")) {
            userId = userIdJson.getString("userId");
        }

        if (userIdJson.has("userIdRequestStatus")) {
            userIdRequestStatus = UserIdRequestStatus.valueOf(userIdJson
                    .getString("userIdRequestStatus"));
        }

        return new UserIdResponse(
                requestId,
                userId,
                userIdRequestStatus);
    }
}
