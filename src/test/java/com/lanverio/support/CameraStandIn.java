/*
 * Compiles stubs/camera/CameraLauncher.java against the webcam-capture jar on first use and loads
 * it through a child class loader. It then installs the driver returned by the static
 * driver(String) method as the global Webcam driver, and unplug restores the library default. The
 * found method is cached, so later plugIn calls only set the driver again.
 */
package com.lanverio.support;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDriver;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/**
 * The camera stand-in (stubs/camera/CameraLauncher.java) for tests: compiled once into
 * target/stub-classes, its driver set with Webcam.setDriver as its launcher does.
 */
public final class CameraStandIn {
    private static Method driver;

    private CameraStandIn() {
    }

    /** Plugs in the stand-in camera, serving the painted board. */
    public static synchronized void plugIn() throws Exception {
        if (driver == null) {
            Path out = Files.createDirectories(Path.of("target", "stub-classes"));
            // javac needs the library on its class path, so the jar location is taken from where
            // the Webcam class was loaded.
            String webcamJar = Path.of(Webcam.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-cp", webcamJar, "-d", out.toString(), "stubs/camera/CameraLauncher.java");
            if (rc != 0) {
                throw new IllegalStateException("stubs/camera/CameraLauncher.java did not compile");
            }
            // The test class loader is the parent, so CameraLauncher sees the same Webcam classes
            // and the cast to WebcamDriver below holds.
            ClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, CameraStandIn.class.getClassLoader());
            driver = loader.loadClass("CameraLauncher").getMethod("driver", String.class);
        }
        Webcam.setDriver((WebcamDriver) driver.invoke(null, (Object) null));
    }

    /** Back to webcam-capture's own default driver, as a plain start has it. */
    public static void unplug() {
        Webcam.resetDriver();
    }
}
