/*
 * Drives the whole game in one Robolectric run and prints a transcript of what the code answers.
 * Each section calls a plugin the way the game's scripts would. idle() then runs the main looper
 * and echoes each new line logged under the Unity player's tag as a message back to the game.
 * run() starts a notification server, sets up GameActivity, walks through the shop, offers,
 * interstitials and push sections, then the purchase SDK section, and finally tears the activity
 * down. The shownMessages counter is the only state kept across steps.
 */
package com.welvodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.lorrivia.xgen.iap.BaseTransactionObserver;
import com.lorrivia.xgen.iap.Item;
import com.lorrivia.xgen.iap.ItemDataResponse;
import com.lorrivia.xgen.iap.R;
import com.lorrivia.xgen.iap.ResolvableIntent;
import com.lorrivia.xgen.iap.TransactionManager;
import com.lorrivia.xgen.iap.TransactionResponse;
import com.lorrivia.xgen.iap.TransactionUpdatesResponse;
import com.lorrivia.xgen.iap.UserIdResponse;
import com.lorrivia.xgen.iap.tester.TesterStore;
import com.unity3d.player.UnityPlayer;
import com.welvodor.billinghub.BillingHubPlugin;
import com.welvodor.burstly.BurstlyPlugin;
import com.welvodor.chartboost.ChartboostPlugin;
import com.welvodor.game.GameActivity;
import com.welvodor.game.GameConfig;
import com.welvodor.googlecloudmessaging.GCMIntentService;
import com.welvodor.googlecloudmessaging.GoogleCloudMessagingPlugin;
import com.welvodor.notificationserver.NotificationServer;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start. Robolectric hosts the game here: this plays the parts of the game engine (its scripts
 * call the plugins), of the device (it runs the services the system would start) and of an app that
 * uses the purchase SDK, and prints what the project's code answers.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the first Unity log line not yet printed; idle() advances it, so each message is
     * printed once even though the log list keeps growing for the whole run.
     */
    private int shownMessages = 0;

    @Test
    public void run() throws Exception {
        // The server listens on the port of the configured registration URL, so the push plugin's
        // registration can reach it; URL.getPort() gives -1 when the URL names no explicit port.
        NotificationServer server = new NotificationServer(
                new URL(GameConfig.getString("com.welvodor.googlecloudmessaging.register_url")).getPort());
        try {
            // setup() takes the activity through create, start and resume, so every plugin's
            // lifecycle hooks have run before the calls below.
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            playGame(game.get(), server);
            useStore(game.get());
            section("The game's activity pauses, stops and is destroyed");
            // Tearing down fires each plugin's pause, stop and destroy hooks; the idle() after it
            // prints whatever they sent back to the game.
            game.pause().stop().destroy();
            idle();
        } finally {
            // Stopped even when a step throws, so the server does not outlive a failed run.
            server.stop();
        }
    }

    private void playGame(GameActivity activity, NotificationServer server) {
        section("Billing hub: the game's shop");
        BillingHubPlugin billing = BillingHubPlugin.instance();
        print("init()", billing.init());
        // Runs the main-thread work queued so far before any price is read; the unknown SKU shows
        // what an unlisted item returns.
        idle();
        for (String sku : Arrays.asList("gems_100", "remove_ads", "unknown_sku")) {
            print("getItemPriceAsString(\"" + sku + "\")", "\"" + billing.getItemPriceAsString(sku) + "\"");
        }
        // Payment acceptance is never switched on here, so the purchase ends unpaid; its result
        // reaches the game as a message that the next idle() prints.
        print("buyItem(\"gems_100\") (the player does not pay)", billing.buyItem("gems_100"));
        idle();

        section("Burstly: offers and coins");
        BurstlyPlugin burstly = BurstlyPlugin.instance();
        burstly.initialize();
        idle();
        burstly.showOfferwall();
        // The cast expects showOfferwall() to leave a ProgressDialog as the latest dialog; any
        // other dialog type throws ClassCastException.
        print("showOfferwall(): dialog", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        idle();
        print("checkOfferwallCoins()", "");
        burstly.checkOfferwallCoins();
        idle();
        print("spendCoins(\"Burstly/25\"), then checkOfferwallCoins()", "");
        // Checking again after spendCoins lets the two coin reports printed by idle() be compared.
        burstly.spendCoins("Burstly/25");
        burstly.checkOfferwallCoins();
        idle();

        section("Chartboost: interstitials");
        ChartboostPlugin chartboost = ChartboostPlugin.instance();
        chartboost.initialize();
        idle();
        print("cacheInterstitial(\"level_end\")", "");
        chartboost.cacheInterstitial("level_end");
        idle();
        // The cached state is printed before and after showInterstitial, so the transcript shows
        // what showing does to the cache.
        print("isInterstitialCached(\"level_end\")", chartboost.isInterstitialCached("level_end"));
        print("showInterstitial(\"level_end\")", "");
        chartboost.showInterstitial("level_end");
        idle();
        print("isInterstitialCached(\"level_end\")", chartboost.isInterstitialCached("level_end"));

        section("Push notifications");
        GoogleCloudMessagingPlugin push = GoogleCloudMessagingPlugin.instance();
        // Robolectric only queues the services started here; runStartedServices() plays the
        // system's part and delivers them.
        print("register(true)", push.register(true));
        runStartedServices();
        print("isRegistered()", push.isRegistered());
        print("notification server holds", server.getRegistrations().values());
        print("a message arrives", "");
        // The from extra is the configured sender id; the title, message, scroll and link extras
        // give the service the content of the message.
        deliver(new Intent(GCMRegistrar.ACTION_RECEIVE)
                .putExtra("from", GameConfig.getString("mando.googlecloudmessaging.senderid"))
                .putExtra("title", "Welvodor").putExtra("message", "A new level is out!")
                .putExtra("scroll", "New level").putExtra("link", "https://welvodor.example/levels"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each posted notification is printed as its title, its text and the data URI of the
        // intent its content PendingIntent would send.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            print("notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                    + shadowOf(notification.contentIntent).getSavedIntent().getData());
        }
    }

    private void useStore(GameActivity activity) {
        section("In-app purchases: an app using the SDK, with the store's tester app installed");
        PackageInfo tester = new PackageInfo();
        tester.packageName = "com.lorrivia.xgen.iap.tester";
        tester.applicationInfo = new ApplicationInfo();
        tester.applicationInfo.packageName = tester.packageName;
        // Installing the tester package in the shadow package manager lets the SDK find a store;
        // without it, registration reports onSdkUnavailable, as TransactionManagerTest checks.
        shadowOf(activity.getPackageManager()).installPackage(tester);
        TesterStore store = new TesterStore();
        store.addItem(new Item("sword", "Silver sword", "Cuts through the next level.", "$1.99", null, Item.ItemType.ENTITLEMENT));
        store.addItem(new Item("coins_1000", "1000 coins", "A bag of coins.", "$0.99", null, Item.ItemType.CONSUMABLE));
        store.setUserId("player-1");
        // TesterStore answers the SDK's broadcasts, so it is registered for the tester request
        // action before the observer registers.
        activity.getApplicationContext().registerReceiver(store, new IntentFilter(TransactionManager.IAP_TESTER_REQUEST_ACTION_FILTER));

        print("registerObserver()", "");
        // Each request below is followed by idle(), so the broadcast to the store, its reply and
        // the observer callback all run before the next step.
        TransactionManager.registerObserver(new PrintingObserver(activity));
        idle();
        print("initiateGetUserIdRequest()", "");
        TransactionManager.initiateGetUserIdRequest();
        idle();
        print("initiateItemDataRequest([sword, coins_1000, shield])", "");
        TransactionManager.initiateItemDataRequest(new LinkedHashSet<>(Arrays.asList("sword", "coins_1000", "shield")));
        idle();
        print("initiateTransactionRequest(\"sword\")", "");
        TransactionManager.initiateTransactionRequest("sword");
        idle();
        // The purchase dialog opened by the request is the latest dialog once idle() has run.
        Dialog purchase = ShadowDialog.getLatestDialog();
        Button buy = purchase.findViewById(R.id.purhcase_layout_iAPButton);
        print("purchase dialog", ((TextView) purchase.findViewById(R.id.purhcase_layout_item_title_text_view)).getText() + " - "
                + ((TextView) purchase.findViewById(R.id.purhcase_layout_item_description)).getText());
        printButton(buy);
        print("the user clicks the button", "");
        // The first click only switches the button from the red price to the green buy label, as
        // the second printButton shows; no purchase is attempted yet.
        buy.performClick();
        idle();
        printButton(buy);
        print("the user clicks \"" + buy.getText() + "\" (and does not pay)", "");
        // The second click buys without payment, so the dialog closes, an alert with the error
        // message appears and the observer gets a transaction response.
        buy.performClick();
        idle();
        print("purchase dialog showing", purchase.isShowing());
        print("message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        print("initiateTransactionUpdatesRequest()", "");
        TransactionManager.initiateTransactionUpdatesRequest();
        idle();
    }

    private static void printButton(Button button) {
        // The cast expects a plain ColorDrawable background. Colors are ARGB ints: 0xFFFF0000
        // prints as red, 0xFF00FF00 as green, and any other value in hex, so opaque blue prints as
        // ff0000ff.
        int color = ((ColorDrawable) button.getBackground()).getColor();
        print("button", "\"" + button.getText() + "\" on " + (color == 0xFFFF0000 ? "red" : color == 0xFF00FF00 ? "green" : Integer.toHexString(color)));
    }

    private void runStartedServices() {
        Intent intent;
        // Drains the queue until it is empty, so services started while another one is handled are
        // delivered too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    /**
     * Hands the intent to the app's GCM service, as the system does.
     */
    private void deliver(Intent intent) {
        // create() alone does not handle the intent, so onHandleIntent is called directly on the
        // test thread; idle() then runs what it posted and prints the game messages.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void idle() {
        // Runs all tasks queued on the main looper, so work posted by the previous step finishes
        // before its output is printed.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Prints only entries from shownMessages on: with 3 already shown and 5 logged, entries 3
        // and 4 are printed and the counter ends at 5.
        for (; shownMessages < messages.size(); shownMessages++) {
            System.out.println("    game <- " + messages.get(shownMessages).msg);
        }
    }

    private static void section(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void print(String what, Object result) {
        // An empty result prints the label alone, which callers use for steps that return nothing;
        // a null result is not empty, because String.valueOf gives "null", so it prints ": null".
        System.out.println("  " + what + (String.valueOf(result).isEmpty() ? "" : ": " + result));
    }

    /**
     * Prints each SDK callback indented under the step that caused it; responses appear through
     * their toString(), while callbacks with a resolvable intent print only their name.
     */
    private static class PrintingObserver extends BaseTransactionObserver {
        PrintingObserver(Context context) {
            super(context);
        }

        @Override
        public void onSdkAvailable() {
            print("    app <- onSdkAvailable()", "");
        }

        @Override
        public void onSdkUnavailable(ResolvableIntent resolvableIntent) {
            print("    app <- onSdkUnavailable()", "");
        }

        @Override
        public void onGetUserIdResponse(UserIdResponse userIdResponse) {
            print("    app <- onGetUserIdResponse", userIdResponse);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            print("    app <- onItemDataResponse", itemDataResponse);
        }

        @Override
        public void onTransactionResponse(TransactionResponse transactionResponse) {
            print("    app <- onTransactionResponse", transactionResponse);
        }

        @Override
        public void onTransactionUpdatesResponse(TransactionUpdatesResponse transactionUpdatesResponse) {
            print("    app <- onTransactionUpdatesResponse", transactionUpdatesResponse);
        }

        @Override
        public void onRequestError(ResolvableIntent resolvableIntent) {
            print("    app <- onRequestError()", "");
        }
    }
}
