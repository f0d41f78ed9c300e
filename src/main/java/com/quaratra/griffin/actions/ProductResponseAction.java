package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.PlatformUtils;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** The ProductResponseAction is just a plugin to do the core work of processing
 * a product request response. */
public class ProductResponseAction implements IGameActivityAction
{
	@Override
	public void execute(final GameActivity activity, Context context, Intent intent)
	{
		final String json = intent.getStringExtra("productInfo");
		Cocos2dxGLSurfaceView mGLView = activity.getGLView();
		// The JSON is handed to PlatformUtils on the GL thread through queueEvent, not on the
		// thread that received the intent.
		mGLView.queueEvent(new Runnable() {
			public void run() {
				PlatformUtils.onProductsLoaded(json);
			}
		});
	}
}
