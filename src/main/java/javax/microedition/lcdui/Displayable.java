/*
 * Base for everything the display can show. It keeps the title, ticker, command list and listener,
 * maps the two soft keys onto commands, and asks for a redraw through the runtime's queue whenever
 * visible state changes while it is on screen. Every access to the commands list here is made
 * under its lock, since commands can be added from any thread while the queue thread reads them.
 */
package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import java.util.ArrayList;
import java.util.Comparator;

/** Common base of everything the display can show. */
public abstract class Displayable {
    String title;
    Ticker ticker;

    final java.util.List<Command> commands = new ArrayList<>();
    CommandListener listener;

    Displayable() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        repaintScreen();
    }

    public Ticker getTicker() {
        return ticker;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
        repaintScreen();
    }

    public boolean isShown() {
        MidpContext context = MidpContext.getCurrent();
        return context != null && context.getDisplay() != null
                && context.getDisplay().getCurrent() == this;
    }

    public void addCommand(Command cmd) {
        if (cmd == null)
            throw new NullPointerException();
        synchronized (commands) {
            // Duplicates are ignored, so adding the same command twice keeps a single entry.
            if (!commands.contains(cmd))
                commands.add(cmd);
        }
        repaintScreen();
    }

    public void removeCommand(Command cmd) {
        synchronized (commands) {
            commands.remove(cmd);
        }
        repaintScreen();
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return MidpContext.requireCurrent().width;
    }

    public int getHeight() {
        return MidpContext.requireCurrent().height;
    }

    protected void sizeChanged(int w, int h) {
    }

    /** The soft-bar commands: [left, right], each kind sorted by priority.
     *  Normal commands take the left slot and negative ones the right; when
     *  one kind is missing, the other kind's second command fills its slot. */
    Command[] softCommands() {
        java.util.List<Command> normal = new ArrayList<>();
        java.util.List<Command> negative = new ArrayList<>();
        synchronized (commands) {
            for (Command c : commands)
                (c.isNegative() ? negative : normal).add(c);
        }
        Comparator<Command> byPriority = Comparator.comparingInt(Command::getPriority);
        normal.sort(byPriority);
        negative.sort(byPriority);
        // Example: with normal commands Ok(1) and Menu(2) and no negative ones, left is Ok and
        // right borrows Menu; with only negative Back(1) and Exit(2), left is Exit and right is
        // Back.
        Command left = !normal.isEmpty() ? normal.get(0) : negative.size() > 1 ? negative.get(1) : null;
        Command right = !negative.isEmpty() ? negative.get(0) : normal.size() > 1 ? normal.get(1) : null;
        return new Command[]{left, right};
    }

    /** Fires the command behind a soft key (-6 left, -7 right). */
    boolean runSoftKey(int keyCode) {
        if (keyCode != Canvas.KEY_SOFT_LEFT && keyCode != Canvas.KEY_SOFT_RIGHT)
            return false;
        // Index 0 is the left slot and 1 the right, as built by softCommands; an empty slot leaves
        // the key unhandled.
        Command c = softCommands()[keyCode == Canvas.KEY_SOFT_LEFT ? 0 : 1];
        if (c == null)
            return false;
        fireCommand(c);
        return true;
    }

    void fireCommand(Command cmd) {
        // Read once into a local so a concurrent setCommandListener(null) cannot null it between
        // the check and the call.
        CommandListener listener = this.listener;
        if (listener != null)
            listener.commandAction(cmd, this);
    }

    /** Becoming current. */
    void shown() {
        // Each time it becomes current, the subclass receives the screen size again through
        // sizeChanged.
        sizeChanged(getWidth(), getHeight());
    }

    void hidden() {
    }

    /** Key forwarding from the display. */
    abstract void key(int keyCode, boolean pressed, boolean repeat);

    void pointer(int phase, int x, int y) {
    }

    abstract void render();

    void repaintScreen() {
        MidpContext context = MidpContext.getCurrent();
        // Redraws only while current; otherwise the next show renders it anyway.
        if (context != null && isShown())
            context.post(this::render);
    }
}
