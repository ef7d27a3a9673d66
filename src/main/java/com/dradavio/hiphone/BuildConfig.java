package com.dradavio.hiphone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
