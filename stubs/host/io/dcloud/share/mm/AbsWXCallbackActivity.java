package io.dcloud.share.mm;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat callback activity (DCloud's SDK is not served by any
 * registry here). The real one hands the WeChat SDK's intent to the host; this one only opens.
 */
public abstract class AbsWXCallbackActivity extends Activity {
}
