/*
 * Prints fmt as given with a prefix to standard error, plus the stack trace when one is passed.
 */
package net.meltavik.mcef.utilities;

public final class Log {
    private Log() {}
    public static void errorEx(String fmt, Throwable t, Object... a) {
        System.err.println("[WD Android] " + fmt);
        if (t != null) t.printStackTrace(System.err);
    }
    public static void error(String fmt, Object... a) {
        System.err.println("[WD Android] " + fmt);
    }
}
