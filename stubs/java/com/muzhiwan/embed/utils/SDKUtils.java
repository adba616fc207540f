package com.muzhiwan.embed.utils;

import android.content.Context;

/**
 * Stand-in for the ad SDK's utilities, which no registry serves. The SDK's own crash handler is
 * not installed; the game installs its LoggingExceptionHandler itself.
 */
public final class SDKUtils {
    public static void setUnCaughtHandler(Context context) {
    }
}
