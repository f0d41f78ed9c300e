// Stand-in for the cocos2d-x engine's GL view (the engine and its renderer are not here): the
// main looper plays the part of the GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Empty here, while cocos2d-x closes the keyboard.
     */
    public static void closeIMEKeyboard() {
    }
}
