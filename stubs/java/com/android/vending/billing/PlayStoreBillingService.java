// Stand-in for the Play store's billing service (the store app is not here): an in-memory store
// that answers IInAppBillingService v3 with the Play response codes. Its catalog and the owned
// purchases are empty until a test adds some; a test hands this binder to the host for the bind
// intent "com.android.vending.billing.InAppBillingService.BIND".
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final String TAG = "PlayStoreBilling";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final List<String[]> purchases = new ArrayList<String[]>(); // {data, signature}
    private boolean billingSupported = true;

    /** context: makes the purchase screen's PendingIntent. */
    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    /** Test hook: puts a product into the catalog. */
    public synchronized void addProduct(String sku, String price, String title) {
        JSONObject details = new JSONObject();
        try {
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", price);
            details.put("title", title);
            details.put("description", title);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        products.put(sku, details);
    }

    /** Test hook: adds an owned purchase (Play purchase JSON and its signature). */
    public synchronized void addPurchase(String purchaseDataJson, String signature) {
        try {
            new JSONObject(purchaseDataJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not purchase JSON: " + purchaseDataJson, e);
        }
        purchases.add(new String[] { purchaseDataJson, signature });
    }

    /** Test hook: false makes every call answer BILLING_UNAVAILABLE. */
    public synchronized void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    /**
     * Accepts only API version 3 and the type "inapp". The Play service also answers later API
     * versions and the "subs" type, which get BILLING_UNAVAILABLE here.
     */
    private int check(int apiVersion, String type) {
        return billingSupported && apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    private static String field(String purchaseData, String name) {
        try {
            return new JSONObject(purchaseData).optString(name, null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return check(apiVersion, type);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        int code = check(apiVersion, type);
        if (code != OK) {
            return response(code);
        }
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) {
            return response(DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : ids) {
            JSONObject product = products.get(id);
            if (product != null) {
                details.add(product.toString());
            }
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        int code = check(apiVersion, type);
        if (code != OK) {
            return response(code);
        }
        if (!products.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        // Ownership is shared by every caller because packageName is never checked. The Play
        // service keeps purchases per app and account.
        for (String[] p : purchases) {
            if (sku.equals(field(p[0], "productId"))) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        // Making the buy intent adds nothing to purchases, so an item becomes owned only through
        // addPurchase. The Play service records the purchase once the user completes it.
        Intent purchase = new Intent(PURCHASE_ACTION);
        purchase.setPackage("com.android.vending");
        purchase.putExtra("packageName", packageName);
        purchase.putExtra("sku", sku);
        purchase.putExtra("type", type);
        purchase.putExtra("developerPayload", developerPayload);
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), purchase,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Log.i(TAG, "buy intent for " + sku);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        int code = check(apiVersion, type);
        if (code != OK) {
            return response(code);
        }
        // Unlike the Play service, continuationToken is ignored. Every stored purchase comes back
        // in one page, with no INAPP_CONTINUATION_TOKEN.
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] p : purchases) {
            items.add(field(p[0], "productId"));
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int code = check(apiVersion, "inapp");
        if (code != OK) {
            return code;
        }
        for (Iterator<String[]> it = purchases.iterator(); it.hasNext();) {
            String token = field(it.next()[0], "purchaseToken");
            if (token != null && token.equals(purchaseToken)) {
                it.remove();
                Log.i(TAG, "consumed " + purchaseToken);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
