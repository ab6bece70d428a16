package com.zendetec.j2me;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * Hold all state for a MIDlet being run in this JVM
 */
public final class MidpContext {
    /**
     * Fixed at construction; pixels holds exactly width * height entries, row-major with stride
     * width.
     */
    public final int width, height;

    /**
     * An ARGB array containing the current frame. For use by the GUI.
     */
    public final int[] pixels;

    /**
     * Bumped once per presented frame; written only by presentFrame.
     */
    private volatile long frameCount;

    /**
     * The folder the MIDlet stores its files in
     */
    public final File storageDir;

    /**
     * The class loader this MIDlet should get its resources from
     */
    public final ClassLoader classLoader;

    /**
     * The MIDlet properties
     */
    private final Map<String, String> properties;

    /**
     * The thread group this MIDlet's threads run in
     */
    public final ThreadGroup threadGroup;

    /**
     * Unbounded, so post never blocks; tasks run in posting order on eventThread.
     */
    private final LinkedBlockingDeque<Runnable> eventQueue = new LinkedBlockingDeque<>();

    private final Thread eventThread;

    /**
     * Once set by shutdown it is never cleared, so a context cannot be restarted.
     */
    private volatile boolean closed;

    private volatile boolean soundEnabled = true;

    private volatile float volume = 1.0f;

    private volatile boolean paused;

    /**
     * The event thread is created here but only started by start(), so no task runs before then.
     */
    public MidpContext(int width, int height, File savefiles, ClassLoader classLoader, Map<String, String> properties) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        // Starts opaque white so the GUI shows a blank screen before the first frame arrives.
        Arrays.fill(pixels, 0xFFFFFFFF);
        storageDir = savefiles;
        this.classLoader = classLoader;
        this.properties = properties;

        threadGroup = new ThreadGroup("midlet");

