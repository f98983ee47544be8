package net.belnetec.androidsdk;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
