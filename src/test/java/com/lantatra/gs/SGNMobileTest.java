package com.lantatra.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quaratra.futurama.FUGameActivity;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SGNMobileTest {

    @Test
    public void createInstanceReportsDeviceInfoReadyAndFillsDeviceInfo() throws Exception {
        FUGameActivity game = GameStart.startGame().get();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        SGNMobile sgn = SGNMobile.createInstance(game, FUGameActivity.class);
        String ready = "SGNMobile.dispatchPlatformEvent(DEVICE_INFO_READY)";
        for (int i = 0; i < 250 && !StartTest.engineLines().contains(ready); i++) {
            Thread.sleep(20);
        }
        assertTrue(StartTest.engineLines().contains(ready));

        DeviceInfo info = sgn.getDeviceInfo();
        assertEquals("a1b2c3", info.androidId);
        // SHA1 of "SER42a1b2c3"
        assertEquals("0c7203304d8d6cc84ad4e9ee0f7405b333692b73", info.deviceId);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), info.idfa);
        assertTrue(info.idfaIsEnabled);
        assertNull(info.deviceToken);

        sgn.updateRemoteNotificationToken("push-token-1");
        assertEquals("push-token-1", sgn.getDeviceInfo().deviceToken);
    }
}
