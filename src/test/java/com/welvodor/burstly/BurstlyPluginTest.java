/*
 * Drives the Burstly plugin singleton under Robolectric and checks what it reports to the game.
 * Reports are read through GameTestSupport.gameMessages, which idles the main looper and returns
 * every message logged so far in the test. Each test starts from resetGame and a freshly set-up
 * GameActivity. The tests cover the offerwall's progress dialog and the coin balance before and
 * after initialize, with a missing app id, and across pause and resume. Because the list only
 * grows, a gameMessages call whose result is dropped serves only to run pending posted work.
 */
package com.welvodor.burstly;

import static com.welvodor.game.GameTestSupport.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.welvodor.game.GameActivity;
import com.welvodor.game.GameTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BurstlyPluginTest {
    /**
     * Message the game gets once the offerwall is over, whether it showed, was cut short or could
     * not show; each test expects it after showOfferwall.
     */
    private static final String COME_BACK = "MandoBurstlyAndroidManager.OnApplicationComeBack()";
    private BurstlyPlugin burstly;
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() throws Exception {
        GameTestSupport.resetGame();
        burstly = BurstlyPlugin.instance();
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void offerwallShowsAndCoinsAreCountedAndSpent() {
        burstly.initialize();
        gameMessages();
        burstly.showOfferwall();
        // Checked before any idling: the dialog stays up until the main looper runs the posted
        // work, after which it is closed and COME_BACK is sent.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Finding Offers", shadowOf((ProgressDialog) dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList(COME_BACK), gameMessages());
        assertFalse(dialog.isShowing());

        // Spends change only the named currency and send no message: 0 - 25 makes the Burstly
        // balance -25, so going below zero is allowed, and the Tapjoy spend leaves it alone.
        burstly.checkOfferwallCoins();
        burstly.spendCoins("Burstly/25");
        burstly.spendCoins("Tapjoy/10");
        burstly.checkOfferwallCoins();
        assertEquals(Arrays.asList(COME_BACK, "MandoBurstlyAndroidManager.OnOfferwallCoinsReceived(Burstly/0)",
                "MandoBurstlyAndroidManager.OnOfferwallCoinsReceived(Burstly/-25)"), gameMessages());
    }

    @Test
    public void withoutInitializeNoOfferShowsAndNoCoinsMove() {
        // Without initialize, showOfferwall still answers with COME_BACK but never creates a
        // dialog, and the spend is dropped, so the balance stays 0.
        burstly.showOfferwall();
        burstly.spendCoins("Burstly/25");
        burstly.checkOfferwallCoins();
        assertEquals(Arrays.asList(COME_BACK, "MandoBurstlyAndroidManager.OnOfferwallCoinsReceived(Burstly/0)"), gameMessages());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachFailedBalanceCheckAnswersOnce() throws Exception {
        // Removes the app id setting until the next resetGame, so initialize runs without one;
        // each balance check must still answer exactly once, with 0.
        GameTestSupport.setSetting("mando.burstly.appid", null);
        burstly.initialize();
        burstly.checkOfferwallCoins();
        burstly.checkOfferwallCoins();
        assertEquals(Arrays.asList("MandoBurstlyAndroidManager.OnOfferwallCoinsReceived(Burstly/0)",
                "MandoBurstlyAndroidManager.OnOfferwallCoinsReceived(Burstly/0)"), gameMessages());
    }

    @Test
    public void resumingWithTheDialogUpComesBack() {
        burstly.initialize();
        gameMessages();
        burstly.showOfferwall();
        game.pause().resume();
        assertEquals(COME_BACK, gameMessages().get(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offerThatCannotShowComesBack() {
        burstly.initialize();
        gameMessages();
        // The show is asked for while the activity is paused, yet the plugin still sends COME_BACK
        // and leaves its dialog closed.
        game.pause();
        burstly.showOfferwall();
        assertEquals(Collections.singletonList(COME_BACK), gameMessages());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
