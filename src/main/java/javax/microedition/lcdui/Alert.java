package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

/**
 * Minimal {@code javax.microedition.lcdui.Alert}: a timed, image-bearing text
 * screen. Without commands of its own it dismisses itself after its timeout
 * and shows {@link #next}; with {@link #FOREVER} it holds until a command
 * answers it.
 */
public class Alert extends Screen {

    /** A timeout that never elapses (the Alert waits for a command). */
    public static final int FOREVER = -2;

    /** The command shown when the Alert has no soft commands of its own. */
    public static final Command DISMISS_COMMAND = new Command("Done", Command.OK, 0);

    private String text;
    private Image image;
    private AlertType type;
    /**
     * Milliseconds. This matches getDefaultTimeout until setTimeout replaces it.
     */
    private int timeout = 2000;
    private Gauge indicator;

    /** Where to go when the Alert dismisses. */
    Displayable next;
    /** Unique shown-token so a stale timeout from an earlier show can't fire. */
    private long shownAt;

    public Alert(String title) {
        this(title, null, null, null);
    }

    public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
        this.title = title;
        this.text = alertText;
        this.image = alertImage;
        this.type = alertType;
    }

    public int getDefaultTimeout() {
        return 2000;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        // Accepts positive values or FOREVER (-2). Zero and any other negative value are rejected.
        if (timeout <= 0 && timeout != FOREVER) {
            throw new IllegalArgumentException();
        }
        this.timeout = timeout;
    }

    public AlertType getType() {
        return type;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    public String getString() {
        return text;
    }

    public void setString(String text) {
        this.text = text;
        repaintScreen();
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
        repaintScreen();
    }

    /** The progress {@link Gauge} the Alert shows, or {@code null} for none. */
    public void setIndicator(Gauge indicator) {
        this.indicator = indicator;
    }

    public Gauge getIndicator() {
        return indicator;
    }

    @Override
    public void addCommand(Command command) {
        // DISMISS_COMMAND is never stored in commands, so it never stops commands.isEmpty() from
        // being true.
        if (command == DISMISS_COMMAND) {
            return; // "Done" is added automatically when needed
        }
        super.addCommand(command);
    }

    @Override
    Command[] softCommands() {
        Command[] softs = super.softCommands();
        // Done fills the right slot only when both soft slots are empty.
        if (softs[0] == null && softs[1] == null) {
            softs[1] = DISMISS_COMMAND; // no commands: a single Done soft key
        }
        return softs;
    }

    @Override
    void fireCommand(Command command) {
        // Without a listener, every command dismisses the Alert.
        if (command == DISMISS_COMMAND || listener == null) {
            dismiss();
        } else {
            super.fireCommand(command);
        }
    }

    @Override
    void shown() {
        super.shown();
        // a timed, command-less Alert advances when it times out (a command holds it open)
        long token = shownAt = System.nanoTime();
        // Adding any command turns off the auto-dismiss, as does a FOREVER timeout.
        boolean timed = timeout != FOREVER && commands.isEmpty();
        if (timed) {
            int delay = timeout;
            // The wait happens on its own thread. The dismiss is posted to the event thread, so it
            // runs in order with the other UI events.
            Thread timer = new Thread(() -> {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                MidpContext context = MidpContext.getCurrent();
                if (context != null) {
                    context.post(() -> {
                        if (shownAt == token && isShown()) {
                            dismiss();
                        }
                    });
                }
            }, "alert-timeout");
            // As a daemon, a pending timer does not keep the JVM alive.
            timer.setDaemon(true);
            timer.start();
        }
    }

    void dismissed() {
        shownAt = 0L; // invalidate any pending timer
    }

    private void dismiss() {
        MidpContext context = MidpContext.getCurrent();
        if (context == null || context.getDisplay() == null) {
            return;
        }
        // With no next screen, dismissing does nothing and the Alert stays current.
        if (next != null) {
            context.getDisplay().setCurrent(next);
        }
    }

    @Override
    void navigate(int action, int keyCode) {
        if (action == Canvas.FIRE && commands.isEmpty()) {
            dismiss();
        } else if (action == Canvas.DOWN) {
            scroll += font().getHeight();
            repaintScreen();
        } else if (action == Canvas.UP) {
            // Scrolling up stops at 0. Scrolling down has no upper bound.
            scroll = Math.max(0, scroll - font().getHeight());
            repaintScreen();
        }
    }

    @Override
    void paintContent(Graphics g, int top, int innerW) {
        int y = top + 4 - scroll;
        if (image != null) {
            g.drawImage(image, innerW / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += image.getHeight() + 4;
        }
        g.setColor(TEXT);
        g.setFont(font());
        for (String line : wrap(text, font(), innerW - 8)) {
            g.drawString(line, innerW / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += font().getHeight();
        }
        if (indicator != null) {                     // the progress bar
            int barW = innerW - 16;
            g.setColor(MUTED);
            g.drawRect(8, y + 4, barW, 8);
            if (indicator.getMaxValue() > 0) {
                g.setColor(HIGHLIGHT);
                // Integer division rounds down. For example, barW 100, value 3, max 10 gives 99 *
                // 3 / 10 = 29 px. The max > 0 check above prevents division by zero.
                int fill = (barW - 1) * indicator.getValue() / indicator.getMaxValue();
                g.fillRect(9, y + 4 + 1, fill, 7);
            }
        }
    }
}
