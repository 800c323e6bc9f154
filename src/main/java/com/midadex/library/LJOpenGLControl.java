package com.midadex.library;

import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.midadex.R;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 A SurfaceView that can be used as an OpenGL surface
 This provides a subclass of SurfaceView, with various helper methods
 */
public class LJOpenGLControl extends SurfaceView
	implements SurfaceHolder.Callback
{
	// Fixed to create OpenGL ES 2 context for now
	private static final int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Key for the client-version attribute; surfaceCreated pairs it with the value 2. This must
	 * agree with the ES 2 renderable bit requested in the config.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	// Pointer to the Paint Window object
	private long pWindow;

	//Boolean to detect when the surface is ready to be used
	private boolean bReady = false;
	/**
	 * Cleared in surfaceDestroyed and set in surfaceChanged. While it is false, startPaint sets a
	 * zero-size viewport.
	 */
	private boolean bIsSurfaceInitialized;
	/**
	 * Set by surfaceChanged and consumed by the next startPaint, so the viewport is resized once
	 * per size change.
	 */
	private boolean bIsSurfaceChanged;
	private int iViewWidth;
	private int iViewHeight;
	private GestureDetector gestureDetector;
	private LJNativeOnGestureListener gestureListener;

	//EGL handles
	private EGLSurface mEglSurface;
	private EGLDisplay mEglDisplay;
	private EGLContext mEglContext;

	// Native function to be called when the surface size has changed
	public native void nativeOnSurfaceChanged(long pControl);

	// Native function to be called when the surface is destroyed
	public native void nativeOnSurfaceDestroyed(long pControl);

	// Native function to be called when the view needs to be drawn
	public native void nativeOnDraw(long pControl, Canvas canvas);

	// Native function to be called when the view is touched
	public native void nativeOnTouch(long pControl, MotionEvent ev);

	public native void nativeUpdatePointerCount(long pControl, int iCount);


	/**
	 Construct a new LJOpenGLControl

	 @param context The context that the Control is part of
	 */
	public LJOpenGLControl(android.content.Context context)
	{
		super(context);
		// Without this registration, surfaceCreated never runs and no EGL display, surface or
		// context exists.
		getHolder().addCallback(this);
	}

	// Loads the native library
	static
	{
		// Runs once when the class loads. The native methods below cannot be called until this
		// library is loaded.
		System.loadLibrary("native-activity");
	}

	/**
	 EGLView callback - initialize

	 This method is called when the EGLView is initialized

	 @param pWindow The pWindow param from the JNI call that initialize this view
	 */
	public void InitPaintControl(long pWindow)
	{
		this.pWindow = pWindow;
	}

	/**
	 EGLView callback - destroy

	 This method is called when the EGLView is about to be destroyed,
	 This occurs during the destructor of the editor that created this view
	 */
	private void DestroyPaintControl()
	{
		// A zero pWindow makes getControlPointer return 0. It also makes onTouchEvent and
		// already-posted touch runnables return early.
		this.pWindow = 0;
		if (gestureListener != null)
		{
			gestureListener.Destroy();
			gestureListener = null;
		}
	}

	/**
	 Informs if the surface is valid (created) and should be painted on
	 */
	public boolean isSurfaceValid()
	{

		// mEglSurface handles the surface underlying the rendering
		return mEglSurface != null;
	}

	/**
	 Starts to paint an OpenGL frame when the surface has been changed
	 or when the surface has been intialized
	 */
	public void startPaint()
	{
		// The display is null before surfaceCreated, after a failed config choice and after
		// surfaceDestroyed. Painting is then a no-op.
		if (mEglDisplay == null)
		{
			return;
		}
		EGL10 egl = ((EGL10) EGLContext.getEGL());

		// Make the context current on the window surface
		egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		// surfaceChanged sets both flags, so this branch wins over the zero-viewport one. Example:
		// a change to 1080x1920 gives one glViewport(0, 0, 1080, 1920), and the flag is then
		// cleared.
		if (bIsSurfaceChanged)
		{
			bIsSurfaceChanged = false;
			GL10 gl = (GL10) mEglContext.getGL();

			// Updates the viewport of the surface being rendered
			gl.glViewport(0, 0, iViewWidth, iViewHeight);
			egl.eglSwapBuffers(mEglDisplay, mEglSurface);
		} else if (bIsSurfaceInitialized == false)
		{
			bIsSurfaceInitialized = true;
			GL10 gl = (GL10) mEglContext.getGL();
			gl.glViewport(0, 0, 0, 0);
			egl.eglSwapBuffers(mEglDisplay, mEglSurface);
		}
	}

	/**
	 Ends to paint an OpenGL frame. You should always make sure to call endPaint()
	 sometime after your startPaint() command
	 */
	public void endPaint()
	{
		if (mEglDisplay == null)
		{
			return;
		}
		EGL10 egl = ((EGL10) EGLContext.getEGL());
		egl.eglSwapBuffers(mEglDisplay, mEglSurface);
	}


	public void setGestureListener(android.view.GestureDetector.OnGestureListener listener)
	{
		// The cast below throws ClassCastException unless the listener is an
		// LJNativeOnGestureListener. By then the detector has already been replaced.
		gestureDetector = new android.view.GestureDetector(listener);
		gestureListener = (LJNativeOnGestureListener) listener;
	}

	// Scale gestures are not handled by this control
	public void setScaleGestureListener(android.view.ScaleGestureDetector.OnScaleGestureListener listener)
	{

	}

	// Overrides the surfaceChanged callback
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		this.iViewWidth = width;
		this.iViewHeight = height;
		bIsSurfaceChanged = true;
		// Setting this flag here stops a later startPaint from falling back to the zero-size
		// viewport.
		bIsSurfaceInitialized = true;
		// Passes 0 if InitPaintControl has not supplied a window yet.
		nativeOnSurfaceChanged(getControlPointer());
	}

	// Overrides the surfaceCreated callback
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		mEglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		// initialize the EGL display
		int[] version = new int[2];
		egl.eglInitialize(mEglDisplay, version);

		// Choose an 8-bit RGB configuration that supports OpenGL ES 2.0
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		int[] config_spec = new int[]{
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		// Set the configuration and check the results
		egl.eglChooseConfig(mEglDisplay, config_spec, configs, configs.length, num_config);
		// On failure the display is terminated and nulled, and no surface or context is made.
		// bReady and isSurfaceValid then stay false.
		if (num_config[0] <= 0)
		{
			Log.e("NCH", "LJOpenGLControl.surfaceCreated OpenGL ES 2.0 is not supported");
			egl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
			return;
		}
		int[] value = new int[1];

		// Queries the buffer size of the chosen configuration
		egl.eglGetConfigAttrib(mEglDisplay, configs[0], EGL10.EGL_BUFFER_SIZE, value);

		// Create the native window surface to be rendered to
		mEglSurface = egl.eglCreateWindowSurface(mEglDisplay, configs[0], surfaceHolder, null);
		int[] context_attrib = new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
		mEglContext = egl.eglCreateContext(mEglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, context_attrib);

		// Marks the surface as ready
		bReady = true;
	}

	/**
	 Informs whether the surface rendered to is ready
	 */
	public boolean isReady()
	{
		return bReady;
	}

	// Overrides the surfaceDestroyed callback
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		//Everything needs to be reinitialized for next time
		//Clears out surface handles
		bIsSurfaceInitialized = false;
		bReady = false;

		// Without a display (no surface made, or no config found) there is nothing to release
		if (mEglDisplay != null)
		{
			// Obtain the current EGL
			EGL10 egl = ((EGL10) EGLContext.getEGL());

			// clear the context from the EGL
			egl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

			// clear resources
			egl.eglDestroyContext(mEglDisplay, mEglContext);
			// Context and surface are destroyed only after being made non-current, and the display is
			// terminated last. The fields are nulled so startPaint and endPaint become no-ops.
			egl.eglDestroySurface(mEglDisplay, mEglSurface);
			egl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
			mEglSurface = null;
			mEglContext = null;
		}

		//Informs a native application that no surface is ready to be rendered to
		nativeOnSurfaceDestroyed(getControlPointer());
	}

	// Overrides the onDraw callback, for when its time to draw what has been rendered to
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		nativeOnDraw(getControlPointer(), canvas);
	} //onDraw

	/**
	 Gets the control pointer tag

	 This method gets the Paint Control tag (if it has been set) and casts it as a long
	 */
	private long getControlPointer()
	{
		long pControl = 0;

		// A control pointer is reported only after InitPaintControl; the tag alone is not enough.
		// The tag must be a Long, or the cast below throws.
		if (pWindow != 0)
		{
			Object tag = getTag(R.id.PAINT_CONTROL_PTR_KEY);
			if (tag != null)
			{
				pControl = (Long) tag;
			}
		}
		return pControl;
	} //getControlPointer

	// Overrides the onTouchEvent callback
	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev)
	{
		// If there is no Window, do nothing
		if (pWindow == 0)
			return false;

		// If the view is not enabled, do nothing
		if (!this.isEnabled())
			return false;

		// Pass any gestures that occur on the attached gesture detector
		if (gestureDetector != null)
		{
			// An event the detector consumes never reaches native code, and the pointer count is
			// not updated for it.
			if (gestureDetector.onTouchEvent(ev))
				return true;
		}

		// Check again if there is a Window, do nothing if there isn't
		if (pWindow == 0)
			return false;

		// Get the Paint Control pointer and exit if it is null
		Object tag = getTag(R.id.PAINT_CONTROL_PTR_KEY);
		if (tag == null)
			return false;

		// Assert that the pointer is a long object
		long pControl = ((Long) tag).longValue();
		// The count is sent before the action filter, so native code sees it for every action
		// type, including the ones dropped below.
		nativeUpdatePointerCount(pControl, ev.getPointerCount());

		// If the pointer event is MOVE
		if (ev.getAction() == android.view.MotionEvent.ACTION_MOVE)
			//Get the event and return true
		{
			// MOVE events go to native code synchronously with the original event, unlike DOWN and
			// UP, which are posted.
			nativeOnTouch(pControl, ev);
			return true;
		}

		// If the action is neither down nor up, return false
		if ((ev.getAction() != android.view.MotionEvent.ACTION_DOWN) &&
			(ev.getAction() != android.view.MotionEvent.ACTION_UP))
			return false;

		// Clear history to call 'down' method without
		// initializing multiple move events
		final MotionEvent newEvent = android.view.MotionEvent.obtainNoHistory(ev);

		//post the modified motion event to the GUI thread
		post
			(
				new Runnable()
				{
					// This runs later on the UI thread, so pWindow is checked again. While
					// isTouchHandlerActive is set, the event is dropped, and the flag is cleared
					// after native handling.
					public void run()
					{
						//check that the paint window is still valid
						if (pWindow == 0)
							return;

						//check that the gesture listener isn't null
						if (gestureListener != null)
						{
							//the native function will send up its own up action
							//so don't allow this event to send it up
							if (gestureListener.isTouchHandlerActive)
								return;

							//set the boolean that the touch handler is active
							gestureListener.isTouchHandlerActive = true;
						}

						//get the control pointer
						Object tag = getTag(R.id.PAINT_CONTROL_PTR_KEY);

						//check that there is a pointer
						if (tag != null)
						{
							//cast the pointer as a long object
							long pControl = ((Long) tag).longValue();

							//call the native on touch function
							// with the pointer to the paint control
							nativeOnTouch(pControl, newEvent);
						}

						//check to make sure the gesture listener isn't null
						if (gestureListener != null)
						{
							//clear out the gestureListener
							gestureListener.isTouchHandlerActive = false;
						}
					} //run
				}
			);

		//return true because the this is the response to the touch event
		return true;
	} //onTouchEvent
} //class LJOpenGLControl
