package javax.microedition.lcdui.game;

import java.awt.geom.AffineTransform;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable, animatable object composed of rectangular frames taken from an
 * {@link Image}, with transforms, reference-pixel placement and collision.
 *
 * <p>A Sprite is divided into frames of equal size, laid out left to right and
 * top to bottom in image memory. The frame sequence defaults to all frames in
 * order.
 */
public class Sprite extends Layer {

    /** No source transform. */
    public static final int TRANS_NONE = 0;

    /** Rotates the source 90° clockwise. */
    public static final int TRANS_ROT90 = 5;

    /** Rotates the source 180°. */
    public static final int TRANS_ROT180 = 3;

    /** Rotates the source 270° clockwise. */
    public static final int TRANS_ROT270 = 6;

    /** Flips the source horizontally. */
    public static final int TRANS_MIRROR = 2;

    /** Flips horizontally, then rotates 90° clockwise. */
    public static final int TRANS_MIRROR_ROT90 = 7;

    /** Flips horizontally, then rotates 180°. */
    public static final int TRANS_MIRROR_ROT180 = 1;

    /** Flips horizontally, then rotates 270° clockwise. */
    public static final int TRANS_MIRROR_ROT270 = 4;

    private Image image;

    /** Width of one untransformed frame. */
    private int frameWidth;

    /** Height of one untransformed frame. */
    private int frameHeight;

    /** Frames per row of the source image. */
    private int columns;

    /** Total frames in the source image. */
    private int rawFrames;

    /** The frame sequence, or null for the all-frames-in-order default. */
    private int[] sequence;

    /** Index into the frame sequence. */
    private int sequenceIndex;

    /** Reference pixel (x, y) in untransformed frame coordinates. */
    private int refX;
    private int refY;

    /** Current transform; starts as TRANS_NONE. */
    private int transform = TRANS_NONE;

    /** Collision rectangle (x, y, w, h) in untransformed frame coordinates. */
    private int collisionX;
    private int collisionY;
    private int collisionW;
    private int collisionH;

    /**
     * Creates a sprite from an image, with the frame size taken from the
     * image.
     *
     * @param image The image containing the frame(s).
     *
     * @throws NullPointerException If {@code image} is null.
     */
    public Sprite(final Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    /**
     * Creates a sprite from an image, using the given frame size.
     *
     * <p>There are {@code (image width / frame width)} frames per row of the
     * source image.
     *
     * @param image The image containing the frame(s).
     * @param frameWidth The width of one frame.
     * @param frameHeight The height of one frame.
     *
     * @throws NullPointerException If {@code image} is null.
     * @throws IllegalArgumentException If the frame size is not positive, or
     *             does not divide the image evenly.
     */
    public Sprite(final Image image, final int frameWidth, final int frameHeight) {
        // Width and height passed to Layer here are provisional; setFrames recomputes them against
        // the current transform.
        super(frameWidth, frameHeight);
        setFrames(image, frameWidth, frameHeight);
        this.collisionW = frameWidth;
        this.collisionH = frameHeight;
        // A null sequence means every raw frame in order.
        this.sequence = null;
    }

    /**
     * Creates a new Sprite as an exact copy of the specified Sprite.
     *
     * <p>Animation state (current frame, position, transform) is copied; the
     * image is shared with the original.
     *
     * @param s The source sprite.
     *
     * @throws NullPointerException If {@code s} is null.
     */
    public Sprite(final Sprite s) {
        super(s.width, s.height);
        this.image = s.image;
        this.frameWidth = s.frameWidth;
        this.frameHeight = s.frameHeight;
        this.columns = s.columns;
        this.rawFrames = s.rawFrames;
        // The sequence array is cloned so the copies never share a mutable frame sequence.
        this.sequence = (s.sequence == null) ? null : s.sequence.clone();
        this.sequenceIndex = s.sequenceIndex;
        this.refX = s.refX;
        this.refY = s.refY;
        this.transform = s.transform;
        this.collisionX = s.collisionX;
        this.collisionY = s.collisionY;
        this.collisionW = s.collisionW;
        this.collisionH = s.collisionH;
        this.x = s.x;
        this.y = s.y;
        this.visible = s.visible;
    }

    /**
     * Validates and stores the frame geometry for a new source image.
     *
     * @throws NullPointerException If {@code image} is null.
     * @throws IllegalArgumentException If the geometry is invalid.
     */
    private void setFrames(final Image image, final int frameWidth, final int frameHeight) {
        if (image == null) {
            throw new NullPointerException();
        }
        // The frame size must be positive and divide the image exactly. For example, a 64x32 image
        // with 16x16 frames gives 4 columns, 2 rows and 8 raw frames.
        if (frameWidth <= 0 || frameHeight <= 0
                || image.getWidth() % frameWidth != 0 || image.getHeight() % frameHeight != 0) {
            throw new IllegalArgumentException("frame size");
        }
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = image.getWidth() / frameWidth;
        this.rawFrames = this.columns * (image.getHeight() / frameHeight);
        // Here the transform is either the one in force or TRANS_NONE during construction, so the
        // visible size follows the current rotation.
        final boolean swapped = swapsSize(this.transform);
        this.width = swapped ? frameHeight : frameWidth;
        this.height = swapped ? frameWidth : frameHeight;
    }

    /**
     * Sets the frame of this Sprite. The frame is specified as the index into
     * the frame sequence.
     *
     * @param sequenceIndex The index of the desired frame in the sequence.
     *
     * @throws IndexOutOfBoundsException If sequenceIndex is out of range.
     */
    public void setFrame(final int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= getFrameSequenceLength()) {
            throw new IndexOutOfBoundsException();
        }
        this.sequenceIndex = sequenceIndex;
    }

