package com.welvodor.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the game's plugins. GameActivity forwards its lifecycle to each plugin; the hooks do
 * nothing unless a plugin overrides them.
 */
public abstract class MandoPlugin {

    public abstract String getName();

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void logd(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Calls method on the game object of the game's scripts, with message as its argument.
     */
    public void sendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
