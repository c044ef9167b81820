package de.meldenia.acticonapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;

/** Shared test helpers: a fresh Globals state for every test, and waiting on the main looper. */
public abstract class AppTestSupport {

    @Before
    public void resetGlobals() throws Exception {
        URL classes = new java.io.File("target/classes").toURI().toURL();
        try (URLClassLoader fresh = new URLClassLoader(new URL[]{classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> pristine = fresh.loadClass(Globals.class.getName());
            for (Field f : Globals.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Field p = pristine.getDeclaredField(f.getName());
                p.setAccessible(true);
                if (f.getName().equals("optionen") || f.getName().equals("userData")) {
                    copyFields(p.get(null), f.get(null));
                } else if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(null, p.get(null));
                }
            }
        }
        Globals.getInstance().socketTrennen();
    }

    private static void copyFields(Object from, Object to) throws Exception {
        for (Field f : to.getClass().getDeclaredFields()) {
            Field p = from.getClass().getDeclaredField(f.getName());
            p.setAccessible(true);
            f.setAccessible(true);
            f.set(to, p.get(from));
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
