/*
 * Extends ScrollView so that a ScaleGestureDetector set from outside sees every touch before
 * ScrollView's own dispatch.
 */
package com.midadex.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

/**
 A ScrollView that feeds every touch it dispatches to the scale detector of a control inside it
 A pinch in progress claims the event, so the view does not scroll during it
 */
public class LJScrollView extends ScrollView
{
	private ScaleGestureDetector scaleGestureDetector;

	public LJScrollView(Context context)
	{
		super(context);
	}

	// Called by LJOpenGLControlWithRenderer.setScaleGestureListener
	public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector)
	{
		this.scaleGestureDetector = scaleGestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// With no detector set, the view behaves as a plain ScrollView.
		if (scaleGestureDetector != null)
		{
			// The detector sees the event first, so isInProgress reflects it. In a two-finger
			// spread, each MOVE after scaling has begun returns true here, so it neither scrolls
			// the view nor reaches its children.
			scaleGestureDetector.onTouchEvent(ev);
			if (scaleGestureDetector.isInProgress())
				return true;
		}
		return super.dispatchTouchEvent(ev);
	} //dispatchTouchEvent
} //class LJScrollView
