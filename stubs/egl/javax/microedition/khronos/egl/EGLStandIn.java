/*
 * Stand-in for the GPU's EGL and GL, which Robolectric does not have; for tests and the example.
 * EGL answers from a small fixed table of configs, all OpenGL ES 2: eglChooseConfig returns those
 * meeting each requested minimum (with a null array it only counts), eglGetConfigAttrib reads the
 * table. Displays, surfaces and contexts are plain objects; as on a device, a call given a null
 * display throws IllegalArgumentException. eglGetError always returns EGL_SUCCESS. Every EGL call
 * and every call on a context's GL is recorded in calls, as its name and arguments. It sits in a
 * javax package so that Robolectric's sandbox and the test class path share one copy.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLStandIn implements InvocationHandler
{
	private static final int EGL_OPENGL_ES2_BIT = 4;

	// Attributes of each config, in this order
	private static final int[] ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
		EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};

	// RGB565; RGBA8888 depth 16; RGB888 depth 24; RGBA8888 depth 24 stencil 8
	public static final int[][] DEFAULT_CONFIGS = {{5, 6, 5, 0, 0, 0}, {8, 8, 8, 8, 16, 0}, {8, 8, 8, 0, 24, 0},
		{8, 8, 8, 8, 24, 8}};

	// The device's configs; a test may give its own table
	public static int[][] configs = DEFAULT_CONFIGS;

	// Every EGL and GL call, in order
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	public static final EGL10 EGL = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
		new Class<?>[]{EGL10.class}, new EGLStandIn());

	private static final GL10 GL_10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
		new Class<?>[]{GL10.class}, new EGLStandIn());

	private static final EGLDisplay DISPLAY = new EGLDisplay()
	{
		public String toString()
		{
			return "display";
		}
	};

	// A config is its row of the table
	private static class Config extends EGLConfig
	{
		final int[] row;

		Config(int[] row)
		{
			this.row = row;
		}

		public String toString()
		{
			return "config" + Arrays.toString(row);
		}
	}

	// Back to the default table, with no calls recorded
	public static void reset()
	{
		configs = DEFAULT_CONFIGS;
		calls.clear();
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Exception
	{
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		String name = method.getName();
		if (args != null && args[0] == null && method.getParameterTypes()[0] == EGLDisplay.class)
			throw new IllegalArgumentException(name);
		try
		{
			return answer(name, args, method.getReturnType());
		} finally
		{
			// Recorded once answered, with the arrays it filled
			calls.add(name + Arrays.deepToString(args == null ? new Object[0] : args));
		}
	} //invoke

	private static Object answer(String name, Object[] args, Class<?> returnType)
	{
		switch (name)
		{
			case "eglGetDisplay":
				return DISPLAY;
			case "eglInitialize":
				if (args[1] != null)
				{
					((int[]) args[1])[0] = 1;
					((int[]) args[1])[1] = 4;
				}
				return true;
			case "eglGetError":
				return EGL10.EGL_SUCCESS;
			case "eglChooseConfig":
				return list((int[]) args[1], (EGLConfig[]) args[2], (Integer) args[3], (int[]) args[4]);
			case "eglGetConfigAttrib":
				return attribute(((Config) args[1]).row, (Integer) args[2], (int[]) args[3]);
			// Any native window and attribute list is accepted, where real EGL fails for a window
			// it cannot use.
			case "eglCreateWindowSurface":
				return new EGLSurface()
				{
					public String toString()
					{
						return "surface";
					}
				};
			case "eglCreateContext":
				// A context needs a config
				if (args[1] == null)
					return EGL10.EGL_NO_CONTEXT;
				return new EGLContext()
				{
					public GL getGL()
					{
						return GL_10;
					}

					public String toString()
					{
						return "context";
					}
				};
		}
		// Every other EGL or GL call, such as eglMakeCurrent, eglSwapBuffers or glViewport, does
		// nothing and returns true, 0 or null, unlike the real ones.
		if (returnType == boolean.class)
			return true;
		return returnType == int.class ? 0 : null;
	} //answer

	// Gives the configs that meet each requested minimum; with no array it only counts
	private static boolean list(int[] spec, EGLConfig[] out, int size, int[] count)
	{
		int found = 0;
		// Matches come back in table order, while real eglChooseConfig returns them sorted by its
		// own rules.
		for (int[] row : configs)
		{
			boolean bMatch = true;
			int[] value = new int[1];
			for (int i = 0; spec[i] != EGL10.EGL_NONE; i += 2)
			{
				bMatch &= attribute(row, spec[i], value) && value[0] >= spec[i + 1];
			}
			if (!bMatch)
				continue;
			if (out != null)
			{
				if (found == size)
					break;
				out[found] = new Config(row);
			}
			found++;
		}
		count[0] = found;
		return true;
	} //list

	private static boolean attribute(int[] row, int attribute, int[] value)
	{
		if (attribute == EGL10.EGL_RENDERABLE_TYPE)
		{
			value[0] = EGL_OPENGL_ES2_BIT;
			return true;
		}
		if (attribute == EGL10.EGL_BUFFER_SIZE)
		{
			value[0] = row[0] + row[1] + row[2] + row[3];
			return true;
		}
		for (int i = 0; i < ATTRIBUTES.length; i++)
		{
			if (ATTRIBUTES[i] == attribute)
			{
				value[0] = row[i];
				return true;
			}
		}
		return false;
	} //attribute
} //class EGLStandIn
