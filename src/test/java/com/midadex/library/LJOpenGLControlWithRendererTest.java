/*
 * Tests LJOpenGLControlWithRenderer under Robolectric, where its GLSurfaceView GL thread really
 * runs against EGLStandIn, so anything made on that thread is awaited with waitFor instead of
 * checked at once. show puts one control, tagged with pointer 42 and in when-dirty render mode,
 * into the activity. tearDown detaches it so its GL thread ends before the next test. The tests
 * cover config choice, the pointer reaching the renderer, touches through the scale and gesture
 * detectors, pinches through an LJScrollView, and findParentScrollView.
 */
package com.midadex.library;

import static com.midadex.library.LJOpenGLControlTest.nativeCalls;
import static com.midadex.library.LJOpenGLControlTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.midadex.R;

import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(LJTestRunner.class)
public class LJOpenGLControlWithRendererTest
{
	private Activity activity;
	private LJOpenGLControlWithRenderer control;

	@Before
	public void setUp()
	{
		EGLStandIn.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// Detaching the view ends its GL thread
	@After
	public void tearDown()
	{
		// control is null in tests that never set it, and a control already removed during the
		// test has no parent.
		if (control != null && control.getParent() != null)
			((ViewGroup) control.getParent()).removeView(control);
	}

	private void show(LJOpenGLControlWithRenderer control)
	{
		this.control = control;
		control.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		activity.setContentView(control);
		control.setTag(R.id.PAINT_CONTROL_PTR_KEY, 42L);
	}

	private void surfaceCreatedAndChanged()
	{
		// GLSurfaceView registers itself on its holder, so these callbacks hand the 320x240
		// surface to its GL thread.
		LJOpenGLControlTest.surfaceCreated(control).emitSurfaceChanged(0, 320, 240);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms, at most 500 times or about 5 seconds, then asserts once more so that
		// a condition that never holds fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static MotionEvent pinch(long time, int action, float y0, float y1)
	{
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++)
		{
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = 100;
		}
		coords[0].y = y0;
		coords[1].y = y1;
		// Both fingers sit at x=100 with ids 0 and 1. The trailing arguments are meta state 0,
		// button state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	// Two fingers at 100 and 200 spread apart: returns what each event's dispatch returned
	static boolean[] pinch(View view, long t)
	{
		// The finger gap grows from 100 (y 100 and 200) to 200 (50 and 250) to 300 (0 and 300), so
		// both MOVEs widen the span. The POINTER_DOWN carries pointer index 1 in its action bits.
		return new boolean[]{view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100)),
			view.dispatchTouchEvent(pinch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200)),
			view.dispatchTouchEvent(pinch(t + 20, MotionEvent.ACTION_MOVE, 50, 250)),
			view.dispatchTouchEvent(pinch(t + 30, MotionEvent.ACTION_MOVE, 0, 300))};
	}

	private static long count(String prefix)
	{
		// A prefix that ends with the pointer, such as nativeOnScale pControl=42, does not also
		// count nativeOnScaleBegin or nativeOnScaleEnd lines.
		return nativeCalls().stream().filter(call -> call.startsWith(prefix)).count();
	}

	@Test
	public void configChooserTakesFirstExact8888ConfigWithLargestDepthOrNone() throws InterruptedException
	{
		show(new LJOpenGLControlWithRenderer(activity));
		surfaceCreatedAndChanged();
		waitFor(() -> EGLStandIn.calls.stream().anyMatch(call -> call.startsWith("eglCreateContext")));
		// In the default table, the first exact 8888 row with the largest depth is the depth-24,
		// stencil-8 one.
		assertTrue(EGLStandIn.calls.stream().anyMatch(call -> call
			.matches("eglCreateContext\\[display, config\\[8, 8, 8, 8, 24, 8\\], .*, \\[12440, 2, 12344\\]\\]")));
		// Detaching ends the first control's GL thread before the table and calls are reset.
		tearDown();

		// The deepest config lacks alpha: the largest depth is the deepest 8888 one's
		EGLStandIn.reset();
		EGLStandIn.configs = new int[][]{{8, 8, 8, 0, 24, 0}, {8, 8, 8, 8, 16, 0}};
		show(new LJOpenGLControlWithRenderer(activity));
		surfaceCreatedAndChanged();
		waitFor(() -> EGLStandIn.calls.stream().anyMatch(call -> call.startsWith("eglCreateContext[display, config[8, 8, 8, 8, 16, 0], ")));
		tearDown();

		EGLStandIn.reset();
		// With constructor arguments 0 and 16 no config is chosen, and null reaches
		// eglCreateContext.
		show(new LJOpenGLControlWithRenderer(activity, 0, 16));
		surfaceCreatedAndChanged();
		waitFor(() -> EGLStandIn.calls.stream().anyMatch(call -> call.startsWith("eglCreateContext[display, null, ")));
	}

	@Test
	public void glThreadDrivesRendererWithControlPointerFromInitPaintControl() throws InterruptedException
	{
		show(new LJOpenGLControlWithRenderer(activity));
		assertFalse(control.isSurfaceValid());
		control.InitPaintControl(7L);
		// isSurfaceValid follows InitPaintControl, while isReady waits for the GL thread's
		// onSurfaceCreated.
		assertTrue(control.isSurfaceValid());
		assertFalse(control.isReady());
		surfaceCreatedAndChanged();

		waitFor(() -> nativeCalls().contains("nativeOnDraw pControl=42"));
		assertTrue(control.isReady());
		assertTrue(EGLStandIn.calls.contains("glViewport[0, 0, 320, 240]"));
		assertTrue(nativeCalls().contains("nativeOnSurfaceChanged pControl=42"));
	}

	@Test
	public void touchGoesThroughScaleAndGestureDetectorsThenToNativeCode()
	{
		show(new LJOpenGLControlWithRenderer(activity));
		LJNativeOnGestureListener listener = new LJNativeOnGestureListener(42L);
		control.setGestureListener(listener);
		control.setScaleGestureListener(new LJNativeOnScaleGestureListener(42L));
		control.InitPaintControl(7L);
		long t = SystemClock.uptimeMillis();

		LJOpenGLControlTest.assertStrokeTapAndHandlerGuard(control, listener, t);
		// Each of its three DOWNs reaches the gesture detector once
		assertEquals(3, count("nativeOnDown pControl=42"));
		// A pinch claims its moves once in progress
		boolean[] handled = pinch(control, t + 6000);
		// Both MOVEs come after scaling has begun and are claimed; the x=100 check below shows
		// that neither reaches native code as a touch.
		assertTrue(handled[2] && handled[3]);
		assertTrue(nativeCalls().contains("nativeUpdatePointerCount pControl=42 count=2"));
		assertEquals(1, count("nativeOnScaleBegin pControl=42"));
		assertEquals(2, count("nativeOnScale pControl=42"));
		assertEquals(0, count("nativeOnTouch pControl=42 action=2 x=100"));
		// A tap after the pinch is a new gesture: native code consumes its UP, so the parent may not intercept
		ViewGroup parent = (ViewGroup) control.getParent();
		// The flag is cleared first, so the final assert proves the tap set it again.
		parent.requestDisallowInterceptTouchEvent(false);
		assertTrue(control.dispatchTouchEvent(touch(t + 7000, MotionEvent.ACTION_DOWN, 50, 50)));
		assertTrue(control.dispatchTouchEvent(touch(t + 7050, MotionEvent.ACTION_UP, 50, 50)));
		assertTrue(shadowOf(parent).getDisallowInterceptTouchEvent());
	}

	@Test
	public void pinchInsideScrollViewScalesOnceWithoutScrolling()
	{
		LJScrollView scrollView = new LJScrollView(activity);
		control = new LJOpenGLControlWithRenderer(activity);
		LinearLayout layout = new LinearLayout(activity);
		// A 5000-pixel child gives the scroll view room to scroll, so a scrollY of 0 shows the
		// pinch moved nothing.
		layout.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5000));
		scrollView.addView(layout);
		activity.setContentView(scrollView);
		shadowOf(Looper.getMainLooper()).idle();
		control.setTag(R.id.PAINT_CONTROL_PTR_KEY, 42L);
		control.setGestureListener(new LJNativeOnGestureListener(42L));
		control.setScaleGestureListener(new LJNativeOnScaleGestureListener(42L));
		control.InitPaintControl(7L);

		pinch(scrollView, SystemClock.uptimeMillis());
		assertEquals(1, count("nativeOnScaleBegin pControl=42"));
		assertEquals(2, count("nativeOnScale pControl=42"));
		assertEquals(0, scrollView.getScrollY());
	}

	@Test
	public void findParentScrollViewReturnsNearestLJScrollViewOrNull()
	{
		LJScrollView outer = new LJScrollView(activity);
		LJScrollView inner = new LJScrollView(activity);
		LinearLayout layout = new LinearLayout(activity);
		View view = new View(activity);
		// findParentScrollView gives null for a view with no parent, and again for one whose only
		// ancestor is not an LJScrollView.
		assertNull(LJOpenGLControlWithRenderer.findParentScrollView(view));
		layout.addView(view);
		assertNull(LJOpenGLControlWithRenderer.findParentScrollView(view));
		inner.addView(layout);
		outer.addView(inner);
		activity.setContentView(outer);
		// The nearer of the two nested scroll views is returned.
		assertSame(inner, LJOpenGLControlWithRenderer.findParentScrollView(view));
	}
}
