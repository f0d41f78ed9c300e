// Stand-in for the robotmedia Android Billing Library's Transaction (IAB2 client; not served
// here): one purchase, read from the Play purchase JSON, and its JSON form for the engine.
package net.robotmedia.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED, EXPIRED, ERROR
    }

    public String orderId;
    public String productId;
    public String developerPayload;
    public String purchaseToken;
    public long purchaseTime;
    public PurchaseState purchaseState;

    public Transaction() {
    }

    /** Reads a Play purchase JSON; missing values stay null or 0. */
    public static Transaction parse(JSONObject json) {
        Transaction t = new Transaction();
        t.orderId = json.optString("orderId", null);
        t.productId = json.optString("productId", null);
        t.developerPayload = json.optString("developerPayload", null);
        t.purchaseToken = json.optString("purchaseToken", null);
        t.purchaseTime = json.optLong("purchaseTime", 0);
        if (json.has("purchaseState")) {
            int state = json.optInt("purchaseState", -1);
            t.purchaseState = state >= 0 && state <= 3 ? PurchaseState.values()[state] : PurchaseState.ERROR;
        }
        return t;
    }

    /** Makes the payload the receipt {"signedData": purchaseData, "signature": signature}. */
    public void updateDeveloperPayload(String purchaseData, String signature) {
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("signedData", purchaseData);
            receipt.put("signature", signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        developerPayload = receipt.toString();
    }

    /** The transaction for the engine; null values are left out. */
    public JSONObject toGriffinJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("orderId", orderId);
            json.put("purchaseState", purchaseState == null ? null : purchaseState.name());
            json.put("purchaseTime", purchaseTime);
            json.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "Transaction{orderId=" + orderId + ", productId=" + productId + ", purchaseState="
                + purchaseState + ", purchaseTime=" + purchaseTime + ", purchaseToken=" + purchaseToken
                + ", developerPayload=" + developerPayload + "}";
    }
}
