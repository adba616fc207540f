package com.muzhiwan.embed.sdk;

import android.app.Activity;

/**
 * Stand-in for an app market's ad and popup SDK, which no registry serves. It lets the game run
 * and shows no ads: every call does nothing.
 */
public final class PopUtils {
    public static void xiaozemaliya(Activity activity) {
    }

    public static void hideWindow(Activity activity) {
    }

    public static void showWindow(Activity activity) {
    }

    public static void capture(Object gl) {
    }
}
