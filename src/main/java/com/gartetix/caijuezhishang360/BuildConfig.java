package com.gartetix.caijuezhishang360;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
