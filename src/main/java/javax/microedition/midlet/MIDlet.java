package javax.microedition.midlet;

import com.zendetec.j2me.MidpContext;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Base class of a game. It is made on the runtime's event thread, so it belongs to the context
 * that launched it.
 */
public abstract class MIDlet {
    /**
     * Bound once at construction to the calling thread's context. launch builds the game on that
     * context's event thread.
     */
    private final MidpContext context = MidpContext.requireCurrent();

    protected MIDlet() {
    }

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /** The game has quit: its context shuts down and reads as finished. */
    public final void notifyDestroyed() {
        // Shutting the context down stops the game's threads along with it.
        context.shutdown();
    }

    public final void notifyPaused() {
        context.pause();
    }

    public final void resumeRequest() {
    }

    /** An attribute of the suite's jar manifest; the library keeps the .jar, not a .jad. */
    public final String getAppProperty(String key) {
        return context.getProperty(key);
    }

    /** Opens nothing: there is no browser or dialler to hand the URL to. */
    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return false;
    }
}
