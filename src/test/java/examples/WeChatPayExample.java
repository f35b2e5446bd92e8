package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dratenor.sdk.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * WeChat handing a pay result to WXPayEntryActivity, played under Robolectric. -DerrCode gives
 * the pay response's code; it prints the error_code that the game's local receiver gets and
 * whether the activity finished.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatPayExample {
    public static final String APP_ID = "wx_example_app";

    /** Stores the app id as the game does and collects the error codes that the activity broadcasts. */
    public static List<String> startGame() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wechat_app_id", APP_ID).commit();
        List<String> errorCodes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errorCodes.add(intent.getStringExtra("error_code"));
            }
        }, new IntentFilter("com.dratenor.sdk.wechat_broadcast_message"));
        return errorCodes;
    }

    /** The intent that WeChat starts the activity with to hand it the response. */
    public static Intent fromWeChat(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + APP_ID;
        args.bundle = extras;
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void run() {
        List<String> errorCodes = startGame();
        PayResp resp = new PayResp();
        resp.errCode = Integer.parseInt(System.getProperty("errCode", "0"));

        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(resp)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("error_code received: " + errorCodes);
        System.out.println("activity finished: " + activity.isFinishing());
    }
}
