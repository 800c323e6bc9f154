/*
 * Tests LJOpenGLControl under Robolectric against EGLStandIn and the native-activity log. setUp
 * shows one control tagged with pointer 42 in a fresh activity. Each test drives the control's
 * surface callbacks, painting, drawing or touches, then checks the recorded EGL and GL calls and
 * the logged native calls. The static helpers nativeCalls, touch, surfaceCreated, surfaceDestroyed
 * and assertStrokeTapAndHandlerGuard are also used by LJOpenGLControlWithRendererTest and
 * LJOpenGLControlExample. The surface lifecycle is faked through Robolectric's surface holder,
 * which calls whatever callbacks the control registered.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.midadex.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGLStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(LJTestRunner.class)
public class LJOpenGLControlTest
{
	private LJOpenGLControl control;
	private ShadowSurfaceView.FakeSurfaceHolder holder;

	@Before
	public void setUp()
	{
		// EGLStandIn's table and call list are static and would otherwise carry over between
		// tests.
		EGLStandIn.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		control = new LJOpenGLControl(activity);
		activity.setContentView(control);
		// Native calls carry this tag's 42, not the number given to InitPaintControl, as the later
		// asserts show.
		control.setTag(R.id.PAINT_CONTROL_PTR_KEY, 42L);
		holder = shadowOf(control).getFakeSurfaceHolder();
	}

	// What the native stand-in received, in order
	static List<String> nativeCalls()
	{
		return ShadowLog.getLogsForTag("native-activity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	static MotionEvent touch(long time, int action, float x, float y)
	{
		// Builds a single-pointer event whose down time and event time are both time, with no meta
		// state.
		return MotionEvent.obtain(time, time, action, x, y, 0);
	}

	// The fake holder tells each callback registered with it that the surface exists
	static ShadowSurfaceView.FakeSurfaceHolder surfaceCreated(SurfaceView view)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			// Only the callbacks registered on the holder run, so a view that registered none
			// would be told nothing.
			callback.surfaceCreated(holder);
		}
		return holder;
	}

	// The fake holder tells each callback registered with it that the surface is gone
	static void surfaceDestroyed(SurfaceView view)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceDestroyed(holder);
		}
	}

	@Test
	public void surfaceCreatedMakesEs2SurfaceAndContextFromRgb8Config()
	{
		surfaceCreated(control);

		assertTrue(control.isReady());
		assertTrue(control.isSurfaceValid());
		// Rows read red, green, blue, alpha, depth, stencil. The control takes the RGBA8888
		// depth-16 row even though the default table also holds an RGBA8888 depth-24 stencil-8
		// row.
		assertTrue(EGLStandIn.calls.contains("eglCreateWindowSurface[display, config[8, 8, 8, 8, 16, 0], " + holder + ", null]"));
		// The context must be the last EGL call made, after the window surface.
		assertTrue(EGLStandIn.calls.get(EGLStandIn.calls.size() - 1)
			.matches("eglCreateContext\\[display, config\\[8, 8, 8, 8, 16, 0\\], .*, \\[12440, 2, 12344\\]\\]"));
	}

	@Test
	public void surfaceCreatedWithoutRgb8ConfigLogsAndStaysNotReady()
	{
		// A table holding only an RGB565 row leaves no 8-bit config to choose.
		EGLStandIn.configs = new int[][]{{5, 6, 5, 0, 16, 0}};
		surfaceCreated(control);

		assertFalse(control.isReady());
		assertFalse(control.isSurfaceValid());
		assertEquals("LJOpenGLControl.surfaceCreated OpenGL ES 2.0 is not supported", ShadowLog.getLogsForTag("NCH").get(0).msg);
		// The display is terminated straight after the failure, as the last recorded call.
		assertEquals("eglTerminate[display]", EGLStandIn.calls.get(EGLStandIn.calls.size() - 1));
		// Painting without a display does nothing
		EGLStandIn.calls.clear();
		control.startPaint();
		control.endPaint();
		assertEquals(0, EGLStandIn.calls.size());
		// Nor is there anything to release when the surface goes
		surfaceDestroyed(control);
		assertEquals(0, EGLStandIn.calls.size());
		// Only native code hears of the teardown, with pointer 0 because InitPaintControl was
		// never called in this test.
		assertEquals(Arrays.asList("nativeOnSurfaceDestroyed pControl=0"), nativeCalls());
	}

	@Test
	public void startPaintSetsViewportOnceAfterEachSizeChange()
	{
		surfaceCreated(control);
		// Clearing after creation leaves only the painting calls to compare.
		EGLStandIn.calls.clear();
		control.startPaint();
		holder.emitSurfaceChanged(0, 320, 240);
		control.startPaint();
		control.startPaint();
		control.endPaint();

		String current = "eglMakeCurrent[display, surface, surface, context]";
		String swap = "eglSwapBuffers[display, surface]";
		// The first startPaint sets a 0x0 viewport because no size is known yet. The size change
		// makes the next startPaint set 320x240, and the third sets none. Each of the three frames
		// gets its own eglMakeCurrent and swap.
		assertEquals(Arrays.asList(current, "glViewport[0, 0, 0, 0]", swap, current, "glViewport[0, 0, 320, 240]", swap,
			current, swap), EGLStandIn.calls);
	}

	@Test
	public void sizeChangeAndTeardownReachNativeCodeAndReleaseEgl()
	{
		control.InitPaintControl(7L);
		surfaceCreated(control);
		holder.emitSurfaceChanged(0, 320, 240);
		EGLStandIn.calls.clear();
		surfaceDestroyed(control);

		// Both native calls carry the tag's 42 rather than the 7 given to InitPaintControl.
		assertEquals(Arrays.asList("nativeOnSurfaceChanged pControl=42", "nativeOnSurfaceDestroyed pControl=42"), nativeCalls());
		// eglMakeCurrent's arguments are reduced to its name, so only the order is checked: make
		// current, destroy context, destroy surface, terminate.
		assertEquals(Arrays.asList("eglMakeCurrent", "eglDestroyContext[display, context]", "eglDestroySurface[display, surface]",
			"eglTerminate[display]"), EGLStandIn.calls.stream().map(call -> call.startsWith("eglMakeCurrent[display, ") ? "eglMakeCurrent" : call)
			.collect(Collectors.toList()));
		assertFalse(control.isSurfaceValid());
	}

	@Test
	public void drawReachesNativeCodeWithControlPointerOnlyAfterInitPaintControl()
	{
		control.onDraw(new Canvas());
		control.InitPaintControl(7L);
		control.onDraw(new Canvas());

		// The same draw passes 0 before InitPaintControl and the tag's 42 after it.
		assertEquals(Arrays.asList("nativeOnDraw pControl=0 canvas=given", "nativeOnDraw pControl=42 canvas=given"), nativeCalls());
	}

	// A slow stroke: MOVE at once, DOWN and UP posted; a tap whose UP native code consumes, so it is
	// not posted; a DOWN while native code handles a touch, dropped
	static void assertStrokeTapAndHandlerGuard(View control, LJNativeOnGestureListener listener, long t)
	{
		assertTrue(control.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 10, 10)));
		assertTrue(control.dispatchTouchEvent(touch(t + 1000, MotionEvent.ACTION_MOVE, 10, 100)));
		assertTrue(control.dispatchTouchEvent(touch(t + 1100, MotionEvent.ACTION_UP, 10, 100)));
		// The MOVE is already logged while the earlier DOWN is not, so MOVE reaches native code
		// synchronously while DOWN waits on the main looper.
		assertTrue(nativeCalls().contains("nativeOnTouch pControl=42 action=2 x=10 y=100"));
		assertFalse(nativeCalls().contains("nativeOnTouch pControl=42 action=0 x=10 y=10"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nativeCalls().contains("nativeOnTouch pControl=42 action=0 x=10 y=10"));
		assertTrue(nativeCalls().contains("nativeOnTouch pControl=42 action=1 x=10 y=100"));
		// Only one pointer was ever down, so the native pointer count is 1.
		assertTrue(nativeCalls().contains("nativeUpdatePointerCount pControl=42 count=1"));

		assertTrue(control.dispatchTouchEvent(touch(t + 2000, MotionEvent.ACTION_DOWN, 50, 50)));
		assertTrue(control.dispatchTouchEvent(touch(t + 2050, MotionEvent.ACTION_UP, 50, 50)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nativeCalls().contains("nativeOnTouch pControl=42 action=0 x=50 y=50"));
		assertFalse(nativeCalls().contains("nativeOnTouch pControl=42 action=1 x=50 y=50"));

		// The flag is set directly, as it would be while native code handles a touch, and cleared
		// at the end so the caller's later checks are unaffected.
		listener.isTouchHandlerActive = true;
		assertTrue(control.dispatchTouchEvent(touch(t + 4000, MotionEvent.ACTION_DOWN, 70, 70)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(nativeCalls().contains("nativeOnTouch pControl=42 action=0 x=70 y=70"));
		listener.isTouchHandlerActive = false;
	}

	@Test
	public void touchSendsMovesAtOnceAndPostsDownAndUpOnlyWithWindowAndEnabled()
	{
		LJNativeOnGestureListener listener = new LJNativeOnGestureListener(42L);
		control.setGestureListener(listener);
		long t = SystemClock.uptimeMillis();
		// Before InitPaintControl the control does not take touches, so dispatch returns false.
		assertFalse(control.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 10, 10)));
		control.InitPaintControl(7L);

		assertStrokeTapAndHandlerGuard(control, listener, t + 1000);
		// Other actions and a disabled view are not handled
		assertFalse(control.dispatchTouchEvent(touch(t + 6000, MotionEvent.ACTION_CANCEL, 70, 70)));
		control.setEnabled(false);
		assertFalse(control.dispatchTouchEvent(touch(t + 8000, MotionEvent.ACTION_DOWN, 90, 90)));
	}

	@Test
	public void destroyPaintControlStopsTouchesAndPendingGestures() throws Exception
	{
		control.setGestureListener(new LJNativeOnGestureListener(42L));
		control.InitPaintControl(7L);
		long t = SystemClock.uptimeMillis();
		// The DOWN is posted and the detector schedules a show press and a long press
		assertTrue(control.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 10, 10)));
		java.lang.reflect.Method destroy = LJOpenGLControl.class.getDeclaredMethod("DestroyPaintControl");
		destroy.setAccessible(true);
		destroy.invoke(control);
		// Clearing the log after the destroy leaves only the calls made afterwards, and there must
		// be none.
		ShadowLog.clear();

		// Two seconds of main-looper time run the posted DOWN and the detector's pending show
		// press and long press, and none of them reach native code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(control.dispatchTouchEvent(touch(t + 3000, MotionEvent.ACTION_DOWN, 10, 10)));
		assertEquals(0, nativeCalls().size());
	}
}
