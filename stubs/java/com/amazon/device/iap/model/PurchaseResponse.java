// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse (the SDK is not served here).
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's PurchaseResponse, this stub carries no user data and has no getRequestId or
 * getUserData getter.
 */
public final class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse{requestId=" + requestId + ", requestStatus=" + requestStatus
                + ", receipt=" + receipt + "}";
    }
}
