package javax.microedition.lcdui.game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

/**
 * Manages an ordered list of {@link Layer}s and paints them inside a
 * rectangular view window.
 */
public class LayerManager {

    private final List<Layer> layers = new ArrayList<>();

    private int viewX;
    private int viewY;
    /**
     * The view window starts at Integer.MAX_VALUE in size, so by default it covers every layer.
     */
    private int viewWidth = Integer.MAX_VALUE;
    private int viewHeight = Integer.MAX_VALUE;

    /**
     * Appends a layer. If the layer is already in the manager, it is moved to
     * the end (which paints it first, i.e. below the other layers).
     *
     * @param l The layer to add.
     *
     * @throws NullPointerException If {@code l} is null.
     */
    public void append(final Layer l) {
        if (l == null) {
            throw new NullPointerException();
        }
        // Removing before adding keeps each layer in the list at most once.
        layers.remove(l);
        layers.add(l);
    }

    /**
     * Inserts a layer at the given paint-order index.
     *
     * <p>If the layer is already present its existing slot does not count
     * toward the index range.
     *
     * @param l The layer to insert.
     * @param index The desired index.
     *
     * @throws NullPointerException If {@code l} is null.
     * @throws IndexOutOfBoundsException If {@code index} is out of range.
     */
    public void insert(final Layer l, final int index) {
        if (l == null) {
            throw new NullPointerException();
        }
        final int current = layers.indexOf(l);
        // The bounds check runs before the layer's old slot is removed, so a refused index keeps
        // it; the valid range is 0 to the size without that layer.
        if (index < 0 || index > layers.size() - (current >= 0 ? 1 : 0)) {
            throw new IndexOutOfBoundsException();
        }
        // When the layer is already present it is removed, and the index names its slot in
        // the result. For example, with layers [A, B, C], inserting A at 2 removes A to leave
        // [B, C], then inserts at 2, giving [B, C, A].
        if (current >= 0) {
            layers.remove(current);
        }
        layers.add(index, l);
    }

    /**
     * Returns the layer at the given index.
     *
     * @param index The interrogated index.
     *
     * @return The layer specified.
     *
     * @throws IndexOutOfBoundsException If {@code index} is out of range.
     */
    public Layer getLayerAt(final int index) {
        return layers.get(index);
    }

    /**
     * Returns the number of layers in this model.
     *
     * @return The layer count.
     */
    public int getSize() {
        return layers.size();
    }

    /**
     * Removes a layer from this model. Has no effect if the layer is absent.
     *
     * @param l The layer to remove.
     *
     * @throws NullPointerException If {@code l} is null.
     */
    public void remove(final Layer l) {
        if (l == null) {
            throw new NullPointerException();
        }
        layers.remove(l);
    }

    /**
     * Paints all visible layers into the given graphics within the view window
     * at the specified location, painted bottom layer first.
     *
     * <p>The graphics clip is intersected with the view-window region
     * translated to {@code (x, y)} and restored before returning.
     *
     * @param g The graphics into which painting occurs.
     * @param x The X coordinate of where to draw the view window.
     * @param y The Y coordinate of where to draw the view window.
     */
    public void paint(final Graphics g, final int x, final int y) {
        // The caller's clip is saved here so it can be restored after painting.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // The clip is intersected, never replaced, so painting stays inside the caller's existing
        // clip as well.
        g.clipRect(x, y, viewWidth, viewHeight);
        // After this translation, view-window coordinate (viewX, viewY) lands on screen point (x,
        // y).
        g.translate(x - viewX, y - viewY);
        // Painting runs from the highest index down, so index 0 is drawn last and appears on top.
        for (int i = layers.size() - 1; i >= 0; i--) {
            final Layer layer = layers.get(i);
            if (layer.isVisible()) {
                layer.paint(g);
            }
        }
        // This exactly undoes the earlier translate, which must happen before the clip is
        // restored.
        g.translate(viewX - x, viewY - y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the view window for this layer manager. By default, a manager's
     * view window covers all layers.
     *
     * @param x The X coordinate of the view window's upper-left corner.
     * @param y The Y coordinate of the view window's upper-left corner.
     * @param width The view window width.
     * @param height The view window height.
     *
     * @throws IllegalArgumentException If {@code width} or {@code height} is
     *             less than zero.
     */
    public void setViewWindow(final int x, final int y, final int width, final int height) {
        // Zero width or height is accepted and makes paint draw nothing.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

}
