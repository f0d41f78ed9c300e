/*
 * Static wrapper over the Kochava tracker. configReady must run first, because both tracking
 * methods use the static tracker that only it assigns. It builds the tracker from the app id with
 * attribution requested and sets debug output from PlatformUtils. trackIap sends a purchase event
 * with item name and price, and trackTutorial sends a tutorial-complete event with a content id.
 */
package com.quaratra.futurama;

import android.content.Context;

import com.kochava.android.tracker.EventParameters;
import com.kochava.android.tracker.EventType;
import com.kochava.android.tracker.Feature;
import com.quaratra.griffin.PlatformUtils;

import java.util.HashMap;

public class PlatformKochava
{
    /**
     * Null until configReady has run.
     */
    private static Feature tracker;

    public static void configReady(String kochavaAppId)
    {
        HashMap<String, Object> datamap = new HashMap<String, Object>();
        datamap.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, kochavaAppId);

        datamap.put("request_attribution", true);

        Context context = PlatformUtils.getActivity().getApplicationContext();

        tracker = new Feature(context, datamap);

        // Debug output follows PlatformUtils.isDebugMode and is set after the tracker is built.
        Feature.enableDebug(PlatformUtils.isDebugMode);

    }

    public static void trackIap(String itemId, float price)
    {
        EventParameters eventdatamap = new EventParameters(EventType.Purchase);

        // product ID or name
        eventdatamap.name(itemId);

        // price associated with this purchase
        eventdatamap.price(price);

        tracker.eventStandard(eventdatamap);
    }

    public static void trackTutorial(String itemId)
    {
        EventParameters eventdatamap = new EventParameters(EventType.TutorialComplete);

        eventdatamap.contentId(itemId);

        tracker.eventStandard(eventdatamap);
    }
}
