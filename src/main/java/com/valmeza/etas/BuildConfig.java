package com.valmeza.etas;

public final class BuildConfig {
    /** Debug builds log to logcat and to ifaa.log; this is a release build. */
    public static final boolean DEBUG = false;
}
