package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class (DCloud's SDK is not served by any registry
 * here). The host creates the module class its registration names and sets the page's instance.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
