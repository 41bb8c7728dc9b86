package com.a9.flow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
