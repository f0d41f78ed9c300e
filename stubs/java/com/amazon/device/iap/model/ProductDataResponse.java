// Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (the SDK is not served here).
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    private final RequestId requestId;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestId requestId, Map<String, Product> productData) {
        this.requestId = requestId;
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    @Override
    public String toString() {
        return "ProductDataResponse{requestId=" + requestId + ", productData=" + productData + "}";
    }
}
