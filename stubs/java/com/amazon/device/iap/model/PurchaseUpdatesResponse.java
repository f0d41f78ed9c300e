// Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse (the SDK is not served
// here): one page of receipts.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    private final RequestId requestId;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestId requestId, List<Receipt> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse{requestId=" + requestId + ", receipts=" + receipts
                + ", hasMore=" + hasMore + "}";
    }
}
