/*
 * Checks the Chartboost plugin singleton's interstitial caching and showing, as seen through the
 * cache and show messages it logs for the game and through isInterstitialCached. Each test resets
 * all static state and sets up a GameActivity before touching the plugin. Because of that order,
 * the setup's resume happens before initialize and sends no resume message. The tests cover a
 * normal cache then show, calls made before initialize, a show of an uncached location, the empty
 * location, and the activity's resume and destroy.
 */
package com.welvodor.chartboost;

import static com.welvodor.game.GameTestSupport.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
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
public class ChartboostPluginTest {
    private static final String CACHE_SUCCESS = "MandoChartboostAndroidManager.OnCacheInterstitial(success)";
    private static final String CACHE_ERROR = "MandoChartboostAndroidManager.OnCacheInterstitial(error)";
    private static final String SHOW_SUCCESS = "MandoChartboostAndroidManager.OnShowInterstitial(success)";
    private static final String SHOW_ERROR = "MandoChartboostAndroidManager.OnShowInterstitial(error)";
    private ChartboostPlugin chartboost;
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() throws Exception {
        GameTestSupport.resetGame();
        chartboost = ChartboostPlugin.instance();
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void cachedInterstitialIsShown() {
        chartboost.initialize();
        // The result is dropped only to run posted work; initialize itself adds no message, since
        // the next assert sees only the cache result.
        gameMessages();
        chartboost.cacheInterstitial("level_end");
        assertEquals(Arrays.asList(CACHE_SUCCESS), gameMessages());
        assertTrue(chartboost.isInterstitialCached("level_end"));
        assertFalse(chartboost.isInterstitialCached("main_menu"));
        // Caching an already cached location succeeds again; showing it then sends success and
        // uses up the cache, so the location reads as uncached afterwards.
        chartboost.cacheInterstitial("level_end");
        chartboost.showInterstitial("level_end");
        assertEquals(Arrays.asList(CACHE_SUCCESS, CACHE_SUCCESS, SHOW_SUCCESS), gameMessages());
        assertFalse(chartboost.isInterstitialCached("level_end"));
    }

    @Test
    public void beforeInitializeEveryCallFails() {
        // Before initialize, each call fails once and leaves nothing cached.
        chartboost.cacheInterstitial("level_end");
        chartboost.showInterstitial("level_end");
        assertEquals(Arrays.asList(CACHE_ERROR, SHOW_ERROR), gameMessages());
        assertFalse(chartboost.isInterstitialCached("level_end"));
    }

    @Test
    public void showingAnUncachedLocationFails() {
        chartboost.initialize();
        gameMessages();
        // One show of an uncached location yields two messages: a cache error first, then a show
        // error.
        chartboost.showInterstitial("level_end");
        assertEquals(Arrays.asList(CACHE_ERROR, SHOW_ERROR), gameMessages());
    }

    @Test
    public void emptyLocationIsTheDefaultOne() {
        chartboost.initialize();
        // The empty name is stored under the SDK's DEFAULT_LOCATION, so both the plugin and the
        // SDK report it as cached.
        chartboost.cacheInterstitial("");
        gameMessages();
        assertTrue(chartboost.isInterstitialCached(""));
        assertTrue(Chartboost.sharedChartboost().hasCachedInterstitial(Chartboost.DEFAULT_LOCATION));
    }

    @Test
    public void resumeIsToldAndDestroyNeedsInitializeAgain() {
        chartboost.initialize();
        game.pause().resume();
        assertEquals(Arrays.asList("MandoChartboostAndroidManager.OnActivityResume(resume)"), gameMessages());
        // After destroy, a new activity's setup sends no resume message and caching fails, so
        // index 0 is still the earlier resume message and index 1 is the cache error; the plugin
        // needs initialize again.
        game.pause().stop().destroy();
        Robolectric.buildActivity(GameActivity.class).setup();
        chartboost.cacheInterstitial("level_end");
        assertEquals(CACHE_ERROR, gameMessages().get(1));
    }
}
