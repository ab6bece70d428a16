/*
 * Implements MIDP drawing on top of an AWT Graphics2D that is created once over a target
 * BufferedImage. Translation and clip are tracked twice: as int fields that the MIDP getters
 * report, and inside the AWT context, which does the actual offsetting and clipping of every draw
 * call. The clip fields hold device coordinates, so the getters, clipRect and setClip convert
 * through the current translation. Drawing methods first check the calling thread through
 * MidpContext, then turn MIDP anchor bits into a top-left point and delegate to AWT.
 */
package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.microedition.lcdui.game.Sprite;

/**
 * MIDP 2D drawing surface backed by an offscreen image.
 *
 * <p>y grows downward, with (0,0) at top-left.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;
    public static final int SOLID = 0;
    public static final int DOTTED = 1;

    /**
     * One-pixel stroke; DOTTED alternates one pixel drawn and one skipped, with butt caps so the
     * dots are not lengthened.
     */
    private static final BasicStroke SOLID_STROKE = new BasicStroke(1f);
    private static final BasicStroke DOTTED_STROKE = new BasicStroke(1f,
            BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{1f, 1f}, 0f);

    private final BufferedImage target;
    private final Graphics2D g;
    /**
     * Sum of all translate calls since the last reset; the same offset is also held in g's
     * transform.
     */
    private int translateX;
    private int translateY;
    /**
     * Stored as 24-bit RGB with the alpha bits cleared, whichever setter was used.
     */
    private int color;
    private int strokeStyle = SOLID;
    private Font font = Font.getDefaultFont();
    /**
     * Clip rectangle in device coordinates, unaffected by translation; kept equal to the rectangle
     * last handed to g.setClip.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    Graphics(Image image) {
        this(image.image);
    }

    public Graphics(BufferedImage target) {
        this.target = target;
        this.g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Nearest-neighbour interpolation keeps pixels sharp when drawRegion draws through a
        // rotating or mirroring transform.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setStroke(SOLID_STROKE);
        reset();
    }

    /** Reset translate, clip, color, font, and stroke state to their defaults. */
    public void reset() {
        translateX = 0;
        translateY = 0;
        // A fresh identity transform drops any translation that g had accumulated.
        g.setTransform(new AffineTransform());
        clipX = 0;
        clipY = 0;
        clipW = target.getWidth();
        clipH = target.getHeight();
        g.setClip(0, 0, clipW, clipH);
        setColor(0x000000);
        font = Font.getDefaultFont();
        strokeStyle = SOLID;
        g.setStroke(SOLID_STROKE);
    }

    /** The underlying AWT context. */
    public Graphics2D getAwtGraphics() {
        return g;
    }

    /** The raw MIDP pixel buffer currently being drawn into. */
    public BufferedImage getTarget() {
        return target;
    }

    private void check() {
        // Drawing methods call this before touching g; state setters and clear do not.
        MidpContext.checkCurrentThread();
    }

    public void translate(int x, int y) {
        translateX += x;
        translateY += y;
        g.translate(x, y);
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public int getColor() {
        return color;
    }

    public int getRedComponent() {
        return (color >> 16) & 0xFF;
    }

    public int getGreenComponent() {
        return (color >> 8) & 0xFF;
    }

    public int getBlueComponent() {
        return color & 0xFF;
    }

    public int getGrayScale() {
        // The weights 76+150+29 sum to 255 and the shift divides by 256, so pure white gives 65025
        // >> 8 = 254.
        return (getRedComponent() * 76 + getGreenComponent() * 150 + getBlueComponent() * 29) >> 8;
    }

    public void setColor(int red, int green, int blue) {
        // OR-ing the components and masking off the low 8 bits rejects any value outside 0..255,
        // including negatives, whose high bits are set.
        if (((red | green | blue) & ~0xFF) != 0) throw new IllegalArgumentException();
        setColor((red << 16) | (green << 8) | blue);
    }

    public void setColor(int rgb) {
        // Alpha is discarded and the AWT colour is opaque.
        color = rgb & 0x00FFFFFF;
        g.setColor(new Color(color));
    }

    public void setARGBColor(int argb) {
        color = argb & 0x00FFFFFF;
        // The AWT paint keeps the alpha for drawing, while getColor and the component getters
        // still report only the RGB part.
        g.setColor(new Color(argb, true));
    }

    public void setGrayScale(int gray) {
        if ((gray & ~0xFF) != 0) throw new IllegalArgumentException();
        setColor(gray, gray, gray);
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font == null ? Font.getDefaultFont() : font;
    }

    public void setStrokeStyle(int style) {
        if (style != SOLID && style != DOTTED) throw new IllegalArgumentException();
        strokeStyle = style;
        g.setStroke(style == DOTTED ? DOTTED_STROKE : SOLID_STROKE);
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public int getDisplayColor(int rgb) {
        return rgb & 0x00FFFFFF;
    }

    public int getClipX() {
        // Converts the stored device-space origin back to caller coordinates; with clipX 10 and
        // translateX 4 this returns 6.
        return clipX - translateX;
    }

    public int getClipY() {
        return clipY - translateY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    /** Intersect the current clip with the given rectangle (MIDP semantics). */
    public void clipRect(int x, int y, int width, int height) {
        // Works in device space by adding the translation. With clip (0,0,100,100), translation
        // (10,10) and clipRect(-20,5,50,50): x becomes max(0,-10)=0, y max(0,15)=15, width
        // min(100,40)-0=40, height min(100,65)-15=50. A disjoint rectangle gives a negative
        // extent, which is clamped to 0 and leaves an empty clip.
        int nx = Math.max(clipX, x + translateX);
        int ny = Math.max(clipY, y + translateY);
        int nw = Math.min(clipX + clipW, x + translateX + width) - nx;
        int nh = Math.min(clipY + clipH, y + translateY + height) - ny;
        applyClip(nx, ny, Math.max(0, nw), Math.max(0, nh));
    }

    /** Replace the current clip with the given rectangle, clamped to the target bounds. */
    public void setClip(int x, int y, int width, int height) {
        // Same conversion as clipRect, but bounded by the target edges instead of the old clip, so
        // the clip can grow again.
        int nx = Math.max(0, x + translateX);
        int ny = Math.max(0, y + translateY);
        int nw = Math.min(target.getWidth(), x + translateX + width) - nx;
        int nh = Math.min(target.getHeight(), y + translateY + height) - ny;
        applyClip(nx, ny, Math.max(0, nw), Math.max(0, nh));
    }

    private void applyClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        // g.setClip reads its rectangle in user space, so the transform is swapped for identity
        // while the device-space rectangle is installed and then put back; without this the clip
        // would be shifted by the translation a second time.
        AffineTransform tx = g.getTransform();
        g.setTransform(new AffineTransform());
        g.setClip(x, y, w, h);
        g.setTransform(tx);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        check();
        // Coordinates here and in the other draw calls stay in caller space; g's transform applies
        // the translation.
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        check();
        // Fills need positive sizes, while the outline methods below accept zero, where AWT still
        // draws a line or a single point.
        if (width > 0 && height > 0) g.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        check();
        if (width >= 0 && height >= 0) g.drawRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        check();
        if (width >= 0 && height >= 0) {
            g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        check();
        if (width > 0 && height > 0) {
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        check();
        if (width > 0 && height > 0) {
            g.fillArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        check();
        if (width >= 0 && height >= 0) {
            g.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        check();
        // The three points form a closed polygon; a degenerate triangle fills nothing.
        g.fillPolygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, 3);
    }

    public void drawString(String value, int x, int y, int anchor) {
        check();
        if (value == null) throw new NullPointerException();
        // Anchor 0 passes the check and ends up drawn as LEFT with the text top at y.
        checkTextAnchor(anchor);
        int width = font.stringWidth(value);
        // HCENTER takes precedence over RIGHT: width 40 at x 100 gives 80 with HCENTER and 60 with
        // RIGHT.
        int dx = ((anchor & HCENTER) != 0) ? x - width / 2 : ((anchor & RIGHT) != 0) ? x - width : x;
        int dy;
        // AWT places text by its baseline, so TOP (or no vertical bit) moves down by the ascent:
        // ascent 12 at y 0 puts the baseline at 12. BOTTOM raises the baseline by the descent.
        if ((anchor & BOTTOM) != 0) dy = y - font.metrics.getDescent();
        else if ((anchor & BASELINE) != 0) dy = y;
        else dy = y + font.metrics.getAscent();
        g.setFont(font.awt);
        g.drawString(value, dx, dy);
        // The underline runs one pixel below the baseline across the measured width.
        if (font.isUnderlined()) g.drawLine(dx, dy + 1, dx + width - 1, dy + 1);
    }

    public void drawSubstring(String value, int offset, int length, int x, int y, int anchor) {
        // substring throws StringIndexOutOfBoundsException for a range outside the string, before
        // anything is drawn.
        drawString(value.substring(offset, offset + length), x, y, anchor);
    }

    public void drawChar(char value, int x, int y, int anchor) {
        drawString(String.valueOf(value), x, y, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        drawString(new String(data, offset, length), x, y, anchor);
    }

    // VCENTER is not a valid text anchor
    private static void checkTextAnchor(int anchor) {
        // Every anchor bit except VCENTER is allowed; combinations such as LEFT|RIGHT are not
        // rejected here and follow the precedence used in drawString.
        if (anchor != 0 && (anchor & ~(HCENTER | LEFT | RIGHT | TOP | BOTTOM | BASELINE)) != 0) {
            throw new IllegalArgumentException("anchor");
        }
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        check();
        if (image == null) throw new NullPointerException();
        int w = image.getWidth();
        int h = image.getHeight();
        // Unlike text, images accept VCENTER through anchorY.
        int dx = anchorX(x, w, anchor);
        int dy = anchorY(y, h, anchor);
        g.drawImage(image.image, dx, dy, null);
    }

    public void drawRegion(Image src, int x, int y, int width, int height,
                           int transform, int dstX, int dstY, int anchor) {
        check();
        if (src == null) throw new NullPointerException();
        // An empty region returns before the bounds test, so it never throws for out-of-range
        // coordinates.
        if (width <= 0 || height <= 0) return;
        if (x < 0 || y < 0 || x + width > src.getWidth() || y + height > src.getHeight()) {
            throw new IllegalArgumentException("region");
        }
        // Quarter-turn transforms exchange the drawn width and height, and anchoring uses the
        // drawn size: a 16x8 region rotated by 90 degrees is anchored as 8x16.
        boolean swapped = Sprite.swapsSize(transform);
        int drawW = swapped ? height : width;
        int drawH = swapped ? width : height;
        int dx = anchorX(dstX, drawW, anchor);
        int dy = anchorY(dstY, drawH, anchor);
        BufferedImage sub = src.image.getSubimage(x, y, width, height);
        if (transform == Sprite.TRANS_NONE) {
            g.drawImage(sub, dx, dy, null);
        } else {
            AffineTransform tx = AffineTransform.getTranslateInstance(dx, dy);
            // concatenate makes the Sprite transform act first on region coordinates and the move
            // to the anchored point act last.
            tx.concatenate(Sprite.transformFor(transform, width, height));
            g.drawImage(sub, tx, null);
        }
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                        int width, int height, boolean processAlpha) {
        check();
        if (rgbData == null) throw new NullPointerException();
        if (width <= 0 || height <= 0) return;
        // The data is copied into a temporary ARGB image so AWT can blend it with the current
        // composite.
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = ((DataBufferInt) buffered.getRaster().getDataBuffer()).getData();
        for (int row = 0; row < height; row++) {
            // Each row starts scanlength entries after the previous one: offset 0, scanlength 10
            // and width 4 read indices 20..23 for row 2. A range outside rgbData surfaces as
            // ArrayIndexOutOfBoundsException during this copy.
            int src = offset + row * scanlength;
            for (int col = 0; col < width; col++) {
                int value = rgbData[src + col];
                // Without processAlpha the alpha byte is forced to 0xFF, making the pixel opaque.
                pixels[row * width + col] = processAlpha ? value : value | 0xFF000000;
            }
        }
        g.drawImage(buffered, x, y, null);
    }

    /** Copies a region to an anchored destination, keeping the current clip. */
    public void copyArea(int sx, int sy, int width, int height, int dx, int dy, int anchor) {
        check();
        int ax = anchorX(dx, width, anchor);
        int ay = anchorY(dy, height, anchor);
        // AWT copyArea takes the source rectangle and a displacement rather than a destination
        // point, hence ax - sx and ay - sy; the clip is saved and reinstated around the call.
        Shape clip = g.getClip();
        g.copyArea(sx, sy, width, height, ax - sx, ay - sy);
        g.setClip(clip);
    }

    static int anchorX(int x, int width, int anchor) {
        // Integer division rounds toward zero: width 5 centred at 10 starts at 8.
        if ((anchor & HCENTER) != 0) return x - width / 2;
        if ((anchor & RIGHT) != 0) return x - width;
        return x;
    }

    static int anchorY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) return y - height / 2;
        if ((anchor & BOTTOM) != 0) return y - height;
        return y;
    }

    public void clear(int argb) {
        AffineTransform tx = g.getTransform();
        Shape clip = g.getClip();
        // Identity transform and no clip let the fill cover the whole target whatever the
        // translate or clip state.
        g.setTransform(new AffineTransform());
        g.setClip(null);
        // Src replaces pixels including their alpha instead of blending, so a transparent argb
        // really clears them.
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, target.getWidth(), target.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.setTransform(tx);
        g.setClip(clip);
        // g's colour was overwritten by the fill colour, so it is rebuilt from the stored RGB
        // value.
        setColor(color);
    }
}
