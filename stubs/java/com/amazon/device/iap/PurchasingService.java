// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (the SDK is not served here):
// an in-memory Appstore that answers unpaid. A purchase fails; product data holds the requested
// SKUs the catalog knows (empty at first); purchase updates page through the stored receipts (none
// at first). Responses go to the registered listener on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static final int PAGE_SIZE = 10;

    private static PurchasingListener listener;
    private static final Map<String, Product> catalog = new LinkedHashMap<String, Product>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<String, FulfillmentResult>();
    private static int updatesCursor = 0;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId id = new RequestId();
        Log.i(TAG, "purchase " + sku + " -> FAILED (nothing is paid)");
        final PurchaseResponse response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED,
                new Receipt(null, sku));
        deliver(new Delivery() {
            public void to(PurchasingListener l) {
                l.onPurchaseResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> found = new LinkedHashMap<String, Product>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                found.put(sku, catalog.get(sku));
            }
        }
        final ProductDataResponse response = new ProductDataResponse(id, found);
        deliver(new Delivery() {
            public void to(PurchasingListener l) {
                l.onProductDataResponse(response);
            }
        });
        return id;
    }

    /** The next page of stored receipts; reset starts again from the first. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        if (reset || updatesCursor > receipts.size()) {
            updatesCursor = 0;
        }
        int end = Math.min(updatesCursor + PAGE_SIZE, receipts.size());
        List<Receipt> page = new ArrayList<Receipt>(receipts.subList(updatesCursor, end));
        updatesCursor = end;
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, page, end < receipts.size());
        deliver(new Delivery() {
            public void to(PurchasingListener l) {
                l.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
        fulfillments.put(receiptId, result);
    }

    /** Test hook: the fulfillments notified so far, by receipt id. */
    public static synchronized Map<String, FulfillmentResult> getFulfillments() {
        return new LinkedHashMap<String, FulfillmentResult>(fulfillments);
    }

    /** Test hook: puts a product into the catalog. */
    public static synchronized void addProduct(String sku, String price, String title) {
        catalog.put(sku, new Product(sku, price, title));
    }

    /** Test hook: stores a receipt for purchase updates. */
    public static synchronized void addReceipt(String receiptId, String sku) {
        receipts.add(new Receipt(receiptId, sku));
    }

    private interface Delivery {
        void to(PurchasingListener l);
    }

    private static void deliver(final Delivery delivery) {
        final PurchasingListener l = listener;
        if (l == null) {
            Log.w(TAG, "no PurchasingListener registered; response dropped");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delivery.to(l);
            }
        });
    }
}
