/*
 * Implements ScaleGestureDetector.OnScaleGestureListener by reading the detector's focus point and
 * scale factor at each callback and passing them, with the control pointer fixed at construction,
 * to the matching native method.
 */
package com.midadex.library;

import android.view.ScaleGestureDetector;

/**
 Forwards the scale gestures of a control to its native control
 */
public class LJNativeOnScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
{
	// Loads the native library
	static
	{
		System.loadLibrary("native-activity");
	}

	// Pointer to the native control
	private long pControl;

	public native boolean nativeOnScaleBegin(long pControl, float focusX, float focusY, float scaleFactor);

	public native boolean nativeOnScale(long pControl, float focusX, float focusY, float scaleFactor);

	public native void nativeOnScaleEnd(long pControl, float focusX, float focusY, float scaleFactor);

	/**
	 @param pControl The control pointer from the PAINT_CONTROL_PTR_KEY tag
	 */
	public LJNativeOnScaleGestureListener(long pControl)
	{
		this.pControl = pControl;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		// The detector calls onScale, and at the end onScaleEnd, only after native code has
		// returned true here.
		return nativeOnScaleBegin(pControl, detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		// Per Android's contract, returning false makes the detector measure the next scale factor
		// from the last event native code accepted rather than from this one.
		return nativeOnScale(pControl, detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		nativeOnScaleEnd(pControl, detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
	}
} //class LJNativeOnScaleGestureListener
