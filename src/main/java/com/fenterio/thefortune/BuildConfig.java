package com.fenterio.thefortune;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
