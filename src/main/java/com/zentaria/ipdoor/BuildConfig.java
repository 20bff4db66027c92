package com.zentaria.ipdoor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
