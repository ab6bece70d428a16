package com.zendetec.j2me;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet suite on disk: its manifest is read when opened, and each {@link #launch} runs its
 * first MIDlet in a fresh class loader, so a relaunch starts from clean class statics.
 */
public final class JarGame {
    private final File file;
    private final Map<String, String> manifest;

    private JarGame(File file, Map<String, String> manifest) {
        this.file = file;
        this.manifest = manifest;
    }

    /** Reads the manifest only; fails when the jar lists no MIDlet. */
    public static JarGame open(File jar) throws IOException {
        // Keys are case-insensitive, so "midlet-1" in a phone-made manifest still counts as
        // MIDlet-1.
        Map<String, String> manifest = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // false turns off signature checks, so unsigned or badly signed suites still open.
        try (JarFile zip = new JarFile(jar, false)) {
            ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF");
            if (entry == null) {
                throw new IOException("No manifest in " + jar.getName());
            }
            try (InputStream in = zip.getInputStream(entry)) {
                readAttributes(in, manifest);
            }
        }
        if (manifest.get("MIDlet-1") == null) {
            throw new IOException("No MIDlet in " + jar.getName());
        }
        return new JarGame(jar, manifest);
    }

    /**
     * "Name: value" lines, read leniently: phone manifests often lack the space after the colon.
     * A line starting with a space continues the one before it.
     */
    private static void readAttributes(InputStream in, Map<String, String> into) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String key = null;
        for (String line; (line = reader.readLine()) != null; ) {
            // A continuation line that comes before any key is dropped.
            if (line.startsWith(" ") && key != null) {
                into.put(key, into.get(key) + line.substring(1));
            } else if (line.indexOf(':') > 0) {
                // Split at the first colon only, so a value may hold colons itself. A repeated key
                // keeps its last value.
                key = line.substring(0, line.indexOf(':')).trim();
                into.put(key, line.substring(line.indexOf(':') + 1).trim());
            }
        }
    }

    public Map<String, String> getManifest() {
        return manifest;
    }

    /** The jar's file name without its extension. */
    public String getName() {
        String name = file.getName();
        // Only the last dot is cut: "Game.v2.jar" gives "Game.v2". A name with no dot is kept
        // whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** The screen size the suite was made for, or null when its manifest names none. */
    public int[] getScreenSize() {
        // The original display size wins over the target size when both are given.
        String size = manifest.get("Nokia-MIDlet-Original-Display-Size");
        return parseSize(size != null ? size : manifest.get("Nokia-MIDlet-Target-Display-Size"));
    }

    /** "240x320" or "240,320" as {width, height}; null when blank or not two positive numbers. */
    public static int[] parseSize(String size) {
        if (size == null) {
            return null;
        }
        // " 240 x 320 " gives {240, 320}. "240" alone fails on parts[1] and is caught as null.
        // "1x2x3" fails the length check.
        String[] parts = size.trim().split("\\s*[xX,]\\s*");
        try {
            int[] result = {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            return parts.length == 2 && result[0] > 0 && result[1] > 0 ? result : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Starts the suite's first MIDlet: its class is made and started on the new context's event
     * thread, so every thread the game starts belongs to the context and stops with it. A failure
     * to start shuts the context down and is thrown; a startApp still busy after a few seconds is
     * left running.
     */
    public MidpContext launch(int width, int height, File dataDir) throws Exception {
        // The parent is the runtime's loader, so MIDlet and the other host classes are shared with
        // the game and the cast below holds.
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, MidpContext.class.getClassLoader()) {
            // The game's own resources come first, before any of the host's with the same name.
            @Override
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        MidpContext ctx = new MidpContext(width, height, dataDir, loader, manifest);
        ctx.start();
        // MIDlet-1 is "label, icon, class".
        String[] midlet = manifest.get("MIDlet-1").split(",");
        FutureTask<Void> task = new FutureTask<>(() -> {
            // The class is the last comma field of MIDlet-1. It needs a public no-argument
            // constructor.
            MIDlet game = (MIDlet) loader.loadClass(midlet[midlet.length - 1].trim()).getDeclaredConstructor().newInstance();
            ctx.setMidlet(game);
            // startApp is protected in MIDlet, so it is reached through reflection from this
            // package.
            Method startApp = MIDlet.class.getDeclaredMethod("startApp");
            startApp.setAccessible(true);
            startApp.invoke(game);
            return null;
        });
        ctx.post(task);
        try {
            // Waits at most 5 seconds. A failure inside startApp arrives here as
            // ExecutionException.
            task.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // startApp is still busy; the game goes on starting.
        } catch (ExecutionException e) {
            // The context is shut down before rethrowing, so its event thread and any game threads
            // do not outlive the failed launch.
            ctx.shutdown();
            throw e;
        }
        return ctx;
    }
}
