/*
 * Drives in-app purchases through the version 3 billing service (IInAppBillingService) for one
 * activity. It binds when constructed, binds again on resume when the connection is gone, and
 * keeps the binding only if the service reports billing as supported. While bound, callers can
 * list owned purchases, query item details and prices, start a purchase flow and consume a
 * purchase by token. Purchase results come back through onActivityResult and are checked with
 * BillingController.validatePurchase. They then go to the registered IBillingObserver set as
 * purchase state changes or purchase responses. mService is the shared gate: every service call
 * first checks it and the weakly held activity.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.IBillingObserver;
import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.security.ISignatureValidator;
import net.robotmedia.billing.utils.Security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingController {

    public static final String LOG_TAG = "BPC_BILLINGCONTROLLER";

    /**
     * Held weakly so this controller does not keep a destroyed activity alive; getContext() can
     * therefore return null at any time, which is why each service call tests it before use.
     */
    private WeakReference<Activity> mContext;

    /**
     * Static, so one configuration is shared by every instance; it is read only by getSalt, and a
     * null value means no salt is available.
     */
    private static BillingController.IConfiguration configuration = null;
    private BillingStatus status = BillingStatus.UNKNOWN;

    /**
     * As a HashSet, adding the same observer twice still gives one notification per event, and the
     * order in which observers are notified is unspecified.
     */
    private Set<IBillingObserver> observers = new HashSet<IBillingObserver>();
    private Set<String> automaticConfirmations = new HashSet<String>();
    private ISignatureValidator validator = null;
    /**
     * Non-null only between a successful onServiceConnected with billing supported and the next
     * disconnect; isInitialized() is exactly this test, and resume() rebinds whenever it is null.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding and clearing mService here lets the next resume() bind afresh; an unbind
            // failure, including one from a collected activity, is only logged, so mService is
            // still cleared.
            try {
                getContext().unbindService(this);
            } catch (Exception e) {
                PlatformUtils.logException(e);
            }
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

            // Support is checked at once; any result other than SUPPORTED, including UNKNOWN from
            // a remote failure, drops the binding and calls PlatformUtils.onIAB3Unavailable, so
            // every later call sees an uninitialized service.
            BillingStatus status = checkBillingSupported();
            if (status == BillingStatus.SUPPORTED) {
                Log.w(LOG_TAG, "Using IAB 3");
            } else {
                Log.w(LOG_TAG, "IAB 3 unavailable");
                NativeCrashReporter.log("IAB3 unavailable", false);
                getContext().unbindService(this);
                mService = null;
                PlatformUtils.onIAB3Unavailable();
            }
        }
    };

    /**
     * Tags the purchase flow started in requestPurchase; onActivityResult handles only results
     * carrying this code, so the host activity must pass its results through for purchases to
     * complete.
     */
    public static final int PURCHASE_REQUEST_CODE = 1001;

    static public void setConfiguration(BillingController.IConfiguration config) {
        configuration = config;
    }

    /**
     * Binding is asynchronous: mService stays null until onServiceConnected runs, so calls made
     * straight after construction see an uninitialized service.
     */
    public GoogleBillingController(Activity context) {
        mContext = new WeakReference<Activity>(context);
        bindBillingService();
    }

    /**
     * mService is also null after billing was found unsupported, so each resume in that state
     * binds and runs the support check again.
     */
    public void resume() {
        //handle billing service suspension (if OS destroyed our activity while "in background"
        if (mService == null) {
            bindBillingService();
        }
    }

    private Activity getContext() {
        return mContext.get();
    }

    private void bindBillingService() {
        try {
            // setPackage makes the bind intent explicit, which bindService requires on newer
            // Android versions, and limits it to the com.android.vending service; BIND_AUTO_CREATE
            // starts the service if it is not running.
            Intent billingBindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            billingBindIntent.setPackage("com.android.vending");
            getContext().bindService(billingBindIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // A null activity or a refused bind ends up here and is only logged; mService then
            // stays null until a later resume() tries again.
            PlatformUtils.logException(e, "Could not bind Google IAB3 Service");
        }
    }

    private boolean isInitialized() {
        return mService != null;
    }

    private byte[] getSalt() {
        byte[] salt = null;
        if (configuration != null) {
            salt = configuration.getObfuscationSalt();
        }

        if (salt == null) {
            Log.w(LOG_TAG, "Can't (un)obfuscate purchases without salt");
            NativeCrashReporter.log("Missing salt for Google IAB3", false);
        }
        return salt;
    }

    /**
     * Rewrites orderId, productId and developerPayload of the given transaction in place; it
     * leaves the transaction untouched when there is no salt or the activity is gone.
     */
    private void obfuscate(Transaction purchase) {
        byte[] salt = getSalt();

        if (salt != null) {

            if (getContext() == null) {
                Log.w(LOG_TAG, "context is null");
                NativeCrashReporter.log("Context for obfuscating purchase is null", false);
            } else {
                purchase.orderId = Security.obfuscate(getContext(), salt, purchase.orderId);
                purchase.productId = Security.obfuscate(getContext(), salt, purchase.productId);
                purchase.developerPayload = Security.obfuscate(getContext(), salt, purchase.developerPayload);
            }
        }
    }

    public boolean unregisterObserver(IBillingObserver observer) {
        return observers.remove(observer);
    }

    public void registerObserver(IBillingObserver observer) {
        observers.add(observer);
    }

    /**
     * Iterates the live observer set, so an observer must not register or unregister from inside
     * its callback, or the HashSet iterator throws ConcurrentModificationException.
     */
    private void notifyObserversPurchaseStateChanged(Transaction p) {
        for (IBillingObserver o : observers) {
            o.onPurchaseStateChanged(p);
        }
    }

    private void notifyObserversPurchaseCancel(String sku, BillingRequest.ResponseCode responseCode) {
        for (IBillingObserver o : observers) {
            o.onRequestPurchaseResponse(sku, responseCode);
        }
    }

    /**
     * Asks about API version 3 for "inapp" items under this package. The result is SUPPORTED for
     * an OK response and UNSUPPORTED for any other code. It is UNKNOWN when not bound, when the
     * activity is gone or when the remote call throws.
     */
    public BillingStatus checkBillingSupported() {
        try {
            if (!isInitialized() || getContext() == null) return BillingStatus.UNKNOWN;
            int response = mService.isBillingSupported(3, getContext().getPackageName(), "inapp");
            if (ResponseCode.isResponseOk(response)) {
                return BillingStatus.SUPPORTED;
            } else {
                return BillingStatus.UNSUPPORTED;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error fetching support status: ", e);
            PlatformUtils.logException(e, "Error fetching BillingStatus");
            return BillingStatus.UNKNOWN;
        }
    }

    public boolean isBillingSupported() {
        return (checkBillingSupported() == BillingStatus.SUPPORTED);
    }

    /**
     * Reports every owned in-app purchase whose signature validates to the observers as a purchase
     * state change; nothing is consumed here, that is left to consumePurchase.
     */
    public void consumeAllPurchased() {
        if (!isInitialized() || getContext() == null) {
            Log.w(LOG_TAG, "BIlling Controller hasn't been initialized! " + mService + " , " + getContext());
            NativeCrashReporter.log("Attempting to consume Google purchases before initializing our billing service!", false);
            return;
        }

        try {
            // A null continuation token requests the first page of owned items; a non-zero
            // RESPONSE_CODE leaves the method without notifying anyone.
            Bundle b = mService.getPurchases(3, getContext().getPackageName(), "inapp", null);
            int response = b.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> skuList = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> purchaseSignatureList = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // i walks the data and signature lists in parallel and advances on both the skip
                // path and the success path, so pairs stay aligned. For example, if the second
                // purchase fails validation, i goes from 1 to 2 and the third purchase is still
                // checked against the third signature.
                int i = 0;
                for (String sku : purchaseDataList) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = purchaseSignatureList.get(i);

                    JSONObject jo = new JSONObject(purchaseData);
                    Transaction t = Transaction.parse(jo);
                    t.updateDeveloperPayload(purchaseData, signature);

                    // Verify purchase signature.
                    if (BillingController.validatePurchase(purchaseData, signature) == false) {
                        NativeCrashReporter.log("Google purchase signature doesn't match", false);
                        Log.e(LOG_TAG, "Signature doesn't match");
                        ++i;
                        continue;
                    }

                    notifyObserversPurchaseStateChanged(t);
                    ++i;
                }
            }
        } catch (Exception e) {
            // A malformed entry or a missing list ends the whole pass here; purchases already
            // reported earlier in the loop stay reported.
            Log.e(LOG_TAG, "Error fetching purchases: ", e);
            PlatformUtils.logException(e, "Error fetching Google purchases");
            e.printStackTrace();
        }

    }

    /**
     * Delivers details for several SKUs only through PlatformUtils.onGotProductDetailsCallback as
     * {"products":[...]}; the return value is null on every path. A non-OK response still sends
     * the callback with an empty array, while an unbound service or a thrown exception sends none.
     */
    public JSONObject queryItemInfos(ArrayList skuList) {
        JSONArray details = new JSONArray();
        if (!isInitialized() || getContext() == null) {
            return null;
        }

        Bundle querySkus = new Bundle();
        ArrayList b = new ArrayList();
        for (int i = 0; i < skuList.size(); i++) {
            b.add(skuList.get(i));
        }

        querySkus.putStringArrayList("ITEM_ID_LIST", b);
        Log.w(LOG_TAG, "querySkus: " + querySkus);
        try {
            Bundle skuDetails = mService.getSkuDetails(3, getContext().getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (ResponseCode.isResponseOk(response)) {
                //TODO: make sure there is only one entry per pid ?
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String resString : responseList) {
                    JSONObject jo = new JSONObject(resString);
                    details.put(jo);
                }
            } else {
                Log.e(LOG_TAG, "Failed to get product details. Error code: " + response);
            }

            Log.w(LOG_TAG, "Sending back product details to griffin: " + details.toString());
            JSONObject ret = new JSONObject();
            ret.put("products", details);
            PlatformUtils.onGotProductDetailsCallback(ret.toString());
        } catch (Exception e) {
            PlatformUtils.logException(e, "Error getting Google product details");
        }

        return null;
    }

    //TODO: batch query skus to avoid server calls
    public JSONObject queryItemInfo(String sku) {
        if (!isInitialized() || getContext() == null) {
            return null;
        }

        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = mService.getSkuDetails(3, getContext().getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                //TODO: make sure there is only one entry per pid
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                JSONObject object = new JSONObject(responseList.get(0));

                Log.w(LOG_TAG, "Got item info: " + object.toString());
                return object;
            } else {
                NativeCrashReporter.log("Failed to get item info for Google sku " + sku, false);
            }
        } catch (Exception e) {
            String errorMessage = "Failed to get item info for Google sku " + sku;
            PlatformUtils.logException(e, errorMessage);
        }
        return null;
    }

    /**
     * Returns the "price" field of the item details, or an empty string when the lookup fails or
     * the field is missing, since getString throws JSONException for an absent key.
     */
    public String queryLocalizedItemPrice(String sku) {
        JSONObject jo = queryItemInfo(sku);
        String localizedPrice = "";
        try {
            if (jo != null) {
                localizedPrice = jo.getString("price");
            } else {
                NativeCrashReporter.log("Failed to get price for Google sku " + sku, false);
            }

        } catch (Exception e) {
            String errorMessage = "Failed to get price for Google sku " + sku;
            PlatformUtils.logException(e, errorMessage);
        }

        return localizedPrice;
    }

    /**
     * Returns true once the purchase screen has been launched; the outcome arrives later in
     * onActivityResult. An uninitialized service returns false without any observer call. Any
     * thrown failure, such as a bundle without BUY_INTENT leaving pendingIntent null, tells
     * observers item "1010" with RESULT_DEVELOPER_ERROR.
     */
    public boolean requestPurchase(String sku) {
        if (!isInitialized() || getContext() == null) {
            Log.w(LOG_TAG, "purchase request made with uninitialized service");
            NativeCrashReporter.log("Attempted to make Google purchase with uninitialized service", false);
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, getContext().getPackageName(),
                        sku, "inapp", "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                Log.w(LOG_TAG, "pending intent: " + pendingIntent);

                // The three zeros are the flags mask, the flag values and the extra flags.
                getContext().startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                return true;
            } catch (Exception e) {
                String errorMessage = "Error while making Google purchase of sku " + sku;
                PlatformUtils.logException(e, errorMessage);
                Log.e(LOG_TAG, "Error while making a purchase: ", e);
                e.printStackTrace();

                notifyObserversPurchaseCancel("1010", ResponseCode.RESULT_DEVELOPER_ERROR);
            }
        }
        return false;
    }

    /**
     * Handles only PURCHASE_REQUEST_CODE and returns true only for a completed purchase whose
     * signature validates; a missing RESPONSE_CODE extra reads as 0.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PURCHASE_REQUEST_CODE) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            Log.w(LOG_TAG, "BillingController responseCode: " + responseCode + " resultCode" + resultCode);

            if (resultCode == Activity.RESULT_OK && ResponseCode.isResponseOk(responseCode)) {
                try {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    JSONObject jo = new JSONObject(purchaseData);
                    Transaction p = Transaction.parse(jo);

                    p.updateDeveloperPayload(purchaseData, dataSignature);

                    // Verify purchase signature.
                    if (BillingController.validatePurchase(purchaseData, dataSignature) == false) {
                        NativeCrashReporter.log("Google purchase signature doesn't match", false);
                        Log.e(LOG_TAG, "Signature doesn't match");
                        // A signature mismatch reaches observers as a user cancel for the parsed
                        // product id, so GriffinBillingObserver sends a CANCELLED transaction.
                        notifyObserversPurchaseCancel(p.productId, ResponseCode.RESULT_USER_CANCELED);
                        return false;
                    }

                    Log.w(LOG_TAG, "processing sucessful purchase " + p.toString());
                    notifyObserversPurchaseStateChanged(p);
                    return true;
                } catch (JSONException e) {
                    PlatformUtils.logException(e, "Failed to parse Google purchase data");
                    Log.w(LOG_TAG, "Failed to parse purchase data");
                    e.printStackTrace();
                    return false;
                }
            } else {
                // Every other outcome, cancel or error, reaches observers as RESULT_USER_CANCELED
                // with item id "1010"; only codes other than a user cancel are logged to
                // NativeCrashReporter.
                ResponseCode code = BillingRequest.ResponseCode.valueOf(responseCode);
                if (code != ResponseCode.RESULT_USER_CANCELED) {
                    String logMessage = "Google purchase failed with response code " + code.toString();
                    NativeCrashReporter.log(logMessage, false);
                }

                notifyObserversPurchaseCancel("1010", ResponseCode.RESULT_USER_CANCELED);
            }
        }
        return false;
    }

    /**
     * The receipt is a JSON object whose "signedData" field holds the purchase JSON as a string,
     * e.g. {"signedData":"{...purchase fields...}"}, and the purchaseToken parsed from that inner
     * object is consumed. The result is true only for response 0. An unbound service, bad JSON, a
     * non-zero code or a remote failure all give false.
     */
    public boolean consumePurchase(String receipt) {
        try {
            if (isInitialized() && getContext() != null) {
                JSONObject jo = new JSONObject(receipt);
                JSONObject tJO = new JSONObject(jo.getString("signedData"));
                Transaction t = Transaction.parse(tJO);
                int response = mService.consumePurchase(3, getContext().getPackageName(), t.purchaseToken);
                if (response == 0) {
                    return true;
                } else {
                    ResponseCode responseCode = BillingRequest.ResponseCode.valueOf(response);
                    NativeCrashReporter.log("Error consuming Google purchase: " + responseCode.toString(), false);
                }
            }

        } catch (Exception e) {
            PlatformUtils.logException(e, "Error consuming Google product");
        }

        return false;
    }

    /**
     * Unbinds only while mService is set, since the connection callbacks already unbind whenever
     * they clear it; neither mService nor the observers are cleared here.
     */
    public void release() {
        if (isInitialized() && getContext() != null) {
            try {
                getContext().unbindService(mServiceConn);
            } catch (Exception e) {
                //catch if the service wasn't bound
            }
        }
    }

    public enum BillingStatus {
        UNKNOWN,
        SUPPORTED,
        UNSUPPORTED
    }
}
