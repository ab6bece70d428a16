/*
 * Keeps the position, size and visibility of a scene element. Subclasses fix the width and height
 * through the package-private constructor, and each one paints itself at x, y.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;

/** A visual element of a game scene: a positioned rectangle that paints itself. */
public abstract class Layer {
    /**
     * These are package-private, so subclasses in this package read them directly, as the tile
     * grid does when painting.
     */
    int x;
    int y;
    int width;
    int height;
    boolean visible = true;

    /**
     * The position is not set here, so a new layer starts at 0, 0.
     */
    Layer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Moves relative to the current spot: from (10, 20), move(-5, 3) gives (5, 23).
     */
    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public abstract void paint(Graphics g);
}
