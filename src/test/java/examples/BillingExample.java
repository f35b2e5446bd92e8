package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.belmemex.onlineplugin.GooglePayPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Unity asking GooglePayPlugin for prices, played under Robolectric with the billing service
 * stand-in installed as Play. -Dcatalog="gem_1=$0.99,gem_2=$1.99" stocks the catalog, and
 * -Dskus, -Dobject and -Dmethod are QuerySkuCurrency's arguments; UnityPlayer prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** Installs the billing service stand-in the way a device has Play's. */
    public static void installPlayBilling(Map<String, String> prices) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(BIND_ACTION));
        Intent bind = new Intent(BIND_ACTION).setPackage(service.getPackageName()).setComponent(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new InAppBillingService(prices));
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the main looper never got there");
        }
    }

    /** Calls IabSetup and waits until billing is connected. */
    public static GooglePayPlugin setUpBilling() throws InterruptedException {
        GooglePayPlugin plugin = new GooglePayPlugin();
        plugin.IabSetup();
        runMainLooperUntil(() -> ShadowLog.getLogsForTag("QuerySkuCurrency").stream()
                .anyMatch(log -> log.msg.equals("Billing service connected.")));
        return plugin;
    }

    @Test
    public void run() throws Exception {
        Map<String, String> prices = new LinkedHashMap<>();
        for (String entry : System.getProperty("catalog", "").split(",")) {
            String[] skuAndPrice = entry.split("=", 2);
            prices.put(skuAndPrice[0].trim(), skuAndPrice[1].trim());
        }
        installPlayBilling(prices);
        ShareExample.startGame();

        GooglePayPlugin plugin = setUpBilling();
        plugin.QuerySkuCurrency(System.getProperty("skus"), System.getProperty("object"), System.getProperty("method"));
        runMainLooperUntil(() -> !UnityPlayer.messages.isEmpty());
    }
}
