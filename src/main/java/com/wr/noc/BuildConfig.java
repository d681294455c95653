package com.wr.noc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
