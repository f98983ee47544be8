package com.peldara.localnotifications;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
