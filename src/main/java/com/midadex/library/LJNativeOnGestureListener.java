/*
 * Implements GestureDetector.OnGestureListener by passing each callback, with the control pointer
 * given at construction, to a matching native method and returning the native answer where the
 * callback has one. Destroy sets the pointer to 0. From then on every callback stops before native
 * code, and the boolean ones return false, so the detector treats the event as not consumed.
 * isTouchHandlerActive is not read here; the tests set it to make the control drop a DOWN.
 */
package com.midadex.library;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 Forwards the gestures of a control to its native control
 */
public class LJNativeOnGestureListener implements GestureDetector.OnGestureListener
{
	// Loads the native library
	static
	{
		System.loadLibrary("native-activity");
	}

	// Set while native code handles a posted touch event
	public boolean isTouchHandlerActive = false;

	// Pointer to the native control; 0 once destroyed
	private long pControl;

	public native boolean nativeOnDown(long pControl, MotionEvent e);

	public native void nativeOnShowPress(long pControl, MotionEvent e);

	public native boolean nativeOnSingleTapUp(long pControl, MotionEvent e);

	public native boolean nativeOnScroll(long pControl, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

	public native void nativeOnLongPress(long pControl, MotionEvent e);

	public native boolean nativeOnFling(long pControl, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	/**
	 @param pControl The control pointer from the PAINT_CONTROL_PTR_KEY tag
	 */
	public LJNativeOnGestureListener(long pControl)
	{
		this.pControl = pControl;
	}

	// Stops all forwarding to native code
	public void Destroy()
	{
		// Every callback tests this one field, so a show press or long press the detector has
		// already scheduled also stops here, as destroyPaintControlStopsTouchesAndPendingGestures
		// shows.
		pControl = 0;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// The && short-circuit keeps 0 away from native code; each callback below repeats the
		// pattern.
		return pControl != 0 && nativeOnDown(pControl, e);
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		if (pControl != 0)
			nativeOnShowPress(pControl, e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return pControl != 0 && nativeOnSingleTapUp(pControl, e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return pControl != 0 && nativeOnScroll(pControl, e1, e2, distanceX, distanceY);
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		if (pControl != 0)
			nativeOnLongPress(pControl, e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return pControl != 0 && nativeOnFling(pControl, e1, e2, velocityX, velocityY);
	}
} //class LJNativeOnGestureListener
