package ru.lanneria.radio;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.IOException;

import stubserver.StubServer;

/**
 * Robolectric as the app's host: the stub server runs (once per JVM, outside the sandbox) and the
 * settings point the app at it before any application starts.
 */
public class HostRunner extends RobolectricTestRunner {

    private static StubServer server;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            server();
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(new File("stubs/server/data.json"));
            server.useForApp();
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquireClass(HostRunner.class)
                .build();
    }
}
