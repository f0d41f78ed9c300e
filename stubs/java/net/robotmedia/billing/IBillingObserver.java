// Stand-in for the robotmedia Android Billing Library's IBillingObserver (IAB2 client; not served
// here): what the billing controllers tell their observers.
package net.robotmedia.billing;

import net.robotmedia.billing.model.Transaction;

public interface IBillingObserver {
    void onBillingChecked(boolean supported);

    void onPurchaseStateChanged(Transaction transaction);

    void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
