/*
 * Tests BillingHubPlugin together with GameActivity, reading its answers from the messages it
 * sends to the game's shop manager. Each test starts from a reset game, and a bare gameMessages()
 * call drops the messages from setup, so later assertions see only new ones. A result message has
 * the form SKU/number: an unpaid purchase ends in 1, a paid one in 0, a second entitlement
 * purchase in 3, an unknown SKU in 2, and a failed state change in 4.
 */
package com.welvodor.billinghub;

import static com.welvodor.game.GameTestSupport.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ama.billingmanager.AMABillingManager;
import com.ama.billingmanager.AMAPaymentStatus;
import com.welvodor.game.GameActivity;
import com.welvodor.game.GameTestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingHubPluginTest {
    private BillingHubPlugin billing;

    @Before
    public void setUp() throws Exception {
        GameTestSupport.resetGame();
        billing = BillingHubPlugin.instance();
    }

    @Test
    public void initThenActivityGivesPricesAndAnUnpaidPurchaseIsCanceled() {
        // init() returns false while no activity exists, yet the prices are available once an
        // activity is set up afterwards.
        assertFalse(billing.init());
        Robolectric.buildActivity(GameActivity.class).setup();
        gameMessages();
        assertEquals("$0.99", billing.getItemPriceAsString("gems_100"));
        assertEquals("$2.99", billing.getItemPriceAsString("remove_ads"));
        assertEquals("", billing.getItemPriceAsString("unknown_sku"));

        assertTrue(billing.buyItem("gems_100"));
        assertEquals(Arrays.asList("ShopManager.OnPurchaseCompleted(gems_100/1)"), gameMessages());
    }

    @Test
    public void activityThenInitGivesPrices() {
        Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(billing.init());
        gameMessages();
        assertEquals("$3.99", billing.getItemPriceAsString("gems_500"));
    }

    @Test
    public void paidConsumablesAreConsumedAndEntitlementsStayOwned() {
        Robolectric.buildActivity(GameActivity.class).setup();
        billing.init();
        gameMessages();
        AMABillingManager.getInstance().setPaymentAccepted(true);
        // Payment is accepted: the consumable succeeds twice, while the entitlement succeeds once
        // and then stays owned.
        for (String sku : Arrays.asList("gems_100", "gems_100", "remove_ads", "remove_ads", "unknown_sku")) {
            billing.buyItem(sku);
        }
        assertEquals(Arrays.asList("ShopManager.OnPurchaseCompleted(gems_100/0)", "ShopManager.OnPurchaseCompleted(gems_100/0)",
                "ShopManager.OnPurchaseCompleted(remove_ads/0)", "ShopManager.OnPurchaseCompleted(remove_ads/3)",
                "ShopManager.OnPurchaseCompleted(unknown_sku/2)"), gameMessages());
    }

    @Test
    public void consumeAllOnStartFreesOwnedItems() throws Exception {
        // With this setting, owned items are freed when a new activity starts, so remove_ads can
        // be bought again with status 0 instead of 3.
        GameTestSupport.setSetting("mando.billing.consume.all.on.start", "true");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        billing.init();
        gameMessages();
        AMABillingManager.getInstance().setPaymentAccepted(true);
        billing.buyItem("remove_ads");
        game.pause().stop().destroy();
        Robolectric.buildActivity(GameActivity.class).setup();
        billing.buyItem("remove_ads");
        assertEquals(Arrays.asList("ShopManager.OnPurchaseCompleted(remove_ads/0)", "ShopManager.OnPurchaseCompleted(remove_ads/0)"), gameMessages());
    }

    @Test
    public void buyItemNeedsAnActivity() {
        billing.init();
        // Without a live activity, before setup or after destroy, buyItem returns false and sends
        // nothing to the game.
        assertFalse(billing.buyItem("gems_100"));
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        game.pause().stop().destroy();
        assertFalse(billing.buyItem("gems_100"));
        assertTrue(gameMessages().isEmpty());
    }

    @Test
    public void resultWithoutSkuGoesToTheLastRequest() {
        Robolectric.buildActivity(GameActivity.class).setup();
        billing.init();
        billing.buyItem("gems_100");
        gameMessages();
        // An empty SKU in a state change is reported under the last requested SKU, gems_100.
        billing.onPurchaseStateChanged(AMAPaymentStatus.PAYMENT_STATUS_FAILED, "");
        assertEquals("ShopManager.OnPurchaseCompleted(gems_100/4)", gameMessages().get(1));
    }
}
