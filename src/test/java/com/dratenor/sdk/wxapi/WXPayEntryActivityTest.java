/*
 * Checks, under Robolectric, that WXPayEntryActivity passes a pay response's error code on to the
 * game and finishes, whether the response arrives in the launch intent or later as a new intent.
 */
package com.dratenor.sdk.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import examples.WeChatPayExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    private static PayResp payResp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void payResultOnCreateIsBroadcastAndFinishes() {
        // The list that collects the error codes the game is given.
        List<String> errorCodes = WeChatPayExample.startGame();

        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class,
                WeChatPayExample.fromWeChat(payResp(-2))).setup().get();
        // Idling the main looper runs any work the activity posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The code arrives as text: -2 becomes "-2".
        assertEquals(Collections.singletonList("-2"), errorCodes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherResponseLeavesItOpenUntilAPayResultArrivesAsNewIntent() {
        List<String> errorCodes = WeChatPayExample.startGame();
        SendAuth.Resp authResp = new SendAuth.Resp();
        authResp.errCode = 0;

        ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class,
                WeChatPayExample.fromWeChat(authResp)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A response that is not a pay result is not passed on, and the activity stays open.
        assertTrue(errorCodes.isEmpty());
        assertFalse(controller.get().isFinishing());

        // newIntent hands the pay response to the live activity, which then passes it on and
        // finishes.
        controller.newIntent(WeChatPayExample.fromWeChat(payResp(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("0"), errorCodes);
        assertTrue(controller.get().isFinishing());
    }
}
