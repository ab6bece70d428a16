package javax.microedition.lcdui.game;

import com.zendetec.j2me.MidpContext;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game keys are reported as a bitmask with one bit per game action, so every action constant on
 * Canvas has to stay below 32 for its shift to fit in an int.
 */
public abstract class GameCanvas extends Canvas {

    /**
     * Each mask is one shifted by its action code, matching the shift that ph$keyState applies to
     * gameAction.
     */
    public static final int UP_PRESSED = 1 << Canvas.UP;
    public static final int DOWN_PRESSED = 1 << Canvas.DOWN;
    public static final int LEFT_PRESSED = 1 << Canvas.LEFT;
    public static final int RIGHT_PRESSED = 1 << Canvas.RIGHT;
    public static final int FIRE_PRESSED = 1 << Canvas.FIRE;
    public static final int GAME_A_PRESSED = 1 << Canvas.GAME_A;
    public static final int GAME_B_PRESSED = 1 << Canvas.GAME_B;
    public static final int GAME_C_PRESSED = 1 << Canvas.GAME_C;
    public static final int GAME_D_PRESSED = 1 << Canvas.GAME_D;

    /** True when key events are not passed on to the subclass. */
    private final boolean suppressKeyEvents;

    /** The persistent back buffer art is drawn into between flushes. */
    private final BufferedImage offscreen;

    /** Bitmask of the game keys currently held down. */
    private int held;

    /** Keys pressed since the last {@link #getKeyStates()} call. */
    private int latched;

    /**
     * Creates a GameCanvas, optionally suppressing key events.
     *
     * <p>When {@code true}, key presses are only reported through
     * {@link #getKeyStates()}.
     *
     * @param suppressKeyEvents whether to suppress key events
     */
    protected GameCanvas(final boolean suppressKeyEvents) {
        this.suppressKeyEvents = suppressKeyEvents;
        final MidpContext context = MidpContext.requireCurrent();
        // The back buffer matches the context's screen size once, at construction, and is never
        // reallocated later.
        this.offscreen = new BufferedImage(context.width, context.height, BufferedImage.TYPE_INT_ARGB);
        // Start with an opaque white back buffer.
        Arrays.fill(((DataBufferInt) this.offscreen.getRaster().getDataBuffer()).getData(), -1);
    }

    /**
     * Returns the back buffer's {@link Graphics}; everything drawn here appears
     * on screen only after {@link #flushGraphics()}.
     */
    protected Graphics getGraphics() {
        // Each call wraps the same persistent buffer, so drawing persists across frames until it
        // is overwritten.
        return new Graphics(offscreen);
    }

    /**
     * Returns a bitmask of the game keys held since the last call, and clears
     * the press latch so quick tap-and-release presses are not lost between
     * polling frames.
     *
     * @return A bitmask of {@code *_PRESSED} constants indicating key state.
     */
    public int getKeyStates() {
        MidpContext.checkCurrentThread();
        synchronized (this) {
            // Returning held | latched reports a key pressed and released between two polls
            // exactly once, even though it is no longer held.
            final int states = held | latched;
            // Only the latch is cleared; held bits persist until a release event arrives.
            latched = 0;
            return states;
        }
    }

    /** Paints the back buffer. */
    @Override
    public void paint(final Graphics g) {
        g.getAwtGraphics().drawImage(this.offscreen, 0, 0, null);
    }

    /**
     * Copies the back buffer to the screen. Regions are not tracked, so the
     * whole buffer copies regardless of the arguments.
     */
    public void flushGraphics(final int x, final int y, final int width, final int height) {
        flushGraphics();
    }

    /** Copies the back buffer to the screen. */
    public void flushGraphics() {
        final MidpContext context = MidpContext.getCurrent();
        // Without a current context there is nothing to present to, and only the calling-thread
        // check runs.
        if (context == null) {
            MidpContext.checkCurrentThread();
            return;
        }
        context.checkAlive();
        // A canvas that is not shown keeps its buffer but does not present it.
        if (isShown()) {
            context.presentFrame(this.offscreen);
        }
    }

    /**
     * Internal key-event dispatch; supports {@link #getKeyStates()}'s polling
     * and reports whether the event should still reach the subclass.
     * Not a part of the MIDP API.
     *
     * @param gameAction The game action.
     * @param pressed True on press, false on release.
     * @return Whether subclasses should receive this event.
     */
    public final boolean ph$keyState(final int gameAction, final boolean pressed) {
        // A game action of zero (a key with no action) changes no bits and is never suppressed.
        if (gameAction != 0) {
            final int mask = 1 << gameAction;
            synchronized (this) {
                // A press sets both held and latched; a release clears only held, so the latch
                // keeps a short tap visible until the next getKeyStates call.
                if (pressed) {
                    held |= mask;
                    latched |= mask;
                } else {
                    held &= ~mask;
                }
            }
        }
        return gameAction == 0 || !this.suppressKeyEvents;
    }
}
