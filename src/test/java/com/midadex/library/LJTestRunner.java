/*
 * Extends the Robolectric test runner only to change which class loader supplies
 * javax.microedition.khronos.opengles.GL; every other class loads as Robolectric's default
 * configuration decides.
 */
package com.midadex.library;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 The one Robolectric runner of the tests and the example
 Robolectric always loads javax.microedition.khronos.opengles.GL into its sandbox; this runner
 leaves it to the test class path, where the EGL stand-in's GL and EGLContext find the same one.
 */
public class LJTestRunner extends RobolectricTestRunner
{
	public LJTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// Every setting of the default configuration is copied into a new one, because
		// shouldAcquire can only be overridden through an anonymous subclass.
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
			b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
			b.packagesToNotInstrument, b.classesToNotInstrumentRegex)
		{
			@Override
			public boolean shouldAcquire(String name)
			{
				// Only the exact name is excluded; GL10 and the rest of the package still follow
				// super.shouldAcquire.
				return !name.equals("javax.microedition.khronos.opengles.GL") && super.shouldAcquire(name);
			}
		};
	}
}
