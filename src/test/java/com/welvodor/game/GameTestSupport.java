package com.welvodor.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ama.billingmanager.AMABillingManager;
import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.currency.CurrencyManager;
import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;
import com.welvodor.billinghub.BillingHubPlugin;
import com.welvodor.burstly.BurstlyPlugin;
import com.welvodor.chartboost.ChartboostPlugin;
import com.welvodor.googlecloudmessaging.GCMIntentService;
import com.welvodor.googlecloudmessaging.GoogleCloudMessagingPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The plugins, the SDKs behind them and the settings live in static fields, which outlive a test
 * under Robolectric: each test starts with new ones.
 */
public final class GameTestSupport {

    public static void resetGame() throws Exception {
        for (Class<?> plugin : new Class<?>[] {BillingHubPlugin.class, BurstlyPlugin.class, ChartboostPlugin.class, GoogleCloudMessagingPlugin.class}) {
            setStatic(plugin, "s_oInstance", null);
        }
        setStatic(AMABillingManager.class, "s_instance", null);
        setStatic(Chartboost.class, "s_shared", null);
        setStatic(Burstly.class, "s_appId", null);
        setStatic(Burstly.class, "s_currencyManager", new CurrencyManager());
        setStatic(GameConfig.class, "s_oSettings", null);
    }

    /**
     * Changes a setting, or unsets it when the value is null, until the next resetGame.
     */
    public static void setSetting(String key, String value) throws Exception {
        GameConfig.getString(key);
        Field settings = GameConfig.class.getDeclaredField("s_oSettings");
        settings.setAccessible(true);
        Properties properties = (Properties) settings.get(null);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * Runs what is posted to the main looper, then gives the messages the game got so far.
     */
    public static List<String> gameMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Hands the intents started for the app's GCM service to it, as the system does.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    public static void deliver(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
