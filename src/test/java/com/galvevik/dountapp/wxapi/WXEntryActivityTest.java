/*
 * Robolectric test of WXEntryActivity on the sign-in path, where the "WeChat_OpenId" preferences
 * carry the WeChat answer.
 */
package com.galvevik.dountapp.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void signInRequestClearsTheOldAnswerAndACancelIsWrittenForSignIn() {
        // The stale answer is seeded first so the test can see the activity clear it when it is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("WeChat_OpenId", Context.MODE_MULTI_PROCESS)
                .edit().putString("wechat_openid", "DENY").commit();
        Intent request = new Intent().putExtra("fromActivity", "SignInActivity");
        // Only create() runs, yet the result is already set and the activity is finishing.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, request).create().get();
        SharedPreferences answer = activity.getSharedPreferences("WeChat_OpenId", Context.MODE_MULTI_PROCESS);
        assertEquals("", answer.getString("wechat_openid", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        SendAuth.Resp cancel = new SendAuth.Resp();
        // In the WeChat SDK, -2 is the user-cancel error code, which the activity writes as
        // "CANCEL".
        cancel.errCode = -2;
        activity.onResp(cancel);
        assertEquals("CANCEL", answer.getString("wechat_openid", ""));
    }
}
