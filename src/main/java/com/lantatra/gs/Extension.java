/*
 * Static logging helpers that format messages with String.format and write them under the "ANE"
 * tag; the fail variants log at error level and then throw a RuntimeException with the same
 * message. The debug flag starts true and gates only debug output.
 */
package com.lantatra.gs;

import android.util.Log;

/**
 * Simple logger which writes all messages with ANE tag
 */
public class Extension {
    private static boolean debug = true;

    public Extension() {}
    public void initialize() {}
    public void dispose() {}

    /**
     * Declared generic so callers can use it where any return type is expected; it never returns
     * normally.
     */
    static public  <T> T fail(String msg, Object ... args) {
        String s = String.format(msg, args);
        Log.e("ANE", s);
        throw new RuntimeException(s);
    }

    static public <T> T fail(Throwable e, String msg, Object ... args) {
        String s = String.format(msg, args);
        Log.e("ANE", s, e);
        throw new RuntimeException(s, e);
    }

    static public void warn(String msg, Object ... args) {
        Log.w("ANE", String.format(msg,  args));
    }

    static public void warn(Throwable e, String msg, Object ... args) {
        Log.w("ANE", String.format(msg, args), e);
    }

    static public void debug(String msg, Object ... args) {
        if (debug) {
            Log.d("ANE", String.format(msg, args));
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Extension.debug = debug;
    }
}
