/*
 * Robolectric calls onSetupApplicationState before each test's application is set up. This plugin
 * clears, by reflection, the static state one application leaves behind in the JVM: the
 * ServiceLocator companion's instance and Picasso's singleton.
 */
package ru.lanneria.radio;

import com.squareup.picasso.Picasso;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

import ru.lanneria.radio.newarch.ServiceLocator;

import sun.misc.Unsafe;

/**
 * The host's part before each test's application starts: a new process, so the Picasso singleton
 * and the service locator that the previous application set are gone, as they would be on a device.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            // The liked tracks' service locator of the previous application (its database and API
            // client) is gone too.
            Field locator = ServiceLocator.Companion.getClass().getDeclaredField("instance");
            locator.setAccessible(true);
            // Both fields are static, so the receiver passed to set is null.
            locator.set(null, null);
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            // Before its first use in this JVM the class has no singleton, and must not start here.
            if (((Unsafe) unsafe.get(null)).shouldBeInitialized(Picasso.class)) {
                return;
            }
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field becomes a setup failure instead of leaving the old singleton in
            // place.
            throw new IllegalStateException(e);
        }
    }
}
