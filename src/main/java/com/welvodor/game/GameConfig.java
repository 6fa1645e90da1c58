package com.welvodor.game;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read once from mando.properties, which ships with the game's code.
 */
public class GameConfig {
    private static final String TAG = "Mando / GameConfig";
    private static final String FILE = "mando.properties";
    private static Properties s_oSettings = null;

    private static Properties settings() {
        if (s_oSettings == null) {
            s_oSettings = new Properties();
            InputStream in = GameConfig.class.getClassLoader().getResourceAsStream(FILE);
            if (in == null) {
                Log.e(TAG, FILE + " is missing: every setting is unset.");
                return s_oSettings;
            }
            try (in) {
                s_oSettings.load(in);
            } catch (IOException e) {
                Log.e(TAG, "Could not read " + FILE + ": " + e);
            }
        }
        return s_oSettings;
    }

    /**
     * Null when the key is not set.
     */
    public static String getString(String key) {
        return settings().getProperty(key);
    }

    /**
     * True only when the value is "true"; false when the key is not set.
     */
    public static Boolean getBool(String key) {
        return Boolean.valueOf(getString(key));
    }
}
