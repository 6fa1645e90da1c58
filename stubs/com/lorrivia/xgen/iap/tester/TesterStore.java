// Stand-in for the store's tester app (com.lorrivia.xgen.iap.tester), which is not here. It answers
// the SDK's requests on com.lorrivia.xgen.iap.tester.TRIGGER_REQUEST from a catalogue of items it is
// given, as the store would. It takes no payment: a buy fails unless a test's own call to
// setPaymentAccepted(true) lets it through.
package com.lorrivia.xgen.iap.tester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrivia.xgen.iap.Item;
import com.lorrivia.xgen.iap.ItemDataResponse;
import com.lorrivia.xgen.iap.Receipt;
import com.lorrivia.xgen.iap.TransactionManager;
import com.lorrivia.xgen.iap.TransactionResponse;
import com.lorrivia.xgen.iap.TransactionResponse.TransactionRequestStatus;
import com.lorrivia.xgen.iap.TransactionUpdatesResponse;
import com.lorrivia.xgen.iap.UserIdResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TesterStore extends BroadcastReceiver {
    private final Map<String, Item> catalogue = new LinkedHashMap<>();
    private final List<Receipt> receipts = new ArrayList<>();
    private final Set<String> revokedSkus = new LinkedHashSet<>();
    private String userId = null;
    private boolean paymentAccepted = false;

    public void addItem(Item item) {
        catalogue.put(item.getSku(), item);
    }

    /**
     * The user signed in to the store; without one, user id requests fail.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * For tests only: whether the user pays for the buys that follow.
     */
    public void setPaymentAccepted(boolean accepted) {
        paymentAccepted = accepted;
    }

    /**
     * Takes back the user's entitlement to an item, as a refund would.
     */
    public void revoke(String sku) {
        if (receipts.removeIf(receipt -> receipt.getSku().equals(sku))) {
            revokedSkus.add(sku);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String requestJson = intent.getStringExtra("Request");
        if (requestJson == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject(requestJson);
            Intent response = answer(request.getInt("iapRequestId"), intent);
            response.setAction(TransactionManager.IAP_RESPONSE_ACTION_FILTER);
            response.putExtra("RECEIVER_PACKAGE_NAME", request.getString("packageName"));
            context.sendBroadcast(response);
        } catch (JSONException e) {
            // A request the store cannot read has nobody to answer
        }
    }

    private Intent answer(int requestId, Intent request) throws JSONException {
        String responseRequestId = UUID.randomUUID().toString();
        String sku = request.getStringExtra("IAP_SKU");
        Intent response = new Intent();
        switch (requestId) {
            case TransactionManager.IAP_CHECK_SDK:
                return response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_SDK_AVAILABLE);
            case TransactionManager.IAP_GET_USER_ID:
                boolean signedIn = userId != null;
                UserIdResponse userIdResponse = new UserIdResponse(responseRequestId, userId,
                        signedIn ? UserIdResponse.UserIdRequestStatus.SUCCESS : UserIdResponse.UserIdRequestStatus.FAILURE);
                return response.putExtra("MSA_RESPONSE_ID", signedIn ? TransactionManager.MSA_USER_ID_AVAILABLE : TransactionManager.MSA_USER_ID_UN_AVAILABLE)
                        .putExtra("UserIdResponse", userIdResponse.toJSONString());
            case TransactionManager.IAP_VALIDATE_ITEM:
                Map<String, Item> itemData = new HashMap<>();
                Set<String> unavailableSkus = new HashSet<>();
                for (String requestedSku : request.getStringArrayExtra("SKU-ARRAY")) {
                    if (catalogue.containsKey(requestedSku)) {
                        itemData.put(requestedSku, catalogue.get(requestedSku));
                    } else {
                        unavailableSkus.add(requestedSku);
                    }
                }
                if (itemData.isEmpty()) {
                    return response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_INVALID_ITEM);
                }
                ItemDataResponse itemDataResponse = new ItemDataResponse(responseRequestId, itemData, unavailableSkus,
                        unavailableSkus.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESS
                                : ItemDataResponse.ItemDataRequestStatus.SUCCESS_WITH_UNAVAILABLE_SKUS);
                return response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_VALID_ITEM)
                        .putExtra("ItemDataResponse", itemDataResponse.toJSONString());
            case TransactionManager.IAP_REQUEST_TRANSACTION:
                return transaction(response, TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE, sku, responseRequestId,
                        owns(sku) ? TransactionRequestStatus.ALREADY_ENTITLED : TransactionRequestStatus.SUCCESS, null);
            case TransactionManager.IAP_INTERNAL_CONFIRM_TRANSACTION:
                return transaction(response, TransactionManager.MSA_TRANSACTION_CONFIRM_RESPONSE, sku, responseRequestId,
                        TransactionRequestStatus.SUCCESS, null);
            case TransactionManager.IAP_INTERNAL_BUY_TRANSACTION:
                Receipt receipt = null;
                if (paymentAccepted && catalogue.containsKey(sku)) {
                    receipt = new Receipt(UUID.randomUUID().toString(), sku, catalogue.get(sku).getItemType());
                    receipts.add(receipt);
                }
                return transaction(response, TransactionManager.MSA_TRANSACTION_BUY_RESPONSE, sku, responseRequestId,
                        receipt != null ? TransactionRequestStatus.SUCCESS : TransactionRequestStatus.FAILURE, receipt);
            case TransactionManager.IAP_REQUEST_TRANSACTION_UPDATES:
                TransactionUpdatesResponse updates = new TransactionUpdatesResponse(responseRequestId, userId,
                        new HashSet<>(receipts), new HashSet<>(revokedSkus),
                        TransactionUpdatesResponse.TransactionUpdatesResponseStatus.SUCCESS);
                return response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_TRANSACTION_UPDATES_RESPONSE)
                        .putExtra("TransactionUpdatesResponse", updates.toJSONString());
            default:
                return response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_IAP_UNKNOWN_REQUEST);
        }
    }

    /**
     * An sku that is not in the catalogue answers INVALID_SKU, whatever was asked.
     */
    private Intent transaction(Intent response, int responseId, String sku, String responseRequestId,
                               TransactionRequestStatus status, Receipt receipt) throws JSONException {
        Item item = catalogue.get(sku);
        if (item == null) {
            status = TransactionRequestStatus.INVALID_SKU;
        }
        TransactionResponse transactionResponse = new TransactionResponse(responseRequestId, userId, receipt, status);
        return response.putExtra("MSA_RESPONSE_ID", responseId)
                .putExtra("TransactionResponse", transactionResponse.toJSONString())
                .putExtra("Item", item != null ? item.toJSONString() : new JSONObject().put("sku", sku).toString());
    }

    /**
     * Consumables are used up as they are bought; only entitlements stay owned.
     */
    private boolean owns(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && receipt.getItemType() == Item.ItemType.ENTITLEMENT) {
                return true;
            }
        }
        return false;
    }
}
