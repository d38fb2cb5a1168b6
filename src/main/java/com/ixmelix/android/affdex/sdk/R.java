package com.ixmelix.android.affdex.sdk;

public final class R {
    public static final class string {
        public static final int classifiers_version = 2131297363;
    }
}
