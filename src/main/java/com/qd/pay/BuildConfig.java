package com.qd.pay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
