/*
 * Bridges Google Play Billing to Unity. IabSetup builds a BillingClient bound to the current Unity
 * activity and opens its connection. QuerySkuCurrency then turns a comma-separated product list
 * into an asynchronous details request and sends each product's raw JSON back to a named Unity
 * object and method through UnitySendMessage. The billingClient field is the only shared state, so
 * IabSetup has to run before a query can reach the billing service.
 */
package com.belmemex.onlineplugin;

import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayPlugin implements PurchasesUpdatedListener {
    private static final String tag = "QuerySkuCurrency";

    /**
     * Stays null until IabSetup runs. QuerySkuCurrency checks it to decide whether a query can be
     * made at all.
     */
    private BillingClient billingClient;

    public void IabSetup() {
        // The billing library's build requires enablePendingPurchases. setListener routes purchase
        // updates to this object's onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(this).enablePendingPurchases().build();

        // Both callbacks only log, so Unity is never told whether setup succeeded or the service
        // dropped.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(tag, "Billing service connected.");
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(tag, "Billing service disconnected");
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

    }

    public void QuerySkuCurrency(String skudetails, final String ObjName, final String callback) {

        // Without IabSetup there is no client, so the Unity callback still fires, with an empty
        // string.
        if(billingClient == null)
        {
            Log.d(tag, "mService is null");
            UnityPlayer.UnitySendMessage(ObjName, callback, "");
            return;
        }

        // Spaces are stripped before splitting, so "gem_1, gem_2" becomes the two ids gem_1 and
        // gem_2. An empty input yields one empty id.
        skudetails = skudetails.replace(" ", "");
        List<String> detailArray = Arrays.asList(skudetails.split(","));
        final ArrayList<String> skuList = new ArrayList<String>();
        for (String det : detailArray){
            Log.d(tag, "QuerySkuCurrency Add:" + det);
            skuList.add(det);
        }

        try{
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Only in-app products are requested; subscriptions use a different SkuType and are
            // not queried here.
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            int response = billingResult.getResponseCode();
                            JSONObject objMap = new JSONObject();

                            // On a non-OK code only the debug message is logged, and this listener
                            // sends nothing to Unity.
                            if( response != BillingClient.BillingResponseCode.OK) {
                                Log.d(tag,"QuerySkuCurrency RESPONSE_CODE : " + billingResult.getDebugMessage()  );
                            }
                            else
                            {
                                Log.d(tag, "QuerySkuCurrency RESPONSE_CODE -> " + skuDetailsList.size());
                                // Each product is keyed by its position in skuDetailsList as
                                // returned, giving for two products {"0":{...},"1":{...}}.
                                int index = 0;
                                for ( SkuDetails localDetails : skuDetailsList) {
                                    JSONObject result = null;
                                    try {
                                        result = new JSONObject(localDetails.getOriginalJson());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // If the raw JSON failed to parse, result is null, and
                                        // org.json's put removes the key instead of storing it.
                                        // Index still advances, so that number is missing from the
                                        // output.
                                        objMap.put(Integer.toString(index),result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    index++;
                                    Log.d(tag, "tmpres="+result);
                                }

                                String resultJson = objMap.toString();
                                Log.d(tag, "Result="+resultJson);
                                UnityPlayer.UnitySendMessage(ObjName, callback, resultJson);
                            }
                        }
                    });

        }
        catch (Exception e){
        }


    }

}
