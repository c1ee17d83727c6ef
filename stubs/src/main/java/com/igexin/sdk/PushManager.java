package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the push service SDK, which no registry serves. It keeps the calls the app makes
 * (getInstance, initialize) and connects to nothing: no pushes arrive.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }
}
