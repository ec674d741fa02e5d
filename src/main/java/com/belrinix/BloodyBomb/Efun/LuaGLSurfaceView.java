/*
 * A Cocos2d-x GL surface view that adds nothing beyond the superclass constructor.
 */
package com.belrinix.BloodyBomb.Efun;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
	public LuaGLSurfaceView(Context context) {
		super(context);
	}
}
