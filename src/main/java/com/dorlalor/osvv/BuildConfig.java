package com.dorlalor.osvv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