    /**
     * Returns the current frame sequence index.
     *
     * @return The current frame sequence index.
     */
    public final int getFrame() {
        return this.sequenceIndex;
    }

    /**
     * Returns the number of frames available in this Sprite, which is equal to
     * the number of frames in the source image.
     *
     * @return The number of frames in this Sprite.
     */
    public int getRawFrameCount() {
        return this.rawFrames;
    }

    /**
     * Returns the length of the frame sequence. If a frame sequence has not
     * been explicitly defined, it is equal to {@code getRawFrameCount()}.
     *
     * @return The length of the frame sequence.
     */
    public int getFrameSequenceLength() {
        return (this.sequence == null) ? this.rawFrames : this.sequence.length;
    }

    /**
     * Moves on to the next frame in the sequence. Functions just like
     * {@code setFrame(getFrame() + 1)} except that if the current frame is the
     * last one in the sequence, this method changes the frame to the first one
     * in the sequence.
     */
    public void nextFrame() {
        // Wraps around. With a sequence length of 4, index 3 goes to 0.
        this.sequenceIndex = (this.sequenceIndex + 1) % getFrameSequenceLength();
    }

    /**
     * Moves on to the previous frame in the sequence. Functions just like
     * {@code setFrame(getFrame() - 1)} except that if the current frame is the
     * first one in the sequence, this method changes the frame to the last one
     * in the sequence.
     */
    public void prevFrame() {
        // The length is added first so the dividend never goes negative, since Java's % can return
        // a negative result. With a length of 4, index 0 goes to 3.
        this.sequenceIndex = (this.sequenceIndex + getFrameSequenceLength() - 1)
                % getFrameSequenceLength();
    }

