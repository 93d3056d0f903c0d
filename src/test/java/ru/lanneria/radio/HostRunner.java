/*
 * Runner used by the app's tests. Its constructor ensures that one StubServer runs in the JVM and
 * that the app's settings point at it. beforeTest switches on content provider installation for
 * each test's environment. The class loader configuration keeps the stubserver package and this
 * class out of Robolectric's instrumented loader, so every sandbox shares the same static server
 * field.
 */
package ru.lanneria.radio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import stubserver.StubServer;

/**
 * Robolectric as the app's host: the stub server runs (once per JVM, outside the sandbox) and the
 * settings point the app at it before any application starts. As on a device, each application's
 * content providers are installed before its onCreate, so that none a previous test's threads
 * made, on that test's data, is used.
 */
public class HostRunner extends RobolectricTestRunner {

    /**
     * Shared by all test classes and guarded by the synchronized server().
     */
    private static StubServer server;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            server();
        } catch (IOException e) {
            // A server that cannot start fails the whole test class.
            throw new InitializationError(e);
        }
    }

    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            // The data file path is relative to the working directory.
            server = StubServer.start(new File("stubs/server/data.json"));
            // useForApp runs only once, right after the server starts.
            server.useForApp();
        }
        return server;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // setInstallContentProviders is called by reflection, and before super.beforeTest, which
        // sets up the application that needs the providers.
        ReflectionHelpers.callInstanceMethod(((AndroidSandbox) sandbox).getTestEnvironment(),
                "setInstallContentProviders", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without these exclusions, each sandbox would load its own copies of HostRunner and the
        // server classes, each with its own null server field.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquireClass(HostRunner.class)
                .build();
    }
}
