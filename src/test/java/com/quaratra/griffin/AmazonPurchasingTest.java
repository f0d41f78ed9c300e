/*
 * Exercises the Amazon Appstore purchase path of PlatformUtils under Robolectric. Products and
 * receipts are registered on PurchasingService, a PlatformUtils call is made, and after
 * GameStart.idleFor the test reads what reached the engine through GoogleBillingTest's
 * lastPurchase and engineArgs. The first test covers a purchase request, product loading and
 * fulfilment, and the second checks that a batch of stored receipts is reported in full.
 */
package com.quaratra.griffin;

import static com.quaratra.griffin.GoogleBillingTest.engineArgs;
import static com.quaratra.griffin.GoogleBillingTest.lastPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.quaratra.futurama.GameStart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchasingTest {

    @Test
    public void amazonPurchaseProductsAndFulfilmentReachTheStore() throws Exception {
        GameStart.startGame();
        PurchasingService.addProduct("amz.gold", "$2.99", "Gold");

        PlatformUtils.requestAmazonPurchase("amz.gold");
        GameStart.idleFor(10);
        assertEquals("amz.gold", lastPurchase().getString("productId"));
        // The engine receives the requested product id, and the purchase state it is given here is
        // CANCELLED.
        assertEquals("CANCELLED", lastPurchase().getString("purchaseState"));

        // Only ids the store knows come back: amz.unknown was never added, so the loaded list
        // holds just amz.gold.
        PlatformUtils.loadAmazonProducts("[\"amz.gold\",\"amz.unknown\"]");
        GameStart.idleFor(10);
        assertEquals("[\"amz.gold\"]", engineArgs("onProductsLoaded").get(0));

        // Consuming takes a receipt id, and the store records FULFILLED against that same receipt.
        PlatformUtils.consumeAmazonTransaction("amz-receipt-1");
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillments().get("amz-receipt-1"));
    }

    @Test
    public void purchaseUpdatesReportEveryReceiptPageByPage() throws Exception {
        GameStart.startGame();
        List<String> receipts = new ArrayList<String>();
        // Twelve receipts are stored, which the store keeps over more than one page, so every page
        // has to be reported and not just the first.
        for (int i = 0; i < 12; i++) {
            receipts.add("amz-update-" + i);
            PurchasingService.addReceipt("amz-update-" + i, "amz.silver");
        }

        // The Appstore's first page of purchase updates (more than one page is stored).
        PurchasingService.getPurchaseUpdates(true);
        GameStart.idleFor(10);
        List<String> reported = new ArrayList<String>();
        for (String purchase : engineArgs("onPurchaseComplete")) {
            JSONObject json = new JSONObject(purchase);
            // Purchases with other order ids are skipped, so only the twelve stored receipts are
            // counted.
            if (receipts.contains(json.optString("orderId"))) {
                assertEquals("PURCHASED", json.getString("purchaseState"));
                reported.add(json.getString("orderId"));
            }
        }
        // List equality checks order as well as completeness: each receipt must be reported once,
        // in the order it was added.
        assertEquals(receipts, reported);
    }
}
