package fr.talrira;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

import replacement.TestServer;

/**
 * Gives each test a sandbox of its own, as each run of the app gets a process of its own: the
 * app keeps its state in static singletons that start once per process. The replacement server
 * stays outside the sandboxes, so one server serves the whole run; it is made fresh before the app
 * of each test starts. The app's classes go through
 * Robolectric's instrumentation, which makes every class public: the JVM, unlike Android's runtime,
 * refuses reflective calls to public methods of non-public classes (EventBus subscribers that are
 * anonymous classes, Bundleable.Extractor on nested classes).
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static int sSandboxes = 0;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        TestServer.fresh();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("replacement.")
                .addInstrumentedPackage("fr.talrira.")
                .addInstrumentedPackage("com.uncopt.")
                .doNotAcquireClass("fr.talrira.Sandbox" + sSandboxes++)
                .build();
    }
}
