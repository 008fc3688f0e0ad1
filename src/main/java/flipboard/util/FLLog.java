/*
 * Every log writes under the one shared tag with its own name prefixed to the message; for
 * example, create("usage").info("x") writes "usage: x". Debug output is checked on each call
 * against the platform's loggable setting for either the shared tag or the log's name, so it can
 * be switched on for all logs or for one. main, mainLog and defaultLog are the same object.
 */
package flipboard.util;

import android.util.Log;

/** Named debug logs: a log writes only when Android's log level for the app's tag or its own name allows debug. */
public class FLLog {
    public static final String tag = "app";
    public static final FLLog main = new FLLog("main");
    public static final FLLog mainLog = main;
    public static final FLLog defaultLog = main;

    private final String name;

    private FLLog(String name) {
        this.name = name;
    }

    public static FLLog create(String name) {
        return new FLLog(name);
    }

    public static String tag() { return tag; }

    public static String getTag() { return tag; }

    public String getName() { return name; }

    public boolean isEnabled() {
        return Log.isLoggable(tag, Log.DEBUG) || Log.isLoggable(name, Log.DEBUG);
    }

    /** Writes a debug line when this log is enabled. */
    public void info(String message) {
        if (isEnabled()) Log.d(tag, name + ": " + message);
    }

    /** Writes a formatted warning ({@link String#format}), whether or not this log is enabled. */
    public void warning(String format, Object... args) {
        Log.w(tag, name + ": " + String.format(format, args));
    }

    /** Writes a formatted debug line ({@link String#format}) when this log is enabled. */
    public void debug(String format, Object... args) {
        if (isEnabled()) Log.d(tag, name + ": " + String.format(format, args));
    }
}
