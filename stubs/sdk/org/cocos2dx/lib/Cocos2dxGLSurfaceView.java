// Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView: the native renderer is not rebuilt, so one worker thread stands for its GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GLThread");
		t.setDaemon(true);
		return t;
	});

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void queueEvent(Runnable task) {
		// Runs on a plain thread with no GL context, unlike GLSurfaceView's render thread.
		mGLThread.execute(task);
	}
}
