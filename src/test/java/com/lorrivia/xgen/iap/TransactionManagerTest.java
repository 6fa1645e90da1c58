/*
 * Tests the purchase SDK against a TesterStore that answers the SDK's broadcasts from the
 * application context. A RecordingObserver keeps the names of its callbacks in order, along with
 * the last response and resolvable intent. A typical test installs the tester package, registers
 * the observer and starts a request. It then idles the main looper, so the broadcast, the store's
 * reply and the callback all run, and asserts on what was recorded or on the latest dialog.
 * register() clears the recorded calls, so later assertions see only the step under test.
 */
package com.lorrivia.xgen.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorrivia.xgen.iap.tester.TesterStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {
    private Activity activity;
    private RecordingObserver observer;

    /**
     * Each test gets a fresh, fully set-up activity and a new observer built on it, so dialogs
     * open on that activity.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        observer = new RecordingObserver(activity);
    }

    @Test
    public void registerObserverFindsTheStoreOrOffersToInstallIt() {
        // No tester package is installed yet, so registration reports onSdkUnavailable, and the
        // dialog from its resolvable intent shows the install message.
        TransactionManager.registerObserver(observer);
        idle();
        assertEquals(Arrays.asList("onSdkUnavailable"), observer.calls);
        observer.resolvableIntent.getDialog(activity).show();
        assertEquals(activity.getString(R.string.lorrivia_message_install_app_store), latestMessage());

        installTester();
        // Registering again after the install gives onSdkAvailable; lastCall() is used because
        // calls still holds the first entry.
        TransactionManager.registerObserver(observer);
        idle();
        assertEquals("onSdkAvailable", observer.lastCall());
    }

    @Test
    public void userIdComesFromTheStoreOrFails() {
        TesterStore store = installTester();
        register();
        TransactionManager.initiateGetUserIdRequest();
        idle();
        assertEquals(UserIdResponse.UserIdRequestStatus.SUCCESS, ((UserIdResponse) observer.lastResponse).getStatus());
        assertEquals("player-1", ((UserIdResponse) observer.lastResponse).getUserId());

        // With no user id set, the store answers FAILURE.
        store.setUserId(null);
        TransactionManager.initiateGetUserIdRequest();
        idle();
        assertEquals(UserIdResponse.UserIdRequestStatus.FAILURE, ((UserIdResponse) observer.lastResponse).getStatus());
    }

    @Test
    public void itemDataListsTheItemsAndTheUnavailableSkus() {
        installTester();
        register();
        // "shield" is not in the store, so the status is SUCCESS_WITH_UNAVAILABLE_SKUS, with sword
        // and coins in the item data and shield among the unavailable SKUs.
        TransactionManager.initiateItemDataRequest(new HashSet<>(Arrays.asList("sword", "coins", "shield")));
        idle();
        ItemDataResponse response = (ItemDataResponse) observer.lastResponse;
        assertEquals(ItemDataResponse.ItemDataRequestStatus.SUCCESS_WITH_UNAVAILABLE_SKUS, response.getItemDataRequestStatus());
        assertEquals(new HashSet<>(Arrays.asList("sword", "coins")), response.getItemData().keySet());
        assertEquals("$1.99", response.getItemData().get("sword").getPrice());
        assertEquals(Item.ItemType.CONSUMABLE, response.getItemData().get("coins").getItemType());
        assertEquals(new HashSet<>(Arrays.asList("shield")), response.getUnavailableSkus());

        // When every requested SKU is unknown, onItemDataResponse is still called, but its
        // response is null.
        TransactionManager.initiateItemDataRequest(new HashSet<>(Arrays.asList("shield")));
        idle();
        assertEquals("onItemDataResponse", observer.lastCall());
        assertNull(observer.lastResponse);
    }

    @Test
    public void itemWithoutItemTypeIsListedAndBought() {
        TesterStore store = installTester();
        // An item with a null type is listed and bought; the expected JSON holds only its four
        // non-null fields.
        store.addItem(new Item("badge", "Badge", "Shows on your profile.", "$0.49", null, null));
        store.setPaymentAccepted(true);
        register();
        TransactionManager.initiateItemDataRequest(new HashSet<>(Arrays.asList("badge")));
        idle();
        Item badge = ((ItemDataResponse) observer.lastResponse).getItemData().get("badge");
        assertNull(badge.getItemType());
        assertEquals("{\"sku\":\"badge\",\"title\":\"Badge\",\"description\":\"Shows on your profile.\",\"price\":\"$0.49\"}",
                badge.toString());

        buy("badge");
        TransactionResponse response = (TransactionResponse) observer.lastResponse;
        assertEquals(TransactionResponse.TransactionRequestStatus.SUCCESS, response.getTransactionRequestStatus());
        assertNull(response.getReceipt().getItemType());
    }

    @Test
    public void unpaidPurchaseThroughTheDialogFails() {
        installTester();
        register();
        TransactionManager.initiateTransactionRequest("sword");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before any click, the dialog shows the item's title, description and price, and the
        // button is red.
        assertTrue(dialog.isShowing());
        assertEquals("Silver sword", text(dialog, R.id.purhcase_layout_item_title_text_view));
        assertEquals("Cuts through the next level.", text(dialog, R.id.purhcase_layout_item_description));
        IAPButton button = dialog.findViewById(R.id.purhcase_layout_iAPButton);
        assertEquals("$1.99", button.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) button.getBackground()).getColor());

        // The first click turns the button green with the buy label and triggers no callback.
        button.performClick();
        idle();
        assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(activity.getString(R.string.lorrivia_label_buy), button.getText().toString());
        assertTrue(observer.calls.isEmpty());

        button.performClick();
        // Checked before idle(): the second click shows the progress layout and hides the main
        // container at once, and the failure only arrives after the looper runs.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchase_layout_progress_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.purchase_layout_main_container).getVisibility());
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.lorrivia_iap_general_error_message), latestMessage());
        assertEquals(TransactionResponse.TransactionRequestStatus.FAILURE, lastTransactionStatus());
    }

    @Test
    public void paidPurchaseSucceedsOnceForAnEntitlement() {
        TesterStore store = installTester();
        store.setPaymentAccepted(true);
        register();
        // A paid purchase of an entitlement succeeds with a receipt for that SKU; a second request
        // for it is answered ALREADY_ENTITLED without any click.
        buy("sword");
        assertEquals(activity.getString(R.string.lorrivia_iap_purchase_success_message), latestMessage());
        TransactionResponse response = (TransactionResponse) observer.lastResponse;
        assertEquals(TransactionResponse.TransactionRequestStatus.SUCCESS, response.getTransactionRequestStatus());
        assertEquals("sword", response.getReceipt().getSku());

        TransactionManager.initiateTransactionRequest("sword");
        idle();
        assertEquals(activity.getString(R.string.lorrivia_iap_already_entitled_message), latestMessage());
        assertEquals(TransactionResponse.TransactionRequestStatus.ALREADY_ENTITLED, lastTransactionStatus());
    }

    @Test
    public void cancelAndUnknownSkuEndTheTransaction() {
        installTester();
        register();
        TransactionManager.initiateTransactionRequest("sword");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and reports FAILURE; an unknown SKU then gets INVALID_SKU and
        // the general error alert.
        dialog.findViewById(R.id.purhcase_layout_cancel_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(TransactionResponse.TransactionRequestStatus.FAILURE, lastTransactionStatus());

        TransactionManager.initiateTransactionRequest("shield");
        idle();
        assertEquals(activity.getString(R.string.lorrivia_iap_general_error_message), latestMessage());
        assertEquals(TransactionResponse.TransactionRequestStatus.INVALID_SKU, lastTransactionStatus());
    }

    @Test
    public void transactionUpdatesListReceiptsAndRevokedSkus() {
        TesterStore store = installTester();
        store.setPaymentAccepted(true);
        register();
        buy("sword");
        buy("coins");
        // After the revoke, the updates hold only the coins receipt and list sword as revoked.
        store.revoke("sword");
        TransactionManager.initiateTransactionUpdatesRequest();
        idle();
        TransactionUpdatesResponse updates = (TransactionUpdatesResponse) observer.lastResponse;
        assertEquals(1, updates.getReceipts().size());
        assertEquals("coins", updates.getReceipts().iterator().next().getSku());
        assertEquals(new HashSet<>(Arrays.asList("sword")), updates.getRevokedSkus());
    }

    @Test
    public void storeErrorsReachOnRequestError() {
        installTester();
        register();
        // The store's answer to a request with id 600 reaches the observer as onRequestError,
        // whose dialog shows the general error message.
        activity.sendBroadcast(new Intent(TransactionManager.IAP_TESTER_REQUEST_ACTION_FILTER)
                .putExtra("Request", new Request(600, activity.getPackageName(), "").toString()));
        idle();
        assertEquals("onRequestError", observer.lastCall());
        observer.resolvableIntent.getDialog(activity).show();
        assertEquals(activity.getString(R.string.error_general_iap_message), latestMessage());

        observer.calls.clear();
        // Of two service-error responses, only the one addressed to this package produces a
        // callback, so calls ends with exactly one onRequestError.
        activity.sendBroadcast(response(TransactionManager.MSA_API_SERVICE_ERROR, activity.getPackageName()));
        activity.sendBroadcast(response(TransactionManager.MSA_API_SERVICE_ERROR, "com.other.app"));
        idle();
        assertEquals(Arrays.asList("onRequestError"), observer.calls);
    }

    @Test
    public void hideProgressViewShowsTheItemAgain() {
        // The controller is built directly on a TransactionView without the manager: hiding the
        // progress view brings the main container back and hides the progress layout.
        TransactionView view = new TransactionView(activity);
        TransactionController controller = new TransactionController(new Item("sword", "Silver sword", "", "$1.99", null, Item.ItemType.ENTITLEMENT), view);
        controller.showProgressView();
        controller.hideProgressView();
        assertEquals(View.VISIBLE, view.getRootView().findViewById(R.id.purchase_layout_main_container).getVisibility());
        assertEquals(View.GONE, view.getRootView().findViewById(R.id.purchase_layout_progress_layout).getVisibility());
    }

    private TesterStore installTester() {
        PackageInfo tester = new PackageInfo();
        tester.packageName = PackageHelper.LORRIVIA_IAP_TESTER_PKG_NAME;
        tester.applicationInfo = new ApplicationInfo();
        tester.applicationInfo.packageName = tester.packageName;
        // The tester package must be installed for the SDK to find a store; the returned store
        // lets tests change the user id, accept payment or revoke items.
        shadowOf(activity.getPackageManager()).installPackage(tester);
        TesterStore store = new TesterStore();
        store.addItem(new Item("sword", "Silver sword", "Cuts through the next level.", "$1.99", null, Item.ItemType.ENTITLEMENT));
        store.addItem(new Item("coins", "1000 coins", "A bag of coins.", "$0.99", null, Item.ItemType.CONSUMABLE));
        store.setUserId("player-1");
        activity.getApplicationContext().registerReceiver(store, new IntentFilter(TransactionManager.IAP_TESTER_REQUEST_ACTION_FILTER));
        return store;
    }

    private void register() {
        TransactionManager.registerObserver(observer);
        idle();
        // Drops the onSdkAvailable entry, so tests see only the calls that their own requests
        // cause.
        observer.calls.clear();
    }

    /**
     * Buys the item through the dialog's button, clicked twice: confirm, then buy.
     */
    private void buy(String sku) {
        TransactionManager.initiateTransactionRequest(sku);
        idle();
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.purhcase_layout_iAPButton);
        button.performClick();
        idle();
        button.performClick();
        idle();
    }

    /**
     * Builds a response broadcast as the SDK receives it, addressed to packageName, so tests can
     * send one to this app or to another package.
     */
    private static Intent response(int responseId, String packageName) {
        return new Intent(TransactionManager.IAP_RESPONSE_ACTION_FILTER)
                .putExtra("MSA_RESPONSE_ID", responseId)
                .putExtra("RECEIVER_PACKAGE_NAME", packageName);
    }

    private TransactionResponse.TransactionRequestStatus lastTransactionStatus() {
        // Asserting the last callback first makes the cast below safe to read, and fails with a
        // clear message when a different callback came last.
        assertEquals("onTransactionResponse", observer.lastCall());
        return ((TransactionResponse) observer.lastResponse).getTransactionRequestStatus();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class RecordingObserver extends BaseTransactionObserver {
        final List<String> calls = new ArrayList<>();
        Object lastResponse;
        ResolvableIntent resolvableIntent;

        RecordingObserver(Context context) {
            super(context);
        }

        String lastCall() {
            // Throws IndexOutOfBoundsException when no call has been recorded.
            return calls.get(calls.size() - 1);
        }

        private void record(String call, Object response) {
            calls.add(call);
            // Callbacks that carry no response record null, so lastResponse always belongs to the
            // latest call.
            lastResponse = response;
        }

        @Override
        public void onSdkAvailable() {
            record("onSdkAvailable", null);
        }

        @Override
        public void onSdkUnavailable(ResolvableIntent resolvableIntent) {
            this.resolvableIntent = resolvableIntent;
            record("onSdkUnavailable", null);
        }

        @Override
        public void onGetUserIdResponse(UserIdResponse userIdResponse) {
            record("onGetUserIdResponse", userIdResponse);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            record("onItemDataResponse", itemDataResponse);
        }

        @Override
        public void onTransactionResponse(TransactionResponse transactionResponse) {
            record("onTransactionResponse", transactionResponse);
        }

        @Override
        public void onTransactionUpdatesResponse(TransactionUpdatesResponse transactionUpdatesResponse) {
            record("onTransactionUpdatesResponse", transactionUpdatesResponse);
        }

        @Override
        public void onRequestError(ResolvableIntent resolvableIntent) {
            this.resolvableIntent = resolvableIntent;
            record("onRequestError", null);
        }
    }
}
