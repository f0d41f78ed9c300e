// Stand-in for the Amazon In-App Purchasing SDK's Product (the SDK is not served here).
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final String price;
    private final String title;

    public Product(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Product{sku=" + sku + ", price=" + price + ", title=" + title + "}";
    }
}
