/*
 * Passes the activity's lifecycle to the game's plugins: every hook is forwarded to all four
 * plugins in array order, while back presses go to the Chartboost plugin alone.
 */
package com.welvodor.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvodor.billinghub.BillingHubPlugin;
import com.welvodor.burstly.BurstlyPlugin;
import com.welvodor.chartboost.ChartboostPlugin;
import com.welvodor.googlecloudmessaging.GoogleCloudMessagingPlugin;

/**
 * The game's activity: it creates the plugins and forwards its lifecycle to each of them.
 */
public class GameActivity extends Activity {
    /**
     * Filled from the plugins' singletons when the activity is constructed, so each new activity
     * forwards to the same plugin objects; the array order is the order every hook runs in.
     */
    private final MandoPlugin[] m_aPlugins = {
            BillingHubPlugin.instance(),
            BurstlyPlugin.instance(),
            ChartboostPlugin.instance(),
            GoogleCloudMessagingPlugin.instance()
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins run after super on the way up (create, start, resume) and before super on the
        // way down (pause, stop, destroy), so each hook sees the activity fully set up.
        super.onCreate(savedInstanceState);
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (MandoPlugin plugin : m_aPlugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Chartboost sees the press before super.onBackPressed(), whose default behavior finishes
        // the activity.
        ChartboostPlugin.instance().onBackPressed();
        super.onBackPressed();
    }
}
