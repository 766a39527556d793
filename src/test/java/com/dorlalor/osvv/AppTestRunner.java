/*
 * Runs the tests under Robolectric but leaves org.apache.http to the test class path.
 */
package com.dorlalor.osvv;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from the class path: android-all holds a few legacy
 * classes of that package (SSLSocketFactory among them) that do not fit the httpclient 4.5 that
 * JSONManager's DefaultHttpClient runs on.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage makes Robolectric's instrumenting class loader defer these classes
        // to the class path.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
