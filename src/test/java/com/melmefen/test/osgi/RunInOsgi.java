package com.melmefen.test.osgi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.osgi.framework.Bundle;

/**
 * JUnit 5 extension: the test class is discovered by surefire on the plain class path as usual, but every
 * {@code @BeforeEach}/{@code @Test}/{@code @AfterEach} method is executed on a twin instance of the same
 * class loaded by the com.melmefen bundle class loader (the test classes are a fragment of com.melmefen), i.e. with
 * the real OSGi runtime, registry, product, preferences and bundle-private classes. Test methods must be
 * parameterless. Assertion errors propagate unchanged (JUnit/opentest4j are shared via the system bundle).
 */
public class RunInOsgi implements BeforeAllCallback, InvocationInterceptor {

    private static final String HOST = "com.melmefen";

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        EquinoxTestFramework.start();
    }

    @Override
    public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ic,
            ExtensionContext ec) throws Throwable {
        invocation.skip();
        runInside(ic.getExecutable(), ec);
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ic,
            ExtensionContext ec) throws Throwable {
        invocation.skip();
        runInside(ic.getExecutable(), ec);
    }

    @Override
    public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ic,
            ExtensionContext ec) throws Throwable {
        invocation.skip();
        runInside(ic.getExecutable(), ec);
    }

    private static void runInside(Method outer, ExtensionContext ec) throws Throwable {
        if (outer.getParameterCount() != 0) {
            throw new IllegalStateException("RunInOsgi supports only parameterless methods: " + outer);
        }
        Bundle host = EquinoxTestFramework.bundle(HOST);
        Class<?> inner = host.loadClass(outer.getDeclaringClass().getName());
        if (inner.getClassLoader() == outer.getDeclaringClass().getClassLoader()) {
            throw new IllegalStateException("test class was not loaded through OSGi - is the test fragment attached?");
        }
        // one twin instance per test (mirrors JUnit's per-method lifecycle), shared by before/test/after
        ExtensionContext.Store store = ec.getStore(ExtensionContext.Namespace.create(RunInOsgi.class, ec.getUniqueId()));
        Object instance = store.getOrComputeIfAbsent("instance", k -> {
            try {
                var ctor = inner.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        Method m = inner.getDeclaredMethod(outer.getName());
        m.setAccessible(true);
        try {
            m.invoke(instance);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
