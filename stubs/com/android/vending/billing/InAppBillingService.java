package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, which is not on this machine. Over the Binder
 * protocol that the Play Billing library speaks, it answers that billing is supported, and gives
 * the details of the requested SKUs that its catalog holds, leaving unknown ids out. It answers
 * nothing else, so no purchase is ever found: everything stays unpaid.
 */
public class InAppBillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_SKU_DETAILS = 2;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    private static final int RESULT_OK = 0;

    private final Map<String, String> prices;

    /** The catalog: each SKU id with the price shown for it. */
    public InAppBillingService(Map<String, String> prices) {
        this.prices = prices;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == IS_BILLING_SUPPORTED) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeInt(RESULT_OK);
            return true;
        }
        if (code == GET_SKU_DETAILS || code == GET_SKU_DETAILS_EXTRA_PARAMS) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            data.readString();
            String type = data.readString();
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();

            ArrayList<String> details = new ArrayList<>();
            for (String sku : request.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    Map<String, String> detail = new HashMap<>();
                    detail.put("productId", sku);
                    detail.put("type", type);
                    detail.put("price", prices.get(sku));
                    detail.put("title", sku);
                    details.add(new JSONObject(detail).toString());
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            reply.writeNoException();
            reply.writeInt(1);
            result.writeToParcel(reply, 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