        eventThread = new Thread(threadGroup, this::runEventLoop, "midp-events");
        // Daemon so a stuck event loop cannot keep the JVM alive.
        eventThread.setDaemon(true);
    }

     private static volatile MidpContext current;

    /** Return the current context */
    public static MidpContext requireCurrent() {
        MidpContext ctx = current;
        if (ctx == null) {
            throw new IllegalStateException("No MIDlet is running");
        }
        return ctx;
    }

    @SuppressWarnings("unused")
    public static MidpContext getCurrent() {
        return current;
    }

    public void start() {
        // Published before the event thread starts, so tasks on it already see this context as
        // current.
        current = this;
        eventThread.start();
    }

    /**
     * Get a property of the MIDlet
     */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Return if the current MIDlet should be paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Mark the MIDlet as paused
     */
    public void pause() {
        paused = true;
    }

    /**
     * Post a task onto the event loop
     */
    public void post(Runnable task) {
        // Tasks posted after shutdown are dropped silently; tasks already queued are never run.
        if (!closed) {
            eventQueue.add(task);
        }
    }

    /**
     * Return true if the current thread is the event loop thread
     */
    public boolean isEventThread() {
        return Thread.currentThread() == eventThread;
    }

    private String lastError;
    private int repeatCount;

    /**
     * Runs until closed; one failing task is logged and does not stop later tasks.
     */
    private void runEventLoop() {
        while (!closed) {
            Runnable task;
            try {
                task = eventQueue.take();
            } catch (InterruptedException err) {
                // Interrupts are used by shutdown to wake take(); any other interrupt is ignored.
                if (closed) {
                    return;
                }
                continue;
            }
            try {
                task.run();
            } catch (GameClosedException err) {
                return;
            } catch (Throwable err) {
                String message = err + "";
                // Identical consecutive errors are counted instead of printed, so a task failing
                // every frame does not flood stderr. The count is printed when a different error
                // follows.
                if (message.equals(lastError)) {
                    repeatCount++;
                } else {
                    if (repeatCount > 0) {
                        System.err.println("[J2ME] (repeated " + repeatCount + " more times)");
                    }
                    lastError = message;
                    repeatCount = 0;
                    System.err.println("[J2ME] " + err);
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Wait (up to one second) for all pending events to be run
     */
    public void awaitEvents() {
        // Waiting on the event thread itself would deadlock, since the marker task could not run
        // until this returns.
        if (isEventThread() || closed) {
            return;
        }
        Object lock = new Object();
        boolean[] done = new boolean[]{false};
        // The marker task runs after everything queued before it, so its completion means earlier
        // events are done.
        post(() -> {
            synchronized (lock) {
                done[0] = true;
                lock.notifyAll();
            }
        });
        synchronized (lock) {
            long endTime = System.currentTimeMillis() + 1000;
            // Closed is checked so a shutdown, which drops the marker, does not hold the caller
            // for the full second.
            while (!done[0] && !closed) {
                long time = endTime - System.currentTimeMillis();
                if (time <= 0) {
                    return;
                }
                try {
                    lock.wait(time);
                } catch (InterruptedException err) {
                    return;
                }
            }
        }
    }

    /**
     * Copies an image into the pixel buffer.
     */
    public void presentFrame(BufferedImage image) {
        // Throws GameClosedException for MIDlet threads after shutdown, so a closed game stops
        // drawing.
        checkAlive();
        // Assumes the image is backed by an int buffer, such as TYPE_INT_RGB or TYPE_INT_ARGB;
        // other types fail the cast.
        int[] source = ((java.awt.image.DataBufferInt) image.getRaster()
            .getDataBuffer()).getData();

        final int copyWidth = Math.min(width, image.getWidth());
        final int copyHeight = Math.min(height, image.getHeight());

        // Locked on pixels so the GUI can lock the same array to read a whole frame.
        synchronized (pixels) {
            // short-circuit if same size
            if (copyWidth != width || copyHeight != height || image.getWidth() != width) {
                // copy the contents onto the buffer
                for (int y = 0; y < copyHeight; y++) {
                    System.arraycopy(source, y * image.getWidth(), pixels,
                        y * width, copyWidth);
                }
            } else {
                System.arraycopy(source, 0, pixels, 0, width * height);
            }

            // make every pixel opaque
            for (int i = 0; i < pixels.length; i++) {
                // Alpha is forced so the GUI never shows transparent pixels, whatever the MIDlet
                // drew.
                pixels[i] |= 0xFF000000;
            }
        }
        frameCount++;
    }

    private Display display;

    /**
     * Get the javax.microedition.lcdui.Display instance
     */
    public Display getDisplay() {
        return display;
    }

    /**
     * Set the javax.microedition.lcdui.Display instance
     */
    public void setDisplay(Display display) {
        this.display = display;
    }

    private MIDlet midlet;

    /**
     * Returns the running MIDlet instance
     */
    public MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Sets the running MIDlet instance
     */
    public void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Get an I/O stream for a resource. Always call {@link InputStream#close()}.
     */
    public InputStream openResource(String resourceName) throws IOException {
        // A leading slash is dropped because ClassLoader resource names are never absolute.
        String path = resourceName.startsWith("/") ? resourceName.substring(1)
            : resourceName;
        InputStream is = classLoader.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("Resource not found: " + resourceName);
        }
        return is;
    }

    /**
     * Check whether sound is allowed to play
     */
    public boolean isSoundEnabled() {
        // Always false after shutdown, whatever the stored setting.
        return soundEnabled && !closed;
    }

    /**
     * Get the master volume level
     *
     * @return 0 to 1 (inclusive)
     */
    public float getVolume() {
        return volume;
    }

    /**
     * Enable or disable sound and set the master volume
     * @param enabled whether sound may play
     * @param volume 0 to 1 (inclusive)
     */
    public void setSoundSettings(boolean enabled, float volume) {
        this.soundEnabled = enabled;
        this.volume = volume;
        // Lets the media layer apply the new settings to players that are already playing.
        Manager.soundSettingsChanged();
    }

    /**
     * Stop all threads spawned by the client and discard resources
     */
    public void shutdown() {
        // Set first so the event loop and checkAlive see it before the interrupts below wake them.
        closed = true;
        // stop all audio players
        Manager.closeAll();

        eventThread.interrupt();
        threadGroup.interrupt();

        // Only clears the static pointer if no newer context has replaced it.
        if (current == this) {
            current = null;
        }
    }

    /** Whether shutdown() has been called, by the host or by the MIDlet quitting. */
    public boolean isFinished() {
        return closed;
    }

    /**
     * Check if the game has been closed, for threads of this MIDlet.
     *
     * @throws GameClosedException
     *             if shutdown() has been called
     */
    public void checkAlive() {
        // Only MIDlet threads are stopped; GUI and other host threads calling in are left running.
        if (closed && Thread.currentThread().getThreadGroup() == threadGroup) {
            throw new GameClosedException();
        }
    }

    /**
     * Check if the game has been closed, for the current thread.
     *
     * @throws GameClosedException
     *             if shutdown() has been called
     */
    public static void checkCurrentThread() {
        MidpContext ctx = current;
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // A thread in a group named "midlet" that does not belong to the current context is left
        // over from a closed game and is stopped.
        boolean inMidletGroup = group != null && "midlet".equals(group.getName());
        if (ctx == null || (inMidletGroup && group != ctx.threadGroup)) {
            if (inMidletGroup) {
                throw new GameClosedException();
            }
        } else {
            ctx.checkAlive();
        }
    }

    /**
     * A marker that the game has been shut down
     */
    public static final class GameClosedException extends Error {
        public GameClosedException() {
            super("The game was closed");
        }
    }
}
