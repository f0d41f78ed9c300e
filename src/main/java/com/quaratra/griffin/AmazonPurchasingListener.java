/*
 * Receives Amazon in-app purchasing callbacks and forwards their results to PlatformUtils as JSON
 * strings. A product data response becomes a JSON array of its product keys, passed to
 * onProductsLoadedCallback. A purchase response, and each receipt in a purchase updates response,
 * becomes a Transaction serialized with toGriffinJson and passed to onPurchaseCompleteCallback.
 * When an updates response reports more data, it requests the next batch, so this listener is
 * called again until hasMore is false. The constructor reads a stored "offset" preference only to
 * log it.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Map;

import net.robotmedia.billing.model.Transaction;

import org.json.JSONArray;

//Amazon PurchasingListener class
public class AmazonPurchasingListener implements PurchasingListener {
	
	private static String LOGTAG = "AmazonPurchasingListener"; 
	private Context ctx;
	private String logOffset;
	
	public AmazonPurchasingListener(Context context)
	{
		ctx = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// With a null default, a missing "offset" preference leaves logOffset null and nothing is
		// logged.
		logOffset = prefs.getString("offset", null);
		if(logOffset != null)
			Log.i(LOGTAG,"cursor offset: "+logOffset);
	}

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.i(LOGTAG, "onGetUserIdResponse:" + response);
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
           
            Log.i(LOGTAG,"onProductDataResponse: " + response.toString());

            // Only the map keys go into the array, so product details such as price or title are
            // not passed on; an empty map yields "[]".
            final JSONArray itemarray = new JSONArray();
            final Map<String, Product> products = response.getProductData();
            for (final String key : products.keySet()) {
                itemarray.put(key);
            }
            PlatformUtils.onProductsLoadedCallback( itemarray.toString() );
        
    }
    
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
            // A fresh Transaction per response; any field not set below keeps its default.
            Transaction gTx = new Transaction();
            

            Log.i(LOGTAG,"onPurchaseResponse:" + response.toString());
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            if( status == PurchaseResponse.RequestStatus.SUCCESSFUL )
            {
                // A successful response is assumed to carry a receipt; its id becomes the order id
                // and its SKU the product id.
                final Receipt receipt = response.getReceipt();
                
                gTx.orderId = receipt.getReceiptId();
                gTx.purchaseState = Transaction.PurchaseState.PURCHASED;
                gTx.productId = receipt.getSku();
            }
            else if( status != PurchaseResponse.RequestStatus.SUCCESSFUL )
            {
                // Every non-successful status is reported as CANCELLED, and the receipt may be
                // absent, so the product id is set only when a receipt exists and the order id is
                // never set here.
                final Receipt receipt = response.getReceipt();
                gTx.purchaseState = Transaction.PurchaseState.CANCELLED;
                if( receipt != null  )
                    gTx.productId = receipt.getSku();
            }
            PlatformUtils.onPurchaseCompleteCallback( gTx.toGriffinJson().toString() );
    }
    
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            Log.i(LOGTAG,"onPurchaseUpdatesResponse:" +response.toString() );
            final List<Receipt> receipts = response.getReceipts();
            // Each receipt is reported separately and always marked PURCHASED, one callback per
            // receipt.
            for(final Receipt receipt : receipts)
            {
            	Transaction trans = new Transaction();
                trans.orderId = receipt.getReceiptId();
                trans.purchaseState = Transaction.PurchaseState.PURCHASED;
                trans.productId = receipt.getSku();
                
                PlatformUtils.onPurchaseCompleteCallback( trans.toGriffinJson().toString() );
            }

            // Passing false asks for updates continuing from the current position rather than from
            // the start, so results arrive in further calls to this method.
            if (response.hasMore())
                PurchasingService.getPurchaseUpdates(false);
    }
}
