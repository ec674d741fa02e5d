// Stand-in for Cocos2d-x's Cocos2dxActivity (the engine's Java library is not served): shows the game's view and runs tasks on its renderer thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The real activity also gives this view the engine's renderer.
		mGLSurfaceView = onCreateView();
		setContentView(mGLSurfaceView);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable task) {
		mGLSurfaceView.queueEvent(task);
	}
}
