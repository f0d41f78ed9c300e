/*
 * Turns billing observer callbacks into JSON strings for PlatformUtils.onPurchaseCompleteCallback.
 * Real transactions are forwarded as they are. Non-OK purchase responses become a synthetic
 * transaction marked CANCELLED for a user cancel and ERROR otherwise, and support checks are only
 * logged.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.util.Log;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public final class GriffinBillingObserver extends AbstractBillingObserver {
    private static final String LOGTAG = "GriffinBillingObserver";

	public GriffinBillingObserver(Activity activity) {
        super(activity);
    }

	@Override
	public void onBillingChecked(boolean supported) {
        Log.d(LOGTAG, "onBillingChecked: " + supported);
	}

	@Override
	public void onPurchaseStateChanged(Transaction ptx) {
        //Convert the transaction to JSON for the C++ side to parse
        Log.d(LOGTAG, "*** onPurchaseStateChanged: " + ptx.productId + "->" + ptx.purchaseState.name());
        Log.d(LOGTAG, "*** callback received on: " + Thread.currentThread().toString());
        Log.d(LOGTAG, "*** sending order data to griffin: " + ptx.toGriffinJson().toString());
        PlatformUtils.onPurchaseCompleteCallback(ptx.toGriffinJson().toString());
	}

	@Override
	public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
		Log.d(LOGTAG, "onRequestPurchaseResponse: " + itemId + "/" + response.name());
		Log.d(LOGTAG, "*** callback received on: " + Thread.currentThread().toString());
		//this is for cancelled purchases
		if (response != ResponseCode.RESULT_OK) {
            final net.robotmedia.billing.model.Transaction.PurchaseState ps = (response == ResponseCode.RESULT_USER_CANCELED) ? net.robotmedia.billing.model.Transaction.PurchaseState.CANCELLED : net.robotmedia.billing.model.Transaction.PurchaseState.ERROR;
            // An anonymous Transaction subclass whose initializer fills the inherited fields;
            // orderId and developerPayload are set to empty strings rather than left unset.
            Transaction cancel = new Transaction(){{
                purchaseState = ps;
                productId = itemId;
                orderId = "";
                developerPayload = "";
            }};
            Log.d(LOGTAG, "*** sending user cancel to griffin: " + cancel.toGriffinJson().toString());
            PlatformUtils.onPurchaseCompleteCallback(cancel.toGriffinJson().toString());
        }
	}
}
