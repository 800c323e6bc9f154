package com.midadex.library;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewParent;

import com.midadex.R;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Rendering runs on GLSurfaceView's own thread through LJOpenGLRenderer. This view only configures
 * EGL and routes touch input.
 */
public class LJOpenGLControlWithRenderer extends android.opengl.GLSurfaceView
	implements SurfaceHolder.Callback
{
	// Loads the native library
	static
	{
		System.loadLibrary("native-activity");
	}

	// Native method for touch events
	public native void nativeOnTouch(long pControl, MotionEvent ev);

	// Native method for updating the number of on-screen touch pointers
	public native void nativeUpdatePointerCount(long pControl, int iCount);

	//Fields
	private Context context;
	/**
	 * Static so that the static nested ConfigChooser and ContextFactory can log with it.
	 */
	private static String TAG = "LJOpenGLControl";
	private static final boolean DEBUG = false;
	private long pWindow;
	/**
	 * Read once in InitPaintControl. Later changes to the tag do not reach the renderer.
	 */
	private long lControl;
	private LJNativeOnGestureListener gestureListener;
	private LJNativeOnScaleGestureListener scaleGestureListener;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private LJOpenGLRenderer renderer;
	private boolean bInitialized;
	/**
	 * False when an enclosing LJScrollView owns the scale detector, so this view does not feed it
	 * as well.
	 */
	private boolean bHandleScaleEvent = true;
	private boolean bIsOpaque = true;
	/**
	 * When true, onTouchEvent skips both detector passes in the capture branch and stops the
	 * parent from intercepting.
	 */
	private boolean bIsCapture = false;
	/**
	 * Set once a scale gesture is in progress, and cleared when the next gesture starts. While
	 * true, the first gesture-detector pass is skipped.
	 */
	private boolean bScaling = false;


	/**
	 * Constructor using the maximum available depth buffer size
	 *
	 * @param context The context that the control is part of
	 */
	public LJOpenGLControlWithRenderer(Context context)
	{
		super(context);

		this.context = context;

		// Computed before init because GLSurfaceView requires the config chooser, context factory
		// and client version to be set before setRenderer.
		int depthSize = GetMaxDepthBufferSize();
		init(depthSize, 0);
		getHolder().addCallback(this);
		bInitialized = false;
		pWindow = 0;
		lControl = 0;
	}

	/**
	 * Constructor with explicit depth and stencil buffer sizes
	 *
	 * @param context The context that the control is part of
	 * @param depthSize Minimum depth buffer size
	 * @param stencilSize Minimum stencil buffer size
	 */
	public LJOpenGLControlWithRenderer(Context context, int depthSize, int stencilSize)
	{
		super(context);

		this.context = context;

		// The depth and stencil values are minimums. The colour channels must be exactly 8 bits
		// each.
		init(depthSize, stencilSize);
		getHolder().addCallback(this);
		bInitialized = false;
		pWindow = 0;
		lControl = 0;
	}

	/**
	 * Finds the maximum depth buffer size of the configs that the ConfigChooser can take
	 *
	 * @return integer of the buffer size
	 */
	private int GetMaxDepthBufferSize()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int versionArray[] = new int[2];
		egl.eglInitialize(eglDisplay, versionArray);
		int iMaxBufferSize = 0;

		// Instantiate the EGLConfig array
		int numConfigs = 100;
		// At most 100 configs are examined; any beyond that are ignored.
		EGLConfig[] configArray = new EGLConfig[numConfigs];

		// Holds the number of configs
		int[] iNumConfigs = new int[numConfigs];

		// Get the OpenGL ES 2 configurations, the ones the ConfigChooser picks from
		egl.eglChooseConfig(eglDisplay, ConfigChooser.s_configAttribs2, configArray, numConfigs, iNumConfigs);

		// Loop through the configurations
		for (int index = 0; index < numConfigs; ++index)
		{
			int[] buffer = new int[1];

			// leave after all configurations have been iterated through
			if (configArray[index] == null)
				break;

			egl.eglGetConfigAttrib(eglDisplay, configArray[index], EGL10.EGL_DEPTH_SIZE, buffer);
			// Keeps the largest depth of the configs with the 8888 colour that init asks for, so the
			// chooser finds one. Example: RGB888 with 24 bits and RGBA8888 with 16 give 16. With no
			// such configs the result is 0.
			if ((buffer[0] > iMaxBufferSize) && (new ConfigChooser(8, 8, 8, 8, 0, 0)
				.chooseConfig(egl, eglDisplay, new EGLConfig[]{configArray[index]}) != null))
				iMaxBufferSize = buffer[0];
		} // for

		// Return the depth buffer size
		return iMaxBufferSize;
	} // GetMaxDepthBufferSize()

	/**
	 * To be called from the constructor
	 */
	private void init(int depthSize, int stencilSize)
	{
		//Setting the context factory for the GL view to the newly instantiated static class
		setEGLContextFactory(new ContextFactory());

		//Setting the config chooser for the GLView, specifying RGBA color sizes
		//and checking for depth and stencil
		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, depthSize, stencilSize));

		//Set the GLSurfaceView "target" to version 2
		setEGLContextClientVersion(2);

		renderer = new LJOpenGLRenderer();

		// Must come last. The setters above throw IllegalStateException once a renderer is set.
		setRenderer(renderer);
	} //init

	public boolean isReady()
	{
		// renderer is always non-null here, since both constructors run init.
		return renderer.isReady();
	}

	/**
	 * Report all pending errors from the EGL
	 *
	 * @param name        String describing where the check is made
	 * @param egl         Pointer to the EGL
	 */
	private static void checkEglError(String name, EGL10 egl)
	{
		int error;
		// Each eglGetError call returns and clears the pending error, so the loop ends at
		// EGL_SUCCESS.
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
		{
			Log.e(TAG, String.format("%s: EGL error: 0x%x", name, error));
		}
	} //checkEglError

	/**
	 * Configuration Chooser class
	 * Contains inner class to select the OpenGLES configurations
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;
		private static int EGL_OPENGL_ES2_BIT = 4;
		/**
		 * eglChooseConfig treats these sizes as minimums. This spec only filters for at least 4
		 * bits per colour with ES 2 support; exact sizes are checked in Java.
		 */
		private static int[] s_configAttribs2 = new int[]{EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
		private int[] mValue = new int[1];

		/**
		 * Constructor
		 * Sets all the buffers sizes based off the parameters
		 *
		 * @param r Integer for the red buffer size
		 * @param g Integer for the green buffer size
		 * @param b Integer for the blue buffer size
		 * @param a Integer for the alpha buffer size
		 * @param depth Integer for the depth buffer size
		 * @param stencil Integer for the stencil buffer size
		 */
		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
		{
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;
			mStencilSize = stencil;
		}

		/**
		 * EGLConfig chooser
		 *
		 * @param egl Pointer to the EGL
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// Get the number of configurations that match our Specification
			int[] num_config = new int[1];
			// With a null array, this first call only reports how many configs match.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0)
			{
				// Thrown on the GL thread when no ES 2 config exists.
				throw new IllegalArgumentException("No configs match configSpec");
			}

			// Allocate then read the array of qualifying configurations
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
			// Choose the best configuration using the helper method
			return chooseConfig(egl, display, configs);
		} //chooseConfig

		/**
		 * Sets the configurations with the selected settings
		 *
		 * @param egl Pointer to the EGL
		 * @param display Pointer to the EGLDisplay
		 * @param configs Pointer to the EGLConfig(s)
		 */
		public EGLConfig chooseConfig(EGL10 egl,
			EGLDisplay display, EGLConfig[] configs)
		{
			for (EGLConfig config : configs)
			{
				// A failed query yields 0, which passes only if the requested minimum is also 0.
				int d = findConfigAttrib(egl, display, config,
					EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config,
					EGL10.EGL_STENCIL_SIZE, 0);

				//If matching depth and stencil
				if ((d >= mDepthSize) && (s >= mStencilSize))
				{
					//Initialize the variable for finding the best configuration
					int r = findConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);

					//If matching RGB&A
					if ((r == mRedSize) && (g == mGreenSize)
						&& (b == mBlueSize) && (a == mAlphaSize))
					{
						// The first match in EGL's order is returned; later matches are not
						// compared.
						return config;
					} //if
				} //if
			} //for
			// Returned when no config has both enough depth and stencil and exact 8888 colour.
			return null;
		} //chooseConfig

		/**
		 * Specific config attribute
		 *
		 * @param egl Pointer to the EGL
		 * @param display Pointer to the EGLDisplay
		 * @param config Pointer to the EGLConfig
		 * @param attribute Integer of the attribute
		 * @param defaultValue Integer for the attribute default value
		 */
		private int findConfigAttrib(EGL10 egl,
			EGLDisplay display, EGLConfig config,
			int attribute, int defaultValue)
		{
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
			{
				return mValue[0];
			}
			return defaultValue;
		} //findConfigAttrib

		/**
		 * Prints out configurations
		 *
		 * @param egl Pointer to the EGL
		 * @param display Pointer to the EGLDisplay
		 * @param configs Pointer to the EGLConfigs
		 */
		private void printConfigs(EGL10 egl,
			EGLDisplay display, EGLConfig[] configs)
		{
			int numConfigs = configs.length;
			Log.w(TAG, String.format("%d configurations", numConfigs));
			for (int i = 0; i < numConfigs; i++)
			{
				Log.w(TAG, String.format("Configuration %d:\n", i));
				printConfig(egl, display, configs[i]);
			}
		} //printConfigs

		/**
		 * Prints out the details of a configuration
		 *
		 * @param egl Pointer to the EGL
		 * @param display Pointer to the EGLDisplay
		 * @param config Pointer to the EGLConfig
		 */
		private void printConfig(EGL10 egl,
			EGLDisplay display, EGLConfig config)
		{
			// Parallel to attributeNames below; both arrays must keep the same order and length.
			int[] attributes =
				{
					EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE,
					EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE,
					EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE,
					EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT,
					EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL,
					EGL10.EGL_MAX_PBUFFER_HEIGHT,
					EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH,
					EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID,
					EGL10.EGL_NATIVE_VISUAL_TYPE,
					12336, // EGL_PRESERVED_RESOURCES
					EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE,
					EGL10.EGL_TRANSPARENT_RED_VALUE,
					EGL10.EGL_TRANSPARENT_GREEN_VALUE,
					EGL10.EGL_TRANSPARENT_BLUE_VALUE,
					12345, // EGL_BIND_TO_TEXTURE_RGB
					12346, // EGL_BIND_TO_TEXTURE_RGBA
					12347, // EGL_MIN_SWAP_INTERVAL
					12348, // EGL_MAX_SWAP_INTERVAL
					EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE,
					EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE,
					12354 // EGL_CONFORMANT
				}; //attributes

			String[] attributeNames =
				{
					"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE",
					"EGL_BLUE_SIZE", "EGL_GREEN_SIZE",
					"EGL_RED_SIZE", "EGL_DEPTH_SIZE",
					"EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT",
					"EGL_CONFIG_ID", "EGL_LEVEL",
					"EGL_MAX_PBUFFER_HEIGHT",
					"EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH",
					"EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
					"EGL_NATIVE_VISUAL_TYPE",
					"EGL_PRESERVED_RESOURCES",
					"EGL_SAMPLES", "EGL_SAMPLE_BUFFERS",
					"EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE",
					"EGL_TRANSPARENT_RED_VALUE",
					"EGL_TRANSPARENT_GREEN_VALUE",
					"EGL_TRANSPARENT_BLUE_VALUE",
					"EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
					"EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL",
					"EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE",
					"EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE",
					"EGL_CONFORMANT"
				}; //attributeNames

			int[] value = new int[1];
			for (int i = 0; i < attributes.length; i++)
			{
				int attribute = attributes[i];
				String name = attributeNames[i];
				if (egl.eglGetConfigAttrib(display, config, attribute, value))
				{
					Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
				} else
				{
					// Drain any pending EGL errors
					while (egl.eglGetError() != EGL10.EGL_SUCCESS)
					{
						// Draining keeps a failed attribute query from showing up in a later
						// checkEglError.
						;
					}
				} //config.attribute
			} //for
		} //printConfig
	} //ConfigChooser

	/**
	 * Context factory class
	 */
	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		/**
		 * Creates a EGL context
		 *
		 * @param egl Pointer to the EGL
		 */
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
		{
			Log.w(TAG, "creating OpenGL ES 2.0 context");
			// Clears any earlier errors so the check after creation reports only this call's
			// failures.
			checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			// EGL_NO_CONTEXT means no resources are shared with another context.
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		} //createContext

		/**
		 * Destroys a EGL context
		 *
		 * @param egl Pointer to the EGL
		 * @param display Pointer to the EGLDisplay
		 * @param context Pointer to the EGLContext
		 */
		public void destroyContext(EGL10 egl, EGLDisplay display,
			EGLContext context)
		{
			egl.eglDestroyContext(display, context);
		} //destroyContext
	} //ContextFactory

	/**
	 * Initialize the control, after this is called
	 * all of the public methods are available
	 *
	 * @param pWindow Pointer to the native paint window
	 */
	public void InitPaintControl(long pWindow)
	{
		this.pWindow = pWindow;
		// The tag must be set before this call, since its value is cached and passed to the
		// renderer only here.
		lControl = getControlPointer();
		bInitialized = true;
		renderer.SetControlID(lControl);
	} //InitPaintControl

	/**
	 * Destroy the control, after this is called
	 * none of the public interface is available
	 */
	private void DestroyPaintControl()
	{
		// Stops touch handling and any posted runnables. bInitialized and lControl keep their
		// values.
		pWindow = 0;
		if (gestureListener != null)
		{
			gestureListener.Destroy();
			gestureListener = null;
		}
	} //DestroyPaintControl

	/**
	 * Check to see if the control has been initialized
	 */
	public boolean isSurfaceValid()
	{
		// Reports only whether InitPaintControl has run, not the state of the GL surface.
		return bInitialized;
	} //isSurfaceValid


	/**
	 * Get the control pointer
	 *
	 * @return The control pointer
	 */
	private long getControlPointer()
	{
		long pControl = 0;

		Object tag = getTag(R.id.PAINT_CONTROL_PTR_KEY);
		if (tag != null)
		{
			pControl = (Long) tag;
		}

		return pControl;
	} //getControlPointer

	/**
	 * The scroll view that surrounds this view
	 * If one isn't found return null
	 */
	public static View findParentScrollView(View view)
	{
		// Returns the nearest LJScrollView ancestor. Returns null when a non-View parent is
		// reached or the view is detached.
		while (view != null)
		{
			ViewParent viewParent = view.getParent();
			View parent = null;

			if (viewParent instanceof View)
			{
				parent = (View) viewParent;
			} else
			{
				return null;
			}

			if (parent instanceof LJScrollView)
			{
				return parent;
			} else
			{
				view = parent;
			}
		}
		return null;
	} //findParentScrollView

	public void setGestureListener(android.view.GestureDetector.OnGestureListener listener)
	{
		gestureDetector = new android.view.GestureDetector(listener);
		gestureListener = (LJNativeOnGestureListener) listener;
	} //setGestureListener

	// Set the scale gesture listener and create its detector
	public void setScaleGestureListener(android.view.ScaleGestureDetector.OnScaleGestureListener listener)
	{
		// Uses the context saved by the constructor, which a ScaleGestureDetector requires.
		scaleGestureDetector = new ScaleGestureDetector(context, listener);
		scaleGestureListener = (LJNativeOnScaleGestureListener) listener;

		// Look for a ScrollView, if we find one register our scale gesture event
		View scrollView = findParentScrollView(this);
		if (scrollView != null)
		{
			// The scroll view is only found if this view is already attached when the listener is
			// set.
			bHandleScaleEvent = false;
			((LJScrollView) scrollView).setScaleGestureDetector(scaleGestureDetector);
		} else
		{
			// Otherwise handle our own scale event
			bHandleScaleEvent = true;
		}
	} //setScaleGestureListener

	// Override onTouch event
	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev)
	{
		//ensure that a window handle exists
		if (pWindow == 0)
		{
			return false;
		}

		//ensure that the control is enabled
		if (!this.isEnabled())
		{
			return false;
		}

		//get the pointer to the control
		Object tag = getTag(R.id.PAINT_CONTROL_PTR_KEY);
		if (tag == null)
		{
			return false;
		}

		long pControl = ((Long) tag).longValue();
		nativeUpdatePointerCount(pControl, ev.getPointerCount());

		// A new gesture starts without a pinch
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			bScaling = false;

		if (bIsCapture)
		{
			// Prevent the parent from intercepting touch events while capturing
			this.getParent().requestDisallowInterceptTouchEvent(true);
		} else
		{
			if (bHandleScaleEvent)
			{
				if (scaleGestureDetector != null)
				{
					//If there is a scale gesture, return true
					if (scaleGestureDetector.onTouchEvent(ev))
					{
						// The return value alone is not enough to claim the event. Only a gesture
						// actually in progress takes priority over taps and flings.
						if (scaleGestureDetector.isInProgress())
						{
							// Only accept scale events if they are in progress
							// Event has priority over tap and fling events
							bScaling = true;
							return true;
						}
					}
				}
			}

			if (!bScaling)
			{
				if (gestureDetector != null)
				{
					// If there is a gesture, disallow touch action
					// Event will have priority over MOVE event
					if (gestureDetector.onTouchEvent(ev))
					{
						this.getParent().requestDisallowInterceptTouchEvent(true);
						return true;
					}
				}
			}
		}

		// Runs only on the paths that skip the pass above: capture mode and scaling.
		if ((bIsCapture || bScaling) && (gestureDetector != null))
		{
			if (gestureDetector.onTouchEvent(ev))
				return true;
		}

		// if the control of pointer is move, return true
		if (ev.getAction() == android.view.MotionEvent.ACTION_MOVE)
		{
			// MOVE events go to native code synchronously with the original event.
			nativeOnTouch(pControl, ev);
			return true;
		}

		// Check that the event is a tap-related event
		// If the control of pointer is not tap-related, exit safely
		if ((ev.getAction() != android.view.MotionEvent.ACTION_DOWN) &&
			(ev.getAction() != android.view.MotionEvent.ACTION_UP))
			return false;

		// Clear history to call 'down' method without
		// initializing multiple move events
		final MotionEvent newEvent = android.view.MotionEvent.obtainNoHistory(ev);

		//post the modified motion event to the GUI thread
		post(
			new Runnable()
			{
				// This runs later on the UI thread, so pWindow is checked again. While
				// isTouchHandlerActive is set, the event is dropped.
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
	}// onTouchEvent
} //LJOpenGLControlWithRenderer
