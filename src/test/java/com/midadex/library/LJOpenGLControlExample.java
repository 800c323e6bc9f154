/*
 * Runs the native program's JNI steps by hand under Robolectric. After each step it prints only
 * the EGL and GL calls recorded in EGLStandIn and the native-activity log lines added since the
 * previous step. The steps share one activity and run in order: layout, binding each control to
 * its pointer, surface creation and size change, painting, touches, then surface teardown. Each
 * step depends on the ones before it.
 */
package com.midadex.library;

import static com.midadex.library.LJOpenGLControlTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.midadex.R;

import java.util.List;

import javax.microedition.khronos.egl.EGLStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 The native program's part, done by hand: both controls inside an LJScrollView, bound to their
 native controls, their surfaces' lifecycle, a tap, a stroke and a pinch. Each step prints what the
 EGL stand-in and the native stand-in received.
 */
@RunWith(LJTestRunner.class)
public class LJOpenGLControlExample
{
	/**
	 * These are cursors into EGLStandIn.calls and the native-activity log, counting how many
	 * entries report has already printed.
	 */
	private int iEglSeen;
	private int iNativeSeen;

	private void report(String step)
	{
		System.out.println("-- " + step);
		// The loop advances the field itself. With iEglSeen at 3 and 5 recorded calls, it prints
		// calls 3 and 4 and leaves the cursor at 5 for the next step.
		for (; iEglSeen < EGLStandIn.calls.size(); iEglSeen++)
		{
			System.out.println("   EGL    " + EGLStandIn.calls.get(iEglSeen));
		}
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("native-activity");
		for (; iNativeSeen < log.size(); iNativeSeen++)
		{
			System.out.println("   native " + log.get(iNativeSeen).msg);
		}
	}

	@Test
	public void run() throws InterruptedException
	{
		// calls and configs are static, so they are reset before this run records anything.
		EGLStandIn.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LJOpenGLControlWithRenderer rendered = new LJOpenGLControlWithRenderer(activity);
		LJOpenGLControl control = new LJOpenGLControl(activity);
		// In when-dirty mode the GL thread draws only when asked or when its surface changes,
		// rather than continuously.
		rendered.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		LJScrollView scrollView = new LJScrollView(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(rendered, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
		layout.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
		scrollView.addView(layout);
		activity.setContentView(scrollView);
		// Idling the main looper runs pending main-thread work, such as layout, before any pointer
		// is bound.
		shadowOf(Looper.getMainLooper()).idle();

		// What the native program does through JNI for each control
		rendered.setTag(R.id.PAINT_CONTROL_PTR_KEY, 2002L);
		// The native calls that follow carry the tag's 2002, not the 2L passed here, as the
		// reports show.
		rendered.InitPaintControl(2L);
		rendered.setGestureListener(new LJNativeOnGestureListener(2002L));
		rendered.setScaleGestureListener(new LJNativeOnScaleGestureListener(2002L));
		control.setTag(R.id.PAINT_CONTROL_PTR_KEY, 1001L);
		control.InitPaintControl(1L);
		control.setGestureListener(new LJNativeOnGestureListener(1001L));
		report("controls created (1001: LJOpenGLControl, 2002: LJOpenGLControlWithRenderer) and bound");

		// The size 320x300 matches the 300-pixel height each control was given in the layout.
		LJOpenGLControlTest.surfaceCreated(control).emitSurfaceChanged(0, 320, 300);
		LJOpenGLControlTest.surfaceCreated(rendered).emitSurfaceChanged(0, 320, 300);
		// startPaint and endPaint frame one paint on the calling thread; its EGL and GL calls
		// appear in the next report.
		control.startPaint();
		control.endPaint();
		// 2002 draws on its own GL thread, so the main thread polls for that draw for up to about
		// 5 seconds before reporting.
		LJOpenGLControlWithRendererTest.waitFor(() -> LJOpenGLControlTest.nativeCalls().contains("nativeOnDraw pControl=2002"));
		report("surfaces created and changed to 320x300; a frame painted on 1001, and drawn by 2002's GL thread");

		long t = SystemClock.uptimeMillis();
		control.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50, 50));
		control.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, 50, 50));
		// DOWN and UP are posted to the main looper rather than sent at once, so idling delivers
		// them before the report.
		shadowOf(Looper.getMainLooper()).idle();
		report("a tap on 1001");

		control.dispatchTouchEvent(touch(t + 1000, MotionEvent.ACTION_DOWN, 10, 10));
		// The MOVE, a second after DOWN, reaches native code at once, while DOWN and UP wait for
		// the idle below.
		control.dispatchTouchEvent(touch(t + 2000, MotionEvent.ACTION_MOVE, 10, 100));
		control.dispatchTouchEvent(touch(t + 2100, MotionEvent.ACTION_UP, 10, 100));
		shadowOf(Looper.getMainLooper()).idle();
		report("a stroke on 1001");

		// The pinch is dispatched to the scroll view, not the control, so LJScrollView's scale
		// detector sees both fingers.
		LJOpenGLControlWithRendererTest.pinch(scrollView, t + 3000);
		report("a pinch on 2002, through the scroll view");

		LJOpenGLControlTest.surfaceDestroyed(control);
		LJOpenGLControlTest.surfaceDestroyed(rendered);
		report("surfaces destroyed");
		// Detaching ends 2002's GL thread
		activity.setContentView(new LinearLayout(activity));
	}
}
