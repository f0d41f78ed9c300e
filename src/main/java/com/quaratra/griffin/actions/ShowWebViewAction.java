package com.quaratra.griffin.actions;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.WebViewActivity;

/** The ShowWebViewAction is just a plugin to do the core work of displaying the WebView. */
public class ShowWebViewAction implements IGameActivityAction
{
	@Override
	public void execute(final GameActivity activity, Context context, Intent intent)
	{
		// Every extra on the incoming intent, including "url", is copied over. WebViewActivity
		// finishes at once if "url" is missing.
		activity.startActivity(new Intent(context, WebViewActivity.class).putExtras(intent));
	}
}
