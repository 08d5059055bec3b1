package com.obmebex;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator without a display, as its host does, and reaches the game's
 * classes through the MIDlet's own class loader (the one that gives the game its resources).
 */
final class Emulator {
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        startWith();
    }

    /** Starts as start() does, with more emulator arguments, e.g. "--propertiesjad", "x.jad". */
    static synchronized void startWith(String... extra) throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(extra));
            args.addAll(java.util.Arrays.asList("--rms", "memory", "--resizableDevice", "360", "480",
                    "--appclasspath", new File("target/classes").getAbsolutePath(), "com.obmebex.ObmeBex"));
            org.microemu.app.Headless.main(args.toArray(new String[0]));
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.obmebex.ObmeBex"), 10000);
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    static Class<?> type(String name) throws Exception {
        return loader.loadClass("com.obmebex." + name);
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a method by name on an instance, or a static one when target is a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Through a method handle: after 15 reflective calls the JDK generates an
                    // accessor class, which the MIDlet class loader cannot load.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return (target instanceof String ? h : h.bindTo(target)).invokeWithArguments(args);
                    } catch (Throwable t) {
                        if (t instanceof Error) throw (Error) t;
                        throw (Exception) t;
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen the game shows (GameScreen.screenState). */
    static int screen() throws Exception {
        return num("GameScreen", "screenState");
    }

    /** Holds a key for a few frames, as a player does, then lets it go. */
    static void key(int code) throws Exception {
        Object canvas = get("GameHost", "canvas");
        call(canvas, "keyPressed", code);
        Thread.sleep(250);
        call(canvas, "keyReleased", code);
        Thread.sleep(250);
    }

    /** Waits for the menu's items to settle, then presses the key. */
    static void menuKey(int code) throws Exception {
        waitFor("the menu to settle", () -> (Boolean) get("MenuScreen", "itemsSettled")
                && !(Boolean) get("MenuScreen", "actionPending") && !(Boolean) get("MenuScreen", "exitDone"), 5000);
        key(code);
    }

    static void menuKeys(int... codes) throws Exception {
        for (int code : codes) menuKey(code);
    }

    static void waitFor(String what, Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
