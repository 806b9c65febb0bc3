package com.pritelio.placechat.release;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
