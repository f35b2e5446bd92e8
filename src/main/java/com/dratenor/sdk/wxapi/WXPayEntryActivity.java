/*
 * Receives WeChat Pay results. When WeChat opens this activity, it creates the WeChat API with an
 * app id read from the default shared preferences and passes it the launching intent, and the API
 * then calls back onReq or onResp. For a payment response, the error code is sent as a string in a
 * local broadcast and the activity closes. onNewIntent repeats the same handling when an existing
 * instance is reused.
 */
package com.dratenor.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * This is the preference key, not the id itself. The id must be stored under this key before
     * WeChat returns to this activity.
     */
    private static final String APP_ID = "wechat_app_id";

    private IWXAPI iwxApi;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(WXPayEntryActivity.class.getSimpleName(), "-----------------------------------------------onCreate TRIGGERED------------------------");
        super.onCreate(savedInstanceState);

        //get the WeChat app id from the default shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String appIdVal = sharedPref.getString(APP_ID, "");
        iwxApi = WXAPIFactory.createWXAPI(this, appIdVal);
        iwxApi.handleIntent(this.getIntent(), this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(WXPayEntryActivity.class.getSimpleName(), "-----------------------------------------------onNewIntent TRIGGERED------------------------");
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent delivered to the reused
        // activity.
        setIntent(intent);
        iwxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(WXPayEntryActivity.class.getSimpleName(), "-----------------------------------------------onReq TRIGGERED------------------------");
    }

    @Override
    public void onResp(BaseResp resp) {

        int type = resp.getType();

        // Only payment responses are forwarded. Any other response type leaves the activity open
        // and sends nothing.
        if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d(WXPayEntryActivity.class.getSimpleName(), "-----------------------------------------------onResp TRIGGERED------------------------");
            // errCode is sent as text, so 0 becomes "0", and receivers must read the error_code
            // extra as a String.
            String errCode = String.valueOf(resp.errCode);
            Intent broadcastIntent = new Intent("com.dratenor.sdk.wechat_broadcast_message").putExtra("error_code", errCode);

            // LocalBroadcastManager delivers only to receivers in this app's process that are
            // registered for this exact action.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            finish();
        }

    }
}
