package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's page instance (DCloud's SDK is not served by any registry
 * here): it holds the page's Context.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
