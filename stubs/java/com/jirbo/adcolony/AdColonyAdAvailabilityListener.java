// Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener (the SDK is not served here).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
