/*
 * Builds WXEntryActivity through Robolectric's full setup (create, start, resume) and checks that
 * it is still open afterwards rather than finishing itself at once.
 */
package com.elberix.wecard.wxapi;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void opensAsWeChatCallback() {
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }
}
