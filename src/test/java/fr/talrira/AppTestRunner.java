package fr.talrira;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Gives each test a sandbox of its own, as each run of the app gets a process of its own: the
 * app keeps its state in static singletons that start once per process. The replacement server
 * stays outside the sandboxes, so one server serves the whole run.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static int sSandboxes = 0;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("replacement.")
                .doNotAcquireClass("fr.talrira.Sandbox" + sSandboxes++)
                .build();
    }
}
