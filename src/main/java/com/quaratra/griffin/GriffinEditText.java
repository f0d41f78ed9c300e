/*
 * Closes the game's on-screen keyboard when Back is released while this text field has focus, and
 * hands every other pre-IME key event to the standard EditText handling.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GriffinEditText extends EditText {

	public GriffinEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GriffinEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GriffinEditText(Context context) {
		super(context);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean used = false;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			// Hide the keyboard
			Cocos2dxGLSurfaceView.closeIMEKeyboard();
			
		} else {
			used = super.onKeyPreIme(keyCode, event);
		}

		// For the Back release this stays false, so the event is not consumed and still goes on to
		// normal dispatch after the keyboard is closed.
		return used;
	}
}
