/*
 * Checks how GameActivity's lifecycle reaches the plugins, and what GameConfig returns for its
 * settings. The lifecycle test initializes the billing and Chartboost plugins before building the
 * activity, so the setup's resume reaches them. It then walks through pause, stop, start, resume,
 * back press and destroy, checking each plugin's answers along the way. The config test reads keys
 * from the settings the app ships with, including a key that is not set.
 */
package com.welvodor.game;

import static com.welvodor.game.GameTestSupport.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvodor.billinghub.BillingHubPlugin;
import com.welvodor.chartboost.ChartboostPlugin;
import com.welvodor.googlecloudmessaging.GoogleCloudMessagingPlugin;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void setUp() throws Exception {
        GameTestSupport.resetGame();
    }

    @Test
    public void activityLifecycleReachesEveryPlugin() {
        BillingHubPlugin.instance().init();
        ChartboostPlugin.instance().initialize();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = game.get();
        // The activity records its own class name under main_activity in the shared preferences
        // named after its package.
        assertEquals(GameActivity.class.getName(), activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getString("main_activity", ""));
        assertEquals(Arrays.asList("MandoChartboostAndroidManager.OnActivityResume(resume)"), gameMessages());
        // The price comes from the billing settings; the gameMessages call on the line above has
        // already idled the main looper, so work posted there has run.
        assertEquals("$0.99", BillingHubPlugin.instance().getItemPriceAsString("gems_100"));

        ChartboostPlugin.instance().cacheInterstitial("level_end");
        game.pause().stop();
        // Showing after stop fails like an uncached location: a cache error and then a show error
        // follow the success of the cache made before pausing.
        ChartboostPlugin.instance().showInterstitial("level_end");
        assertEquals(Arrays.asList("MandoChartboostAndroidManager.OnActivityResume(resume)",
                "MandoChartboostAndroidManager.OnCacheInterstitial(success)", "MandoChartboostAndroidManager.OnCacheInterstitial(error)",
                "MandoChartboostAndroidManager.OnShowInterstitial(error)"), gameMessages());

        game.start().resume();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Once the activity is destroyed, buying and push registration are both refused and return
        // false.
        game.pause().stop().destroy();
        assertFalse(BillingHubPlugin.instance().buyItem("gems_100"));
        assertFalse(GoogleCloudMessagingPlugin.instance().register(true));
    }

    @Test
    public void gameConfigAnswersTheShippedSettings() {
        assertEquals("welvodor-game-chartboost-app", GameConfig.getString("mando.chartboost.appid"));
        assertTrue(GameConfig.getBool("com.welvodor.googlecloudmessaging.test"));
        assertFalse(GameConfig.getBool("mando.billing.consume.all.on.start"));
        // An unset key reads as false from getBool and as null from getString.
        assertFalse(GameConfig.getBool("mando.unset.key"));
        assertNull(GameConfig.getString("mando.unset.key"));
    }
}
