package org.cocos2dx.lib;

/**
 * Listener which will be called when surfaceview created, size is changed and draw frame.
 */
public interface EJRendererListener {
    public void onCreateCallback();
    /**
     * Carries no dimensions, so the new size must be read elsewhere.
     */
    public void onSizeChangeCallback();
    public void onDrawFrameCallback();
}
