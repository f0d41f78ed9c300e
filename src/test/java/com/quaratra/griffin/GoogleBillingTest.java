package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.quaratra.futurama.FUGameActivity;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    private PlayStoreBillingService store;

    /** The device: the Play store answers the billing bind intent; then the game starts. */
    private FUGameActivity startWithPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        store = new PlayStoreBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return GameStart.startGame().get();
    }

    /** The arguments of the engine's calls to the PlatformUtils native of that name, in order. */
    static List<String> engineArgs(String name) {
        String prefix = "PlatformUtils." + name + "(";
        List<String> args = new ArrayList<String>();
        for (String line : StartTest.engineLines()) {
            if (line.startsWith(prefix)) {
                args.add(line.substring(prefix.length(), line.length() - 1));
            }
        }
        return args;
    }

    static JSONObject lastPurchase() throws Exception {
        List<String> purchases = engineArgs("onPurchaseComplete");
        return new JSONObject(purchases.get(purchases.size() - 1));
    }

    @Test
    public void boundPlayStoreGivesProductDetailsAndPrices() throws Exception {
        startWithPlayStore();
        store.addProduct("coins_10", "$0.99", "Ten coins");
        assertTrue(PlatformUtils.isGoogleIapServiceReady());

        PlatformUtils.loadProductDetails(new ArrayList<String>(Arrays.asList("coins_10", "coins_99")));
        JSONArray products = new JSONObject(engineArgs("onGotProductDetails").get(0)).getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("coins_10", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));

        assertEquals("$0.99", PlatformUtils.queryLocalizedItemPrice("coins_10"));
        assertEquals("", PlatformUtils.queryLocalizedItemPrice("coins_99"));
    }

    @Test
    public void purchaseResultsReachTheEngineCheckedAgainstTheKey() throws Exception {
        FUGameActivity activity = startWithPlayStore();
        store.addProduct("gems_5", "$1.99", "Five gems");

        PlatformUtils.requestGooglePurchase("GEMS_5");
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(GoogleBillingController.PURCHASE_REQUEST_CODE, buy.requestCode);
        assertEquals("gems_5", shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent().getStringExtra("sku"));

        // The store answers the purchase; its signature does not verify under the configured key.
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_5\",\"purchaseToken\":\"tok-gems\",\"purchaseState\":0,\"purchaseTime\":1}";
        activity.onActivityResult(buy.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        GameStart.idleFor(10);
        assertEquals("gems_5", lastPurchase().getString("productId"));
        assertEquals("CANCELLED", lastPurchase().getString("purchaseState"));

        // The user backs out of the purchase screen.
        activity.onActivityResult(buy.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        GameStart.idleFor(10);
        assertEquals(2, engineArgs("onPurchaseComplete").size());
        assertEquals("CANCELLED", lastPurchase().getString("purchaseState"));

        // The store has no such product, so it gives no buy intent.
        PlatformUtils.requestGooglePurchase("gems_none");
        GameStart.idleFor(10);
        assertEquals(3, engineArgs("onPurchaseComplete").size());
        assertEquals("ERROR", lastPurchase().getString("purchaseState"));
    }

    @Test
    public void ownedPurchasesAreConsumedThroughTheService() throws Exception {
        FUGameActivity activity = startWithPlayStore();
        String data = "{\"orderId\":\"GPA.2\",\"productId\":\"gems_7\",\"purchaseToken\":\"tok-7\",\"purchaseState\":0,\"purchaseTime\":2}";
        store.addPurchase(data, "c2lnbmF0dXJl");

        // The owned purchase's signature does not verify: it is logged, not handed to the engine.
        PlatformUtils.confirmLastGoogleTransactions();
        GameStart.idleFor(10);
        assertTrue(engineArgs("onPurchaseComplete").isEmpty());
        assertTrue(engineArgs("createSentryMessage").contains("Google purchase signature doesn't match"));

        String receipt = new JSONObject().put("signedData", data).put("signature", "c2lnbmF0dXJl").toString();
        PlatformUtils.consumeGoogleTransaction(receipt);
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        PlatformUtils.consumeGoogleTransaction(receipt);
        assertTrue(engineArgs("createSentryMessage").contains("Error consuming Google purchase: RESULT_ITEM_NOT_OWNED"));
    }

    private static Transaction transaction(String orderId, long purchaseTime, Transaction.PurchaseState state) {
        Transaction t = new Transaction();
        t.orderId = orderId;
        t.productId = "coins_" + orderId;
        t.purchaseTime = purchaseTime;
        t.purchaseState = state;
        return t;
    }

    @Test
    public void withoutThePlayStoreIab2RestoresAndListsTransactions() throws Exception {
        // Later than any other test's transactions, added out of order.
        BillingController.addTransaction(transaction("iab2-old", 4000000000000L, Transaction.PurchaseState.PURCHASED));
        BillingController.addTransaction(transaction("iab2-new", 4000000000002L, Transaction.PurchaseState.PURCHASED));
        BillingController.addTransaction(transaction("iab2-refunded", 4000000000001L, Transaction.PurchaseState.REFUNDED));
        GameStart.startGame();
        GameStart.idleFor(10);

        assertFalse(PlatformUtils.isGoogleIapServiceReady());
        List<String> orders = new ArrayList<String>();
        for (String purchase : engineArgs("onPurchaseComplete")) {
            orders.add(new JSONObject(purchase).optString("orderId"));
        }
        assertTrue(orders.containsAll(Arrays.asList("iab2-old", "iab2-new", "iab2-refunded")));

        JSONArray lastTwo = new JSONArray(PlatformUtils.getLastTransactions(2));
        assertEquals(1, lastTwo.length());
        assertEquals("iab2-new", lastTwo.getJSONObject(0).getString("orderId"));
        JSONArray lastThree = new JSONArray(PlatformUtils.getLastTransactions(3));
        assertEquals(2, lastThree.length());
        assertEquals("iab2-old", lastThree.getJSONObject(1).getString("orderId"));

        PlatformUtils.confirmPurchaseToGoogle("notify-iab2");
        assertTrue(BillingController.getConfirmedNotifications().contains("notify-iab2"));
    }
}
