package com.melmefen.test.osgi;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Boots Equinox in-process (once per JVM) from the same bundle set and config.ini the app uses
 * (target/app), but with com.melmefen taken from target/classes and the test classes (target/test-classes)
 * attached to it as a fragment. eclipse.product is set, the application itself is NOT run
 * (eclipse.ignoreApp=true) - Platform.getProduct() still works, so the Activator's static init succeeds.
 */
public final class EquinoxTestFramework {

    private static BundleContext context;

    private EquinoxTestFramework() {
    }

    public static synchronized BundleContext start() throws Exception {
        if (context != null) {
            return context;
        }
        Path app = Paths.get(System.getProperty("melmefen.app.dir"));
        Path plugins = app.resolve("plugins");
        Path work = Paths.get(System.getProperty("melmefen.osgi.work"));
        String bundleDir = System.getProperty("melmefen.bundle.dir");
        String testBundleDir = System.getProperty("melmefen.testbundle.dir");

        Properties ini = new Properties();
        try (InputStream in = Files.newInputStream(app.resolve("configuration/config.ini"))) {
            ini.load(in);
        }
        List<String> entries = new ArrayList<>();
        for (String raw : ini.getProperty("osgi.bundles").split(",")) {
            String e = raw.trim();
            if (e.isEmpty()) {
                continue;
            }
            String name = e.contains("@") ? e.substring(0, e.indexOf('@')) : e;
            String suffix = e.contains("@") ? e.substring(e.indexOf('@')) : "";
            if (name.equals("com.melmefen")) {
                entries.add("reference:" + Paths.get(bundleDir).toUri() + suffix); // exploded target/classes
            } else {
                entries.add("reference:" + plugins.resolve(name + ".jar").toUri() + suffix);
            }
        }
        entries.add("reference:" + Paths.get(testBundleDir).toUri()); // test fragment (Fragment-Host: com.melmefen)

        Map<String, String> p = new HashMap<>();
        for (String k : ini.stringPropertyNames()) {
            p.put(k, ini.getProperty(k));
        }
        p.put("osgi.bundles", String.join(",", entries));
        p.put("osgi.install.area", app.toUri().toString());
        p.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
        p.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
        p.put("osgi.user.area", work.resolve("user").toUri().toString());
        p.put("osgi.clean", "true");
        p.put("eclipse.ignoreApp", "true");      // product yes, application no
        p.put("osgi.noShutdown", "true");
        p.put("eclipse.consoleLog", "true");
        // JUnit/opentest4j come from the surefire class path; export them through the system bundle so the
        // test classes inside OSGi throw the very same AssertionFailedError class surefire reports on.
        p.put("org.osgi.framework.system.packages.extra",
                "org.junit.jupiter.api,org.junit.jupiter.api.function,org.opentest4j");
        EclipseStarter.setInitialProperties(p);
        context = EclipseStarter.startup(new String[] {"-consoleLog"}, null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                EclipseStarter.shutdown();
            } catch (Exception e) {
                // ignore
            }
        }));
        return context;
    }

    public static Bundle bundle(String bsn) throws Exception {
        for (Bundle b : start().getBundles()) {
            if (b.getSymbolicName().equals(bsn)) {
                return b;
            }
        }
        throw new IllegalStateException("bundle not installed: " + bsn);
    }
}
