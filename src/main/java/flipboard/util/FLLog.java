package flipboard.util;

import android.util.Log;

/** Named debug logs: a log writes only when Android's log level for the app's tag or its own name allows debug. */
public class FLLog {
    public static final String tag = "app";
    public static final FLLog main = new FLLog("main");
    public static final FLLog mainLog = main;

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
}
