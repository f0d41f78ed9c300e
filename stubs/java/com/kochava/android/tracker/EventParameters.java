// Stand-in for the Kochava SDK's EventParameters (the SDK is not served here): a standard event's
// type, name, price and content id.
package com.kochava.android.tracker;

public class EventParameters {
    final EventType mType;
    String mName;
    Double mPrice;
    String mContentId;

    public EventParameters(EventType type) {
        mType = type;
    }

    public void name(String name) {
        mName = name;
    }

    public void price(double price) {
        mPrice = price;
    }

    public void contentId(String contentId) {
        mContentId = contentId;
    }
}
