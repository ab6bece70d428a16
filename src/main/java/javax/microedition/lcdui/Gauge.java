/*
 * Shows a bar filled in proportion to value over max. When it is interactive and max is positive,
 * the left and right keys change the value by one and report the change to the form.
 */
package javax.microedition.lcdui;

/** Progress bar: non-interactive (progress display) or interactive input
 *  adjusted with the left/right keys. */
public class Gauge extends Item {
    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_IDLE = 0;
    public static final int INCREMENTAL_IDLE = 1;
    public static final int CONTINUOUS_RUNNING = 2;
    public static final int INCREMENTAL_UPDATING = 3;

    private final boolean interactive;
    private int max, value;

    public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
        super(label);
        this.interactive = interactive;
        this.max = maxValue;
        setValue(initialValue);
    }

    public void setValue(int value) {
        // Clamps into 0..max only while max is positive; otherwise the value is kept as given.
        this.value = max > 0 ? Math.max(0, Math.min(max, value)) : value;
        changed();
    }

    public int getValue() {
        return value;
    }

    public void setMaxValue(int max) {
        this.max = max;
        // Re-applying the current value clamps it to the new maximum.
        setValue(value);
    }

    public int getMaxValue() {
        return max;
    }

    public boolean isInteractive() {
        return interactive;
    }

    @Override
    boolean focusable() {
        // A non-interactive gauge is focusable only if the base Item says so.
        return interactive || super.focusable();
    }

    @Override
    boolean side(int action) {
        if (!interactive || max <= 0)
            return false;
        if (action == Canvas.LEFT)
            setValue(value - 1);
        else if (action == Canvas.RIGHT)
            setValue(value + 1);
        else
            return false;
        notifyStateChanged();
        return true;
    }

    @Override
    int height(int width) {
        return labelHeight(width) + 14;
    }

    @Override
    void paint(Graphics g, int y, int w, boolean focused) {
        y = paintLabel(g, y, w, focused);
        int bw = w - 8;
        g.setColor(focused ? Screen.BACKGROUND : Screen.MUTED);
        g.drawRect(4, y + 2, bw - 1, 9);
        if (max > 0) {
            g.setColor(focused ? Screen.BACKGROUND : Screen.HIGHLIGHT);
            // The fill width scales linearly: with w 100, bw is 92, so a value of 3 out of 10
            // fills 90*3/10 = 27 px.
            g.fillRect(5, y + 3, (bw - 2) * value / max, 8);
        }
    }
}
