/*
 * Assertion helpers that report a failure and then halt the calling thread, either when a
 * condition fails (false, zero or null) or unconditionally.
 */
package com.Game.Utils;

import com.Game.Game;

public final class Assert {
    /**
     * Only used to create a stacktrace and pass it to the debugger.
     */
    private static void printStack(String why) {
        RuntimeException e = new RuntimeException(why);
        Game.printStackTrace(e);
        Game.mJNI.LuaStacktrace();
        Game.breakpoint();
        // Parks the thread indefinitely; only if sleep throws, for example on interruption, does
        // the original exception propagate.
        try { while (true) Thread.sleep(1000); } catch (Exception ex) { throw e; }
    }

    public static void msg(boolean expression, String why) {
        if (!expression) printStack(why);
    }

    public static void msg(int expression, String why) {
        if (expression == 0) printStack(why);
    }

    public static void msg(String why) {
        printStack(why);
    }

    public static void msg(Object obj, String why) {
        if (obj == null) printStack(why);
    }
}
