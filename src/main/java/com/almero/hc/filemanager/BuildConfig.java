package com.almero.hc.filemanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
