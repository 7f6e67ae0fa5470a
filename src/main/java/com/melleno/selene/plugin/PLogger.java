/*
 * Writes each line to Android's log under one tag as "id: msg", with a priority picked from the
 * level. It then hands the same line to the platform through PluginBase, but only once a provider
 * exists.
 */
package com.melleno.selene.plugin;

import android.util.Log;

// The plug-ins' logger: level 100 is the most severe, 700 the most verbose.
public final class PLogger {

    private static final String TAG = "PLogger";

    public static void Log(int level, String msg)
    {
        Log(level, 0, msg);
    }

    public static void Log(int level, int id, String msg)
    {
        Log.println(priority(level), TAG, id + ": " + msg);
        if (PluginBase.getProvider() == null) return;
        try {
            PluginBase.execPluginManager(PluginBase.FUNC_CLOG, level, id, msg);
        } catch (PluginException e) {
            // A failed hand-off only becomes a local warning, so callers of Log never see
            // PluginException.
            Log.println(Log.WARN, TAG, "failed to hand the line to the platform: " + e.getMessage());
        }
    }

    public static void logStackTrace(Throwable t)
    {
        Log(200, Log.getStackTraceString(t));
    }

    /**
     * Levels fall into bands: for example, 400 gives INFO and 650 gives VERBOSE.
     */
    private static int priority(int level)
    {
        if (level <= 100) return Log.ASSERT;
        if (level <= 200) return Log.ERROR;
        if (level <= 300) return Log.WARN;
        if (level <= 500) return Log.INFO;
        if (level <= 600) return Log.DEBUG;
        return Log.VERBOSE;
    }
}
