package com.lanvedex.androidapp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
