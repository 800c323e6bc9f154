/*
 * Test-only replacement of android-all's EGLContextImpl, part of the EGL device stand-in: EGL10's
 * constant EGL_NO_CONTEXT is one, and the real one builds a native GLImpl that Robolectric cannot
 * load. It has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	/**
	 * The handle is ignored here, while the real class keeps it and compares contexts by it.
	 */
	public EGLContextImpl(long ctx)
	{
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}