    /**
     * Sets the animation sequence according to the given array. The array
     * contains the frames in the order in which they are to be displayed. If
     * {@code sequence} is null, the Sprite is reset to use the default
     * animation sequence. The current frame is set to the frame at index 0.
     *
     * @param sequence The frame sequence.
     *
     * @throws IllegalArgumentException If the sequence is zero-length.
     * @throws ArrayIndexOutOfBoundsException If any index in the sequence is
     *             out of range.
     */
    public void setFrameSequence(final int[] sequence) {
        if (sequence == null) {
            this.sequence = null;
        } else {
            if (sequence.length == 0) {
                throw new IllegalArgumentException();
            }
            for (final int frame : sequence) {
                // Every entry is checked against rawFrames up front, so rawFrame() can index
                // without rechecking.
                if (frame < 0 || frame >= this.rawFrames) {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }
            // The array is cloned, so later changes to the caller's array do not affect the
            // sprite.
            this.sequence = sequence.clone();
        }
        this.sequenceIndex = 0;
    }

    /**
     * The untransformed raw frame currently displayed.
     */
    private int rawFrame() {
        // Valid only while sequenceIndex is less than the sequence length; setImage and
        // setFrameSequence reset it to keep that true.
        return (this.sequence == null) ? this.sequenceIndex : this.sequence[this.sequenceIndex];
    }

    /**
     * Changes the image data used by the Sprite to the specified Image. The
     * reference pixel position remains unchanged, although the Sprite's
     * position may change because the reference pixel may map to a different
     * location in the new frame. This method has the following effects on the
     * Sprite:
     *
     * <ul>
     * <li>If the new image has fewer frames than the old one, the frame
     *     sequence is reset to default and the current frame to index 0.</li>
     * <li>If the new frame size differs from the collision rectangle's size,
     *     the collision rectangle is reset to cover the whole new frame.</li>
     * <li>{@code isVisible()}, {@code getTransform()}, and
     *     {@code getRefPixelPosition()} remain unchanged.</li>
     * </ul>
     *
     * @param image The new image to be used by the Sprite.
     * @param frameWidth The new width of the Sprite's frame.
     * @param frameHeight The new height of the Sprite's frame.
     *
     * @throws NullPointerException If {@code image} is null.
     * @throws IllegalArgumentException If the frame size is not positive, or
     *             does not divide the image evenly.
     */
    public void setImage(final Image image, final int frameWidth, final int frameHeight) {
        final int oldRawFrames = this.rawFrames;
        // The reference pixel's screen position is captured before the frame size changes, because
        // transformedX and transformedY depend on frameWidth and frameHeight.
        final int refPixelX = getRefPixelX();
        final int refPixelY = getRefPixelY();

        setFrames(image, frameWidth, frameHeight);

        // An old sequence could name frames that no longer exist, so it is dropped only when the
        // frame count shrinks.
        if (this.rawFrames < oldRawFrames) {
            this.sequence = null;
            this.sequenceIndex = 0;
        }

        // The collision rectangle is compared by size only, so a custom rectangle whose size
        // happens to equal the new frame size keeps its offset.
        if (frameWidth != this.collisionW || frameHeight != this.collisionH) {
            this.collisionX = 0;
            this.collisionY = 0;
            this.collisionW = frameWidth;
            this.collisionH = frameHeight;
        }

        // The position is recomputed under the new frame geometry so the reference pixel stays
        // fixed on screen.
        setRefPixelPosition(refPixelX, refPixelY);
    }

    /**
     * Define a new reference pixel for this Sprite. The reference pixel is
     * defined as an offset in source image coordinates. For example, if the
     * frame image is upright and the desired reference pixel is at its upper-
     * left corner, you would invoke
     * {@code defineReferencePixel(0, 0)}.
     *
     * @param refX The X coordinate of the new reference pixel.
     * @param refY The Y coordinate of the new reference pixel.
     */
    public void defineReferencePixel(final int refX, final int refY) {
        this.refX = refX;
        this.refY = refY;
    }

    /**
     * Set the reference pixel position to the given location on the screen. In
     * other words, sets the Sprite's position such that the reference pixel
     * is located at the given coordinates.
     *
     * @param newX The desired X coordinate of the reference pixel.
     * @param newY The desired Y coordinate of the reference pixel.
     */
    public void setRefPixelPosition(final int newX, final int newY) {
        // The sprite's position is the target minus where the reference pixel lands inside the
        // transformed frame.
        this.x = newX - transformedX(this.refX, this.refY, this.transform);
        this.y = newY - transformedY(this.refX, this.refY, this.transform);
    }

    /**
     * Returns the X coordinate of this Sprite's reference pixel within its
     * coordinate system.
     *
     * @return The X coordinate of the Sprite's reference pixel.
     */
    public int getRefPixelX() {
        return this.x + transformedX(this.refX, this.refY, this.transform);
    }

    /**
     * Returns the Y coordinate of this Sprite's reference pixel within its
     * coordinate system.
     *
     * @return The Y coordinate of the Sprite's reference pixel.
     */
    public int getRefPixelY() {
        return this.y + transformedY(this.refX, this.refY, this.transform);
    }

    /**
     * Set the transform to display this Sprite in. For example, if the frames
     * are upright and need to be rotated 90 degrees clockwise, call
     * {@code setTransform(Sprite.TRANS_ROT90)}. The Sprite's
     * reference pixel position does not change when the transform is changed.
     *
     * @param transform The transform to apply to the frame images.
     *
     * @throws IllegalArgumentException If the transform is not a valid transform.
     */
    public void setTransform(final int transform) {
        // Valid transforms are exactly 0 to 7, which matches the eight TRANS_* constants.
        if (transform < 0 || transform > 7) {
            throw new IllegalArgumentException();
        }
        // The reference pixel is read under the old transform, before any field changes.
        final int refPixelX = getRefPixelX();
        final int refPixelY = getRefPixelY();
        this.transform = transform;
        final boolean swapped = swapsSize(transform);
        this.width = swapped ? this.frameHeight : this.frameWidth;
        this.height = swapped ? this.frameWidth : this.frameHeight;
        // The position is solved under the new transform, so the reference pixel keeps its screen
        // spot. For example, with a 10x20 frame and ref (2, 3), switching to ROT90 puts the pixel
        // at local (16, 2).
        this.x = refPixelX - transformedX(this.refX, this.refY, transform);
        this.y = refPixelY - transformedY(this.refX, this.refY, transform);
    }

    /**
     * Maps one untransformed frame-local coordinate to its transformed
     * position in the visible frame.
     */
    private int transformedX(final int frameX, final int frameY, final int transform) {
        switch (transform) {
            case TRANS_ROT90:
            case TRANS_MIRROR_ROT90:
                // The -1 treats coordinates as pixel indices, so the last column maps to 0 rather
                // than to the frame size.
                return this.frameHeight - frameY - 1;
            case TRANS_ROT180:
            case TRANS_MIRROR:
                return this.frameWidth - frameX - 1;
            case TRANS_ROT270:
            case TRANS_MIRROR_ROT270:
                return frameY;
            default:
                return frameX;
        }
    }

    /**
     * Maps one untransformed frame-local coordinate to its transformed
     * position in the visible frame.
     */
    private int transformedY(final int frameX, final int frameY, final int transform) {
        switch (transform) {
            case TRANS_ROT90:
            case TRANS_MIRROR_ROT270:
                return frameX;
            case TRANS_ROT180:
            case TRANS_MIRROR_ROT180:
                return this.frameHeight - frameY - 1;
            case TRANS_ROT270:
            case TRANS_MIRROR_ROT90:
                return this.frameWidth - frameX - 1;
            default:
                return frameY;
        }
    }

    /**
     * Returns whether the given transform swaps the frame's width and height.
     * Not a part of the MIDP API.
     *
     * @param transform The transform to check.
     *
     * @return True if the transform swaps width and height.
     */
    public static boolean swapsSize(final int transform) {
        return transform == TRANS_ROT90 || transform == TRANS_ROT270
                || transform == TRANS_MIRROR_ROT90 || transform == TRANS_MIRROR_ROT270;
    }

    /**
     * Builds the transform mapping an untransformed frame into the visible
     * frame, for a frame of {@code w x h}. Not a part of the MIDP API.
     *
     * @param transform The transform, as a Sprite TRANS_* constant.
     * @param w The untransformed frame width.
     * @param h The untransformed frame height.
     *
     * @return The new affine transform.
     *
     * @throws IllegalArgumentException If the transform is not valid.
     */
    public static AffineTransform transformFor(final int transform, final int w, final int h) {
        switch (transform) {
            case TRANS_NONE:
                return new AffineTransform();
            case TRANS_ROT90:
                // The translation terms move the rotated frame back into the positive quadrant.
                // ROT90 shifts right by h because the frame's height becomes the visible width.
                return new AffineTransform(0, 1, -1, 0, h, 0);
            case TRANS_ROT180:
                return new AffineTransform(-1, 0, 0, -1, w, h);
            case TRANS_ROT270:
                return new AffineTransform(0, -1, 1, 0, 0, w);
            case TRANS_MIRROR:
                return new AffineTransform(-1, 0, 0, 1, w, 0);
            case TRANS_MIRROR_ROT90:
                return new AffineTransform(0, -1, -1, 0, h, w);
            case TRANS_MIRROR_ROT180:
                return new AffineTransform(1, 0, 0, -1, 0, h);
            case TRANS_MIRROR_ROT270:
                return new AffineTransform(0, 1, 1, 0, 0, 0);
            default:
                throw new IllegalArgumentException("transform");
        }
    }

    /**
     * Paints the current frame of this Sprite at its position, with the
     * transform applied. If this Sprite is not visible, this method does
     * nothing.
     *
     * @param g The graphics context to draw the Sprite into.
     *
     * @throws NullPointerException If {@code g} is null.
     */
    @Override
    public final void paint(final Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (!this.visible) {
            return;
        }
        final int rawFrame = rawFrame();
        // The source offset is taken from the raw frame's row and column in the image grid. For
        // example, with 4 columns, raw frame 6 starts at (2*fw, 1*fh).
        g.drawRegion(this.image,
                (rawFrame % this.columns) * this.frameWidth,
                (rawFrame / this.columns) * this.frameHeight,
                this.frameWidth,
                this.frameHeight,
                this.transform,
                this.x,
                this.y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Define the collision rectangle for this Sprite in its local coordinate
     * system. The collision rectangle is aligned to the frame's axes (prior to
     * any transform).
     *
     * @param x The X coordinate of the upper-left corner of the rectangle.
     * @param y The Y coordinate of the upper-left corner of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     *
     * @throws IllegalArgumentException If width or height is less than zero.
     */
    public void defineCollisionRectangle(final int x, final int y, final int width, final int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.collisionX = x;
        this.collisionY = y;
        this.collisionW = width;
        this.collisionH = height;
    }

    /**
     * The collision rectangle in scene coordinates, as {x, y, w, h}, with the
     * current transform applied.
     */
    private int[] collisionBox() {
        final int x = this.collisionX;
        final int y = this.collisionY;
        final int w = this.collisionW;
        final int h = this.collisionH;
        final int fw = this.frameWidth;
        final int fh = this.frameHeight;
        final int rx, ry, rw, rh;
        switch (this.transform) {
            case TRANS_ROT90:
                // Rectangles use edge math (f - y - h) rather than the pixel-index form (f - 1 -
                // y) used by opaqueAt, because they flip a span rather than a single pixel.
                rx = fh - y - h;
                ry = x;
                rw = h;
                rh = w;
                break;
            case TRANS_ROT180:
                rx = fw - x - w;
                ry = fh - y - h;
                rw = w;
                rh = h;
                break;
            case TRANS_ROT270:
                rx = y;
                ry = fw - x - w;
                rw = h;
                rh = w;
                break;
            case TRANS_MIRROR:
                rx = fw - x - w;
                ry = y;
                rw = w;
                rh = h;
                break;
            case TRANS_MIRROR_ROT90:
                rx = fh - y - h;
                ry = fw - x - w;
                rw = h;
                rh = w;
                break;
            case TRANS_MIRROR_ROT180:
                rx = x;
                ry = fh - y - h;
                rw = w;
                rh = h;
                break;
            case TRANS_MIRROR_ROT270:
                rx = y;
                ry = x;
                rw = h;
                rh = w;
                break;
            default:
                rx = x;
                ry = y;
                rw = w;
                rh = h;
                break;
        }
        // The result is offset by the sprite's position to move it into scene coordinates.
        return new int[] {this.x + rx, this.y + ry, rw, rh};
    }

    /**
     * Whether the source pixel behind the given scene coordinate has a
     * non-zero alpha.
     */
    private boolean opaqueAt(final int sceneX, final int sceneY) {
        final int localX = sceneX - this.x;
        final int localY = sceneY - this.y;
        // Points outside the transformed bounds count as transparent, so callers can probe any
        // overlap pixel.
        if (localX < 0 || localY < 0 || localX >= this.width || localY >= this.height) {
            return false;
        }
        final int fw = this.frameWidth;
        final int fh = this.frameHeight;
        final int frameX, frameY;
        // Each case inverts the transform, taking a visible pixel back to its untransformed frame
        // pixel.
        switch (this.transform) {
            case TRANS_ROT90:
                frameX = localY;
                frameY = fh - 1 - localX;
                break;
            case TRANS_ROT180:
                frameX = fw - 1 - localX;
                frameY = fh - 1 - localY;
                break;
            case TRANS_ROT270:
                frameX = fw - 1 - localY;
                frameY = localX;
                break;
            case TRANS_MIRROR:
                frameX = fw - 1 - localX;
                frameY = localY;
                break;
            case TRANS_MIRROR_ROT90:
                frameX = fw - 1 - localY;
                frameY = fh - 1 - localX;
                break;
            case TRANS_MIRROR_ROT180:
                frameX = localX;
                frameY = fh - 1 - localY;
                break;
            case TRANS_MIRROR_ROT270:
                frameX = localY;
                frameY = localX;
                break;
            default:
                frameX = localX;
                frameY = localY;
                break;
        }
        final int rawFrame = rawFrame();
        final int sourceX = (rawFrame % this.columns) * fw + frameX;
        final int sourceY = (rawFrame / this.columns) * fh + frameY;
        // A pixel counts as opaque whenever its alpha is non-zero, so any alpha value above zero
        // is solid.
        return (this.image.pixels()[sourceY * this.image.getWidth() + sourceX] >>> 24) != 0;
    }

    /**
     * Determines whether this Sprite collides with another Sprite, based on
     * their collision rectangles. If either Sprite is not visible, this method
     * returns false. If the rectangles overlap and {@code pixelLevel} is
     * false, this method returns true. If {@code pixelLevel} is true, it
     * returns true only if some overlapping pixel is non-transparent in both
     * sprites.
     *
     * @param s The other sprite to check for collision.
     * @param pixelLevel If true, perform pixel-level collision detection.
     *
     * @return True if the two sprites collide.
     */
    public final boolean collidesWith(final Sprite s, final boolean pixelLevel) {
        if (!this.visible || !s.visible) {
            return false;
        }
        final int[] box = collisionBox();
        final int[] otherBox = s.collisionBox();
        final int left = Math.max(box[0], otherBox[0]);
        final int top = Math.max(box[1], otherBox[1]);
        final int right = Math.min(box[0] + box[2], otherBox[0] + otherBox[2]);
        final int bottom = Math.min(box[1] + box[3], otherBox[1] + otherBox[3]);
        // Half-open bounds: rectangles that only touch edges do not collide, and a zero-size
        // rectangle never collides.
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        // The pixel-level check scans the whole overlap and stops at the first pixel that is
        // opaque in both sprites.
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                if (opaqueAt(px, py) && s.opaqueAt(px, py)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether this Sprite collides with the TiledLayer, based on
     * this Sprite's collision rectangle and the TiledLayer's cells. If both
     * this Sprite and the TiledLayer are visible, and {@code pixelLevel} is
     * false, then this method returns true if at least one cell covered by
     * the collision rectangle is filled. If {@code pixelLevel} is true, then
     * this method returns true only if, within such a filled cell, some
     * overlapping pixel is non-transparent in both the Sprite and the
     * TiledLayer. Otherwise, this method returns false.
     *
     * @param t The TiledLayer to check for collision.
     * @param pixelLevel If true, perform pixel-level collision detection.
     *
     * @return True if the TiledLayer collides with this Sprite.
     */
    public final boolean collidesWith(final TiledLayer t, final boolean pixelLevel) {
        if (!this.visible || !t.isVisible()) {
            return false;
        }
        final int[] box = collisionBox();
        final int left = Math.max(box[0], t.getX());
        final int top = Math.max(box[1], t.getY());
        final int right = Math.min(box[0] + box[2], t.getX() + t.getWidth());
        final int bottom = Math.min(box[1] + box[3], t.getY() + t.getHeight());
        if (left >= right || top >= bottom) {
            return false;
        }
        final int cellW = t.getCellWidth();
        final int cellH = t.getCellHeight();
        // The row and column ranges cover only the cells touched by the overlap. The bottom - 1
        // and right - 1 terms keep the exclusive edge from reaching into the next cell.
        for (int row = (top - t.getY()) / cellH; row <= (bottom - 1 - t.getY()) / cellH; row++) {
            for (int column = (left - t.getX()) / cellW; column <= (right - 1 - t.getX()) / cellW; column++) {
                // A cell value of zero means the cell is empty and is skipped in both modes.
                if (t.getCell(column, row) == 0) {
                    continue;
                }
                if (!pixelLevel) {
                    return true;
                }
                // Each pixel scan is limited to the overlap inside that one cell.
                final int cellLeft = Math.max(left, t.getX() + column * cellW);
                final int cellTop = Math.max(top, t.getY() + row * cellH);
                final int cellRight = Math.min(right, t.getX() + (column + 1) * cellW);
                final int cellBottom = Math.min(bottom, t.getY() + (row + 1) * cellH);
                for (int py = cellTop; py < cellBottom; py++) {
                    for (int px = cellLeft; px < cellRight; px++) {
                        if (opaqueAt(px, py) && t.opaqueAt(px, py)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines whether this Sprite collides with the Image, where
     * {@code img} is assumed to be located at the given {@code (imgX,
     * imgY)} location. If this Sprite is visible and {@code pixelLevel}
     * is false, returns true if the Sprite's collision rectangle intersects
     * the Image's bounds. If {@code pixelLevel} is true, then this method
     * returns true only if some overlapping pixel is non-transparent in both
     * the Sprite and the Image.
     *
     * @param img The Image to check for collision against this Sprite.
     * @param imgX The X coordinate of the Image.
     * @param imgY The Y coordinate of the Image.
     * @param pixelLevel If true, perform pixel-level collision detection.
     *
     * @return True if this Sprite collides with the Image.
     */
    public final boolean collidesWith(final Image img, final int imgX, final int imgY,
            final boolean pixelLevel) {
        if (!this.visible) {
            return false;
        }
        final int[] box = collisionBox();
        final int left = Math.max(box[0], imgX);
        final int top = Math.max(box[1], imgY);
        final int right = Math.min(box[0] + box[2], imgX + img.getWidth());
        final int bottom = Math.min(box[1] + box[3], imgY + img.getHeight());
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        final int[] otherPixels = img.pixels();
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                if (opaqueAt(px, py)) {
                    // The scene point is converted to an image index relative to (imgX, imgY). The
                    // overlap bounds keep this index inside the image.
                    final int pixel = otherPixels[(py - imgY) * img.getWidth() + (px - imgX)];
                    if ((pixel >>> 24) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
