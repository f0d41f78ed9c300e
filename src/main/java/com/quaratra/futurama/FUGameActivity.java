package com.quaratra.futurama;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;
import com.quaratra.griffin.AmazonPurchasingListener;
import com.quaratra.griffin.DeviceConfig;
import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.NativeCrashReporter;
import com.quaratra.griffin.PlatformUtils;

/**
 * The game's activity: loads the engine and starts the platform services the engine calls into.
 */
public class FUGameActivity extends GameActivity
{
    static
    {
        System.loadLibrary("game");
    }

    // Opens the video player when the engine asks for it through VideoViewActivity.showVideoView.
    private final BroadcastReceiver videoViewReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startActivity(new Intent(context, VideoViewActivity.class).putExtras(intent));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String packageName = getPackageName();

        PlatformUtils.initialize(this, packageName, getResources().getIdentifier("preferences", "xml", packageName));
        new DeviceConfig(this, packageName).incrementRuns();
        registerObservers();
        PlatformShare.initialise(this);
        NativeCrashReporter.init();
        PlatformAdjustSDK.onCreate(getApplicationContext());
        PurchasingService.registerListener(getApplicationContext(), new AmazonPurchasingListener(this));
        createIcon(getString(getResources().getIdentifier("app_name", "string", packageName)));
        registerReceiver(videoViewReceiver, new IntentFilter(VideoViewActivity.VIDEOVIEW_SHOW_INTENT), broadcastPermission(this), null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PlatformAdjustSDK.onResume();
        PlatformIncentVideo.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PlatformAdjustSDK.onPause();
        PlatformIncentVideo.onPause();
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(videoViewReceiver);
        super.onDestroy();
    }

    @Override
    protected String getBackgroundMusicFilename()
    {
        return "music/background.mp3";
    }
}
