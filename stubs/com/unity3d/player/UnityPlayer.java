// Stand-in for the game engine's player (Unity), which is not rebuilt here: it takes the messages the
// plugins send to the game's scripts and logs each one under the tag "UnityPlayer".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
