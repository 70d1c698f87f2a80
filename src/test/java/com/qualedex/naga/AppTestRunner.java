/*
 * A Robolectric runner that, after each test, waits for the app's background task threads and then
 * clears the static instance field of each listed singleton class. Clearing is done through the
 * test's own sandbox class loader, so the next test's App builds these objects again instead of
 * reusing ones tied to an App that has ended.
 */
package com.qualedex.naga;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs tests on the App that Robolectric creates from the manifest. App.onCreate creates the app's
 * singletons once per process, while Robolectric makes a new App for each test in the same class
 * loader: once a test's App has ended (App.onTerminate), its singletons are forgotten.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Each named class must declare a static field called instance; if any class or field is
     * missing, the reset fails with an IllegalStateException after the test.
     */
    private static final String[] SINGLETONS = {"com.qualedex.naga.task.UserController",
            "com.qualedex.naga.AppController", "com.qualedex.naga.FormPusher",
            "com.qualedex.naga.FormReminder", "com.qualedex.naga.FormController",
            "com.qualedex.babbage.net.ClientFactory", "com.qualedex.babbage.net.Client"};

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        try {
            // The bootstrapped method's class was loaded by the sandbox, so classes loaded through
            // the same loader are the very ones the test used.
            ClassLoader sandbox = bootstrappedMethod.getDeclaringClass().getClassLoader();
            // Tasks are awaited before the singletons are cleared, so that a task that is still
            // running can't reach a singleton that has just been nulled.
            awaitTasks(sandbox.loadClass("com.qualedex.naga.task.BaseTask"));
            for (String owner : SINGLETONS) {
                Field instance = sandbox.loadClass(owner).getDeclaredField("instance");
                instance.setAccessible(true);
                // A null target is used because the field is static.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the app's background tasks (sign-in, sync, upload) to end, so that what they post
     * to the main thread can't reach the next test's App.
     */
    private static void awaitTasks(Class<?> task) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (task.isInstance(thread)) {
                // Waits at most 30 seconds for each thread; a thread still alive after that is
                // left running and the reset continues.
                thread.join(30000);
            }
        }
    }
}
