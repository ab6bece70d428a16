package javax.microedition.lcdui;

import java.awt.image.BufferedImage;

/**
 * Minimal {@code javax.microedition.lcdui.CustomItem}: a form {@link Item} that
 * paints itself into an off-screen image below its label, sized by the
 * prefContent/minContent hooks (clipped to the body width).
 * <p>
 * The interaction mode is fixed to {@link #TRAVERSE_VERTICAL} | {@link #KEY_PRESS}
 * | {@link #KEY_RELEASE}.
 */
public abstract class CustomItem extends Item {

    // mode flags
    protected static final int TRAVERSE_HORIZONTAL = 1 << 0;
    protected static final int TRAVERSE_VERTICAL = 1 << 1;
    protected static final int KEY_PRESS = 1 << 2;
    protected static final int KEY_RELEASE = 1 << 3;
    protected static final int KEY_REPEAT = 1 << 4;
    protected static final int POINTER_PRESS = 1 << 5;
    protected static final int POINTER_RELEASE = 1 << 6;
    protected static final int POINTER_DRAG = 1 << 7;
    protected static final int NONE = 0;

    protected CustomItem(String label) {
        super(label);
    }

    /** Maps a device key code to a {@link Canvas} game action (or 0)
     *  (CustomItem is not a Canvas). */
    public int getGameAction(int keyCode) {
        // Delegates to Screen, because a CustomItem has no Canvas to ask.
        return Screen.gameAction(keyCode);
    }

    /** The interaction modes this item responds to (a bit-or of the flags above). */
    protected final int getInteractionModes() {
        // The modes are fixed and do not depend on any override.
        return TRAVERSE_VERTICAL | KEY_PRESS | KEY_RELEASE;
    }

    /** The minimum drawable content size. */
    protected abstract int getMinContentWidth();

    protected abstract int getMinContentHeight();

    /** The preferred content size ({@code -1} = no constraint). */
    protected abstract int getPrefContentWidth(int height);

    protected abstract int getPrefContentHeight(int width);

    /** Notified when the item's size changes (no-op default). */
    protected void sizeChanged(int w, int h) {
    }

    /** Request the form to re-layout. */
    protected final void invalidate() {
        changed();
    }

    /** Paint the content into {@code g}, which is {@code w} by {@code h} pixels. */
    protected abstract void paint(Graphics g, int w, int h);

    /** Request the contents to be painted (marks this item dirty). */
    protected final void repaint() {
        // Both repaint overloads, like invalidate, only mark the item changed.
        changed();
    }

    /** Requests painting of the specified rectangle (marks this item dirty). The
     *  whole item is repainted, so {@code x}/{@code y}/{@code width}/{@code
     *  height} are ignored. */
    protected final void repaint(int x, int y, int width, int height) {
        changed();
    }

    /**
     * Notifies the item that a traversal has reached it. Returns whether the item
     * keeps the traversal internally. Default: {@code false}.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    /** Signals the item holding focus that focus has left it (no-op default). */
    protected void traverseOut() {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    /** An interactive item takes focus. */
    @Override
    boolean focusable() {
        return true;
    }

    /** The item is the current focus: forward activation (FIRE) to the key handlers. */
    @Override
    boolean select() {
        // FIRE arrives as a KEY_SELECT (-5) press followed by a release. The call always reports
        // it as handled.
        keyPressed(Canvas.KEY_SELECT);
        keyReleased(Canvas.KEY_SELECT);
        return true;
    }

    @Override
    int height(int width) {
        // Content gets the width paint gives it, at most width - 8, leaving 4 px on each side. Its
        // height is at least the minimum height.
        int cw = Math.max(1, Math.min(width - 8, Math.max(getMinContentWidth(), getPrefContentWidth(-1))));
        int body = Math.max(getMinContentHeight(), getPrefContentHeight(cw));
        return labelHeight(width) + body + 4;
    }

    @Override
    void paint(Graphics g, int top, int width, boolean focused) {
        int y = paintLabel(g, top, width, focused);
        // The larger of the minimum and the unconstrained preferred width, capped at width - 8 and
        // at least 1. For example, width 120, min 30 and pref 200 give 112.
        int cw = Math.max(1, Math.min(width - 8,
                Math.max(getMinContentWidth(), getPrefContentWidth(-1))));
        // The height is asked for cw, as height() asks it.
        int ch = Math.max(1, Math.max(getMinContentHeight(), getPrefContentHeight(cw)));
        // A new image is made on every paint, so nothing drawn survives to the next paint.
        BufferedImage back = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics sub = new Graphics(back);
        sub.clear(-1);
        paint(sub, cw, ch);
        // Drawn 4 px in from the left, directly below the label.
        g.getAwtGraphics().drawImage(back, 4, y, null);
    }
}
