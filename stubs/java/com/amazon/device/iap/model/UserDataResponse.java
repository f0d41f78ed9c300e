// Stand-in for the Amazon In-App Purchasing SDK's UserDataResponse (the SDK is not served here).
package com.amazon.device.iap.model;

public final class UserDataResponse {
    private final RequestId requestId;
    private final String userId;

    public UserDataResponse(RequestId requestId, String userId) {
        this.requestId = requestId;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "UserDataResponse{requestId=" + requestId + ", userId=" + userId + "}";
    }
}
