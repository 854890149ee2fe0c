package com.jalvivio.client.android.app.share2ovens;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
