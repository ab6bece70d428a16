/*
 * Holds the single display of the active runtime context and routes screen switches and host input
 * through that context's post queue, so displayables change and receive events on the runtime's
 * thread. The current displayable can be read from any thread but is written only inside show,
 * which runs from the queue. The static methods are the host's entry points, and they drop events
 * silently until a display exists.
 */
package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import javax.microedition.midlet.MIDlet;

/** The midlet's display. Screen changes and input from the host are posted
 *  to the runtime's queue, so displayables are handled on its thread. */
public class Display {
    public static final int LIST_ELEMENT = 1;
    public static final int CHOICE_GROUP_ELEMENT = 2;
    public static final int ALERT = 3;
    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_FOREGROUND = 1;
    public static final int COLOR_HIGHLIGHTED_BACKGROUND = 2;
    public static final int COLOR_HIGHLIGHTED_FOREGROUND = 3;
    public static final int COLOR_BORDER = 4;
    public static final int COLOR_HIGHLIGHTED_BORDER = 5;
    private final MidpContext runtime;
    /**
     * Volatile because the host thread reads it in wantsText and getCurrent while the queue thread
     * writes it.
     */
    private volatile Displayable current;

    private Display(MidpContext runtime) {
        this.runtime = runtime;
    }

    public static Display getDisplay(MIDlet midlet) {
        if (midlet == null)
            throw new NullPointerException();
        MidpContext context = MidpContext.requireCurrent();
        // Locking the context makes create-if-absent atomic, so concurrent calls get the same
        // Display.
        synchronized (context) {
            if (context.getDisplay() == null)
                context.setDisplay(new Display(context));
            return context.getDisplay();
        }
    }

    public Displayable getCurrent() {
        return current;
    }

    public void setCurrent(Displayable d) {
        if (d == null)
            return;
        // The switch is deferred, so getCurrent still returns the old displayable right after this
        // call.
        runtime.post(() -> show(d));
    }

    public void setCurrent(Alert alert, Displayable next) {
        if (alert == null || next == null)
            throw new NullPointerException();
        // Setting next before posting keeps show from replacing it with the outgoing screen.
        alert.next = next;
        setCurrent(alert);
    }

    public void setCurrentItem(Item item) {
        if (item.owner != null)
            setCurrent(item.owner);
    }

    private void show(Displayable d) {
        Displayable old = current;
        // Setting the same displayable again only redraws it, with no shown or hidden callbacks.
        if (old == d) {
            d.render();
            return;
        }
        if (old instanceof Alert && d != old)
            ((Alert) old).dismissed();
        // An alert with no explicit successor returns to whatever was on screen before it.
        if (d instanceof Alert && ((Alert) d).next == null)
            ((Alert) d).next = old;
        // current is updated before hidden and shown run, so isShown already reports the new
        // displayable inside those callbacks.
        current = d;
        if (old != null)
            old.hidden();
        d.shown();
        d.render();
    }

    public void callSerially(Runnable r) {
        runtime.post(r);
    }

    public boolean flashBacklight(int durationMs) {
        return true;
    }

    public boolean vibrate(int durationMs) {
        return true;
    }

    public boolean isColor() {
        return true;
    }

    public int numColors() {
        // 24-bit RGB, 16,777,216 colours.
        return 1 << 24;
    }

    public int numAlphaLevels() {
        return 256;
    }

    /**
     * COLOR_FOREGROUND and COLOR_BORDER are fixed black and mid grey; the rest map onto the Screen
     * palette, with background and highlighted foreground sharing one colour.
     */
    public int getColor(int which) {
        switch (which) {
            case COLOR_BACKGROUND:
            case COLOR_HIGHLIGHTED_FOREGROUND:
                return Screen.BACKGROUND;
            case COLOR_FOREGROUND:
                return 0x000000;
            case COLOR_HIGHLIGHTED_BACKGROUND:
            case COLOR_HIGHLIGHTED_BORDER:
                return Screen.HIGHLIGHT;
            case COLOR_BORDER:
                return 0x808080;
            default:
                throw new IllegalArgumentException();
        }
    }

    public int getBorderStyle(boolean highlighted) {
        return highlighted ? Graphics.SOLID : Graphics.DOTTED;
    }

    public int getBestImageWidth(int type) {
        return type == ALERT
                ? runtime.width : runtime.width / 6;
    }

    public int getBestImageHeight(int type) {
        return type == ALERT
                ? runtime.height / 3 : runtime.width / 6;
    }

    /* -- input forwarding from the host; each event is posted to the
          runtime's queue and delivered to the current displayable. */

    public static void key(int code, boolean pressed, boolean repeat) {
        // Runs on the host's thread; the displayable is read inside the posted task, so the key
        // goes to whatever is current when the queue reaches it, not when it was pressed.
        MidpContext context = MidpContext.getCurrent();
        if (context == null || context.getDisplay() == null)
            return;
        Display d = context.getDisplay();
        context.post(() -> {
            Displayable c = d.current;
            if (c != null)
                c.key(code, pressed, repeat);
        });
    }

    public static void pointer(int phase, int x, int y) {
        MidpContext context = MidpContext.getCurrent();
        if (context == null || context.getDisplay() == null)
            return;
        Display d = context.getDisplay();
        context.post(() -> {
            Displayable c = d.current;
            if (c != null)
                c.pointer(phase, x, y);
        });
    }

    public static void typed(char ch) {
        MidpContext context = MidpContext.getCurrent();
        if (context == null || context.getDisplay() == null)
            return;
        Display d = context.getDisplay();
        context.post(() -> {
            Displayable c = d.current;
            // Only Screen subclasses take typed characters; other displayables drop them.
            if (c instanceof Screen)
                ((Screen) c).typed(ch);
        });
    }

    public static boolean wantsText() {
        MidpContext context = MidpContext.getCurrent();
        if (context == null || context.getDisplay() == null)
            return false;
        // Answers at once on the calling thread, so it can disagree with a setCurrent still
        // waiting in the queue.
        Displayable c = context.getDisplay().current;
        return c instanceof Screen && ((Screen) c).wantsText();
    }

    /** Shows or hides the current displayable as the host becomes visible
     *  or hidden. */
    public static void visibility(boolean visible) {
        MidpContext context = MidpContext.getCurrent();
        if (context == null || context.getDisplay() == null)
            return;
        Display d = context.getDisplay();
        context.post(() -> {
            Displayable c = d.current;
            if (c == null)
                return;
            // Becoming visible reruns shown, which resends sizeChanged, before redrawing.
            if (visible) {
                c.shown();
                c.render();
            } else
                c.hidden();
        });
    }
}
