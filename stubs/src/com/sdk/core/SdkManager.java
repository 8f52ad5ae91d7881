package com.sdk.core;

import android.content.Context;

/**
 * Stand-in for the maker's SDK manager (no registry serves it). It only keeps the application context
 * that ModelApplication hands it, so start-up runs as it does with the real SDK.
 */
public class SdkManager {

    private static final SdkManager INSTANCE = new SdkManager();
    private Context context;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
