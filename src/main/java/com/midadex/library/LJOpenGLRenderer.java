/*
 * Implements GLSurfaceView.Renderer so that each callback on the GL thread passes the pointer set
 * by SetControlID to native code, which does all the drawing. onSurfaceCreated only marks the
 * renderer ready for isReady, and onSurfaceChanged sizes the viewport before telling native code.
 * Until SetControlID runs, the pointer is 0.
 */
package com.midadex.library;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 Renderer of LJOpenGLControlWithRenderer, run on GLSurfaceView's own thread
 It hands the surface size and each frame to the native control
 */
public class LJOpenGLRenderer implements GLSurfaceView.Renderer
{
	// Loads the native library
	static
	{
		System.loadLibrary("native-activity");
	}

	// Native function to be called when the surface size has changed
	public native void nativeOnSurfaceChanged(long pControl);

	// Native function to be called when a frame needs to be drawn
	public native void nativeOnDraw(long pControl);

	// Pointer to the native control, set on the UI thread and read on the GL thread
	private volatile long lControl;

	//Boolean to detect when the surface is ready to be used
	private volatile boolean bReady = false;

	/**
	 Sets the control pointer passed to native code

	 @param lControl The control pointer from the PAINT_CONTROL_PTR_KEY tag
	 */
	public void SetControlID(long lControl)
	{
		this.lControl = lControl;
	}

	/**
	 Informs whether the surface rendered to is ready
	 */
	public boolean isReady()
	{
		return bReady;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		bReady = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The viewport covers the whole new surface before native code hears of the change, so
		// what it draws next fills that surface; a 320x240 surface gives 0, 0, 320, 240.
		gl.glViewport(0, 0, width, height);
		nativeOnSurfaceChanged(lControl);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		nativeOnDraw(lControl);
	}
} //class LJOpenGLRenderer
