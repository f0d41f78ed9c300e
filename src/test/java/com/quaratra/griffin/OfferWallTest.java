/*
 * Checks the offer-wall bridge: initialising logs a start line with the app id and the device id,
 * and showing offers launches the wall activity with the rate and currency in its extras.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaratra.futurama.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    @Test
    public void offerWallOpensWithTheCurrency() {
        GameStart.startGame();
        // Clears earlier starts so the next started activity read below is the wall.
        shadowOf(PlatformUtils.getActivity()).clearNextStartedActivities();
        PlatformUtils.initSponsorPay("sp-app", "secret", "hash-1");
        // Index 1 is the second line logged under this tag during initialisation.
        assertEquals("start appId=sp-app userId=" + PlatformUtils.getDeviceId(),
                ShadowLog.getLogsForTag("SponsorPay").get(1).msg);

        PlatformUtils.showSponsorPayOffers("gems", 1.5f);
        Intent wall = shadowOf(PlatformUtils.getActivity()).getNextStartedActivity();
        assertEquals("com.sponsorpay.sdk.android.OfferWallActivity", wall.getComponent().getClassName());
        // The float rate is sent as the string "1.5", and the third init argument comes back as
        // currency_id.
        assertEquals("1.5 hash-1 gems", wall.getStringExtra("exchange_rate") + " "
                + wall.getStringExtra("currency_id") + " " + wall.getStringExtra("currency_name"));
    }
}
