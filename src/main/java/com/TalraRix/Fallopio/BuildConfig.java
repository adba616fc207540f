package com.TalraRix.Fallopio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
