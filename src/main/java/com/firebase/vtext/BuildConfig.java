package com.firebase.vtext;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
