/*
 * Test-only replacement of android-all's EGLContext, part of the EGL device stand-in: it comes
 * before android-all on the test class path, and getEGL() returns the stand-in (EGLStandIn)
 * instead of the native EGLImpl that Robolectric cannot load.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	public static EGL getEGL()
	{
		return EGLStandIn.EGL;
	}

	public abstract GL getGL();
}
