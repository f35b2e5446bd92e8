/*
 * Checks, under Robolectric, how GooglePayPlugin answers Unity's SKU price query, reading each
 * reply from UnityPlayer.messages as object name, method name and payload.
 */
package com.belmemex.onlineplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import examples.BillingExample;
import examples.ShareExample;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {

    @Before
    public void setUp() {
        Map<String, String> prices = new HashMap<>();
        prices.put("gem_1", "$0.99");
        prices.put("gem_2", "$1.99");
        // Two known SKUs with their prices; any other id is unknown to billing.
        BillingExample.installPlayBilling(prices);
        ShareExample.startGame();
    }

    @Test
    public void queryBeforeSetupRepliesWithAnEmptyString() {
        new GooglePayPlugin().QuerySkuCurrency("gem_1", "Shop", "OnPrices");

        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[]{"Shop", "OnPrices", ""}, UnityPlayer.messages.get(0));
    }

    @Test
    public void queryRepliesWithTheKnownSkusKeyedByPosition() throws Exception {
        GooglePayPlugin plugin = BillingExample.setUpBilling();
        // The ids are comma-separated with spaces, and the unknown one is left out of the reply.
        plugin.QuerySkuCurrency("gem_2, unknown_sku, gem_1", "Shop", "OnPrices");
        // The reply comes through the main looper, so the test runs it until a message appears.
        BillingExample.runMainLooperUntil(() -> !UnityPlayer.messages.isEmpty());

        String[] message = UnityPlayer.messages.get(0);
        assertEquals("Shop", message[0]);
        assertEquals("OnPrices", message[1]);
        JSONObject reply = new JSONObject(message[2]);
        // Two entries, keyed by position among the known SKUs in the order asked: gem_2 at "0",
        // gem_1 at "1".
        assertEquals(2, reply.length());
        assertEquals("gem_2", reply.getJSONObject("0").getString("productId"));
        assertEquals("$1.99", reply.getJSONObject("0").getString("price"));
        assertEquals("gem_1", reply.getJSONObject("1").getString("productId"));
        assertEquals("$0.99", reply.getJSONObject("1").getString("price"));
    }
}
