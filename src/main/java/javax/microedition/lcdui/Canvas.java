package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Minimal {@code javax.microedition.lcdui.Canvas}: a custom-drawing surface that
 * is itself {@link Displayable}. Rendering is serialized onto the MIDlet's event
 * thread — a call to {@link #repaint()} posts a deferred {@code paint} there, so
 * painting cannot race the midlet's own state. Raw key events are delivered via
 * {@link #keyPressed}/{@link #keyReleased} and mapped to game actions through
 * {@link #getGameAction}, using the J2ME phone-keypad key codes.
 */
public abstract class Canvas extends Displayable {

    // game actions (Canvas.getGameAction results)
    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;

    // J2ME phone-keypad key codes
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;

    // the common negative phone key codes
    static final int KEY_UP_ARROW = -1;
    static final int KEY_DOWN_ARROW = -2;
    static final int KEY_LEFT_ARROW = -3;
    static final int KEY_RIGHT_ARROW = -4;
    static final int KEY_SELECT = -5;     // FIRE
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;

    private BufferedImage buffer;
    private Graphics graphics;
    /**
     * Volatile because repaint() may run off the event thread while render() clears the flag on
     * it.
     */
    private volatile boolean repaintPending;
    private boolean fullScreen;

    protected Canvas() {
    }

    /** Paints the canvas surface. */
    protected abstract void paint(Graphics g);

    public boolean isDoubleBuffered() {
        return true;
    }

    public boolean hasPointerEvents() {
        return true;
    }

    public boolean hasPointerMotionEvents() {
        return true;
    }

    public boolean hasRepeatEvents() {
        return true;
    }

    /** Maps a game action to a device key code (phone-standard negative values). */
    public int getKeyCode(int gameAction) {
        // Directions map to arrow codes rather than digits, so getGameAction(getKeyCode(a))
        // returns a for every action.
        switch (gameAction) {
            case UP: return KEY_UP_ARROW;
            case DOWN: return KEY_DOWN_ARROW;
            case LEFT: return KEY_LEFT_ARROW;
            case RIGHT: return KEY_RIGHT_ARROW;
            case FIRE: return KEY_SELECT;
            case GAME_A: return KEY_NUM7;
            case GAME_B: return KEY_NUM9;
            case GAME_C: return KEY_STAR;
            case GAME_D: return KEY_POUND;
            default: throw new IllegalArgumentException();
        }
    }

    public String getKeyName(int keyCode) {
        // Key codes 48 to 57 are the ASCII digits, so the cast yields '0' to '9'.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return String.valueOf((char) keyCode);
        }
        if (keyCode == KEY_STAR) {
            return "*";
        }
        if (keyCode == KEY_POUND) {
            return "#";
        }
        switch (keyCode) {
            case KEY_UP_ARROW: return "Up";
            case KEY_DOWN_ARROW: return "Down";
            case KEY_LEFT_ARROW: return "Left";
            case KEY_RIGHT_ARROW: return "Right";
            case KEY_SELECT: return "Select";
            case KEY_SOFT_LEFT: return "Soft1";
            case KEY_SOFT_RIGHT: return "Soft2";
            default: return "Key " + keyCode;
        }
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            // Both the arrow codes and the keypad digits 2, 8, 4, 6 and 5 give the direction and
            // FIRE actions. Unmapped codes return 0.
            case KEY_UP_ARROW: case KEY_NUM2: return UP;
            case KEY_DOWN_ARROW: case KEY_NUM8: return DOWN;
            case KEY_LEFT_ARROW: case KEY_NUM4: return LEFT;
            case KEY_RIGHT_ARROW: case KEY_NUM6: return RIGHT;
            case KEY_SELECT: case KEY_NUM5: return FIRE;
            case KEY_NUM7: return GAME_A;
            case KEY_NUM9: return GAME_B;
            case KEY_STAR: return GAME_C;
            case KEY_POUND: return GAME_D;
            default: return 0;
        }
    }

    public void setFullScreenMode(boolean enabled) {
        fullScreen = enabled;
        repaint();
    }

    // ---- event callbacks (defaults no-op) -------------------------------

    protected void keyPressed(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    // ---- repaint ---------------------------------------------------------

    public final void repaint(int x, int y, int w, int h) {
        // The granularity is the full frame, so the rectangle is ignored.
        repaint(); // full-frame granularity: the area hint is ignored
    }

    public final void repaint() {
        // A thread left over from a closed game stops here, as in GameCanvas.flushGraphics.
        MidpContext.checkCurrentThread();
        MidpContext context = MidpContext.getCurrent();
        if (context == null) {
            return;
        }
        context.checkAlive();
        // At most one render is queued at a time. Calls made while one is queued, or while the
        // canvas is hidden, are dropped.
        if (repaintPending || !isShown()) {
            return; // already pending, or not visible
        }
        repaintPending = true;
        context.post(this::render);
    }

    /** Forces pending repaints to happen now (on the event thread). */
    public final void serviceRepaints() {
        MidpContext context = MidpContext.getCurrent();
        if (context == null) {
            return;
        }
        context.checkAlive();
        // On the event thread the frame is painted inline. The render that was already posted
        // still runs afterwards and paints once more.
        if (context.isEventThread()) {
            if (repaintPending) {
                render();
            }
        } else if (repaintPending) {
            // wait until the already-posted frame has been painted
            context.awaitEvents();
        }
    }

    // ---- lifecycle hooks (no-op defaults) -------------------------------

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    @Override
    protected void sizeChanged(int w, int h) {
    }

    // ---- framework hooks -------------------------------------------------

    @Override
    void shown() {
        super.shown();
        showNotify();
    }

    @Override
    void hidden() {
        hideNotify();
    }

    @Override
    void key(int code, boolean pressed, boolean repeat) {
        // the soft-key codes open the midlet's command menu / fire commands
        if (pressed && !repeat && runSoftKey(code)) {
            return;                                // consumed by the soft-key binding
        }
        // a GameCanvas records the key state and may swallow the event
        if (this instanceof GameCanvas && !repeat) {
            if (!((GameCanvas) this).ph$keyState(getGameAction(code), pressed)) {
                return;
            }
        }
        if (repeat) {
            keyRepeated(code);
        } else if (pressed) {
            keyPressed(code);
        } else {
            keyReleased(code);
        }
    }

    @Override
    void pointer(int phase, int x, int y) {
        // Phase 0 is a press and 1 is a drag. Any other value counts as a release.
        if (phase == 0) {
            pointerPressed(x, y);
        } else if (phase == 1) {
            pointerDragged(x, y);
        } else {
            pointerReleased(x, y);
        }
    }

    /** Paints into the back buffer and presents — runs on the event thread. */
    @Override
    void render() {
        // The flag is cleared before the visibility check, so a hidden canvas cannot block later
        // repaints. A repaint called during paint() queues a new frame.
        repaintPending = false;
        MidpContext context = MidpContext.getCurrent();
        // don't paint a Canvas that is no longer shown
        if (context == null || !isShown()) {
            return;
        }
        // The back buffer is rebuilt only when the context size changes, so its contents otherwise
        // carry over between frames.
        if (buffer == null || buffer.getWidth() != context.width || buffer.getHeight() != context.height) {
            buffer = new BufferedImage(context.width, context.height, BufferedImage.TYPE_INT_ARGB);
            graphics = new Graphics(buffer);
            graphics.clear(-1);
        }
        graphics.reset();
        try {
            paint(graphics);
        } finally {
            context.presentFrame(buffer);
        }
    }

    /** Whether the MIDlet requested full-screen mode (advisory). */
    boolean isFullScreen() {
        return fullScreen;
    }
}
