/*
 * Implements the DirectGraphics drawing calls on top of an lcdui Graphics by reaching through to
 * its AWT Graphics2D. Images and raw pixel arrays become ARGB BufferedImages and go through one
 * shared path, which places them by anchor and applies flips and quarter turns as an affine
 * transform. Triangles and polygons are drawn with a temporary AWT color that is restored
 * afterwards. Pixel reads go directly to the Graphics target's int buffer, offset by the Graphics
 * translation, and are packed into the requested format. Every call that goes through
 * getAwtGraphics first checks that the calling thread's MIDlet context is still alive.
 */
package com.zendetec.j2me;

import com.nokia.mid.ui.DirectGraphics;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphicsWrapper implements DirectGraphics {
    private final Graphics graphics;

    /**
     * Alpha from the most recent setARGBColor, in 0..255, taken from the top byte. It starts
     * opaque and no other method here updates it.
     */
    private int alpha = 255;

    public DirectGraphicsWrapper(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Return the inner graphics object */
    private java.awt.Graphics2D getAwtGraphics() {
        // Throws GameClosedException if the calling thread is in a MIDlet thread group whose
        // context is shut down or no longer current. A closed game's threads therefore stop at
        // their next draw.
        MidpContext.checkCurrentThread();
        return graphics.getAwtGraphics();
    }

    @Override
    public void setARGBColor(int argbColor) {
        // The unsigned shift keeps alpha in 0..255. For example, 0x80FF0000 gives 128, where a
        // signed shift would give -128.
        alpha = (argbColor >>> 24);
        graphics.setARGBColor(argbColor);
    }

    @Override
    public int getAlphaComponent() {
        return alpha;
    }

    @Override
    public int getNativePixelFormat() {
        // Reported as 32-bit ARGB, which matches the TYPE_INT_ARGB images that drawPixels builds
        // and the int buffer that getPixels reads.
        return TYPE_INT_8888_ARGB;
    }

    /**
     * Builds a transform that maps a width×height image to its flipped and rotated form, then
     * shifts it so the result's bounding box starts at (0,0). Flips come before the rotation, and
     * each step is pre-concatenated so it acts after the earlier ones. Bits other than the two
     * flips must be 0 or one rotation constant, or IllegalArgumentException is thrown.
     */
    static java.awt.geom.AffineTransform buildTransform(int manipulation, int width, int height) {
        java.awt.geom.AffineTransform transform = new java.awt.geom.AffineTransform();
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            // flip x
            transform.preConcatenate(new java.awt.geom.AffineTransform(-1, 0, 0, 1, width, 0));
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // flip y
            transform.preConcatenate(new java.awt.geom.AffineTransform(1, 0, 0, -1, 0, height));
        }
        // remaining bits are the rotation in degrees
        switch (manipulation & ~(FLIP_VERTICAL | FLIP_HORIZONTAL)) {
            case 0: // identity

                break;
            case ROTATE_90:
                // Rotates by -90 degrees, which maps (x, y) to (y, -x): a quarter turn
                // counterclockwise on the y-down screen. The bounds step below moves the negative
                // coordinates back.
                transform.preConcatenate(java.awt.geom.AffineTransform.getQuadrantRotateInstance(-1));
                break;
            case ROTATE_180:
                transform.preConcatenate(java.awt.geom.AffineTransform.getQuadrantRotateInstance(-2));
                break;
            case ROTATE_270:
                transform.preConcatenate(java.awt.geom.AffineTransform.getQuadrantRotateInstance(-3));
                break;
            default:
                throw new IllegalArgumentException("manipulation");
        }
        // Bounding box of the transformed image. For example, a 10×4 image with ROTATE_90 covers x
        // 0..4 and y -10..0, so the next line translates by (0, 10) to bring it back to the
        // origin.
        java.awt.geom.Rectangle2D bounds = transform.createTransformedShape(new java.awt.Rectangle(0, 0, width, height)).getBounds2D();
        transform.preConcatenate(java.awt.geom.AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY()));
        return transform;
    }

    /**
     * True for ROTATE_90 and ROTATE_270, where width and height swap. Flip bits are masked off
     * first, and unknown rotation values give false here, leaving buildTransform to reject them.
     */
    private static boolean isQuarterTurn(int manipulation) {
        switch (manipulation & ~(FLIP_VERTICAL | FLIP_HORIZONTAL)) {
            case ROTATE_90:
            case ROTATE_270:
                return true;
            case 0:
            case ROTATE_180:
            default:
                return false;
        }
    }

    private void drawImageTransformed(BufferedImage image, int x, int y, int anchor, int manipulation) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Placement uses the size after rotation. For example, a 10×4 image with ROTATE_90 and
        // HCENTER at x=50 is 4 pixels wide and starts at 48.
        boolean turn = isQuarterTurn(manipulation);
        int actualWidth = turn ? height : width;
        int actualHeight = turn ? width : height;
        // HCENTER subtracts half the width and RIGHT subtracts the whole width; otherwise x is the
        // left edge. VCENTER and BOTTOM do the same for y. HCENTER is tested first, so it wins if
        // both bits are set.
        java.awt.geom.AffineTransform transform = java.awt.geom.AffineTransform.getTranslateInstance((anchor & Graphics.HCENTER) != 0 ? x - actualWidth / 2
                : (anchor & Graphics.RIGHT) != 0 ? x - actualWidth : x, (anchor & Graphics.VCENTER) != 0 ? y - actualHeight / 2
                : (anchor & Graphics.BOTTOM) != 0 ? y - actualHeight : y);
        // With concatenation, buildTransform acts first and puts the flipped, rotated image at the
        // origin; the anchor translation is applied after it.
        transform.concatenate(buildTransform(manipulation, width, height));
        // A null ImageObserver is enough because a BufferedImage is already fully loaded.
        getAwtGraphics().drawImage(image, transform, null);
    }

    @Override
    public void drawImage(Image img, int xDest, int yDest, int anchor, int manipulation) {
        if (img == null) {
            throw new NullPointerException();
        }
        drawImageTransformed(img.getBufferedImage(), xDest, yDest, anchor, manipulation);
    }

    @Override
    public void drawTriangle(int x1Dest, int y1Dest, int x2Dest, int y2Dest, int x3Dest, int y3Dest, int argbColor) {
        java.awt.Graphics2D awt = getAwtGraphics();
        // The AWT color is saved and restored so that the per-call ARGB color does not replace the
        // color set through setARGBColor.
        java.awt.Color oldColor = awt.getColor();
        // The true flag keeps the top byte as alpha, so 0x80FF0000 draws half-transparent red.
        awt.setColor(new java.awt.Color(argbColor, true));
        awt.drawPolygon(new int[]{x1Dest, x2Dest, x3Dest}, new int[]{y1Dest, y2Dest, y3Dest}, 3);
        awt.setColor(oldColor);
    }

    @Override
    public void fillTriangle(int x1Dest, int y1Dest, int x2Dest, int y2Dest, int x3Dest, int y3Dest, int argbColor) {
        java.awt.Graphics2D awt = getAwtGraphics();
        java.awt.Color oldColor = awt.getColor();
        awt.setColor(new java.awt.Color(argbColor, true));
        awt.fillPolygon(new int[]{x1Dest, x2Dest, x3Dest}, new int[]{y1Dest, y2Dest, y3Dest}, 3);
        awt.setColor(oldColor);
    }

    @Override
    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        drawPolygonImpl(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, false);
    }

    @Override
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        drawPolygonImpl(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, true);
    }

    private void drawPolygonImpl(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor, boolean fill) {
        // Points are copied out because AWT polygon calls read from index 0. For example, xOffset
        // 2 with nPoints 3 takes xPoints[2..4]. A negative nPoints fails here, and an offset plus
        // nPoints past the array end makes arraycopy throw.
        int[] x = new int[nPoints];
        int[] y = new int[nPoints];
        System.arraycopy(xPoints, xOffset, x, 0, nPoints);
        System.arraycopy(yPoints, yOffset, y, 0, nPoints);
        java.awt.Graphics2D awt = getAwtGraphics();
        java.awt.Color oldColor = awt.getColor();
        awt.setColor(new java.awt.Color(argbColor, true));
        if (fill) {
            awt.fillPolygon(x, y, nPoints);
        } else {
            awt.drawPolygon(x, y, nPoints);
        }
        awt.setColor(oldColor);
    }

    @Override
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                           int height, int manipulation, int format) {
        // Zero or negative sizes draw nothing. This also avoids BufferedImage rejecting a zero
        // dimension.
        if (width <= 0 || height <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Writes go straight into the image's backing int array: packed ARGB, row-major, with a
        // stride of width.
        int[] target = ((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                // Source pixel (ox, oy) is at offset + oy*scanlength + ox. For example, offset 0
                // and scanlength 20 put row 1, column 3 at index 23. A scanlength larger than
                // width skips the unused columns.
                int color = pixels[offset+ oy * scanlength + ox];
                // Alpha is forced to 255 for TYPE_INT_888_RGB or when transparency is false.
                // Otherwise the given top byte is kept. The OR leaves RGB untouched.
                target[oy * width + ox] = (format == TYPE_INT_888_RGB || !transparency) ? (color | 255 << 24) : color;
            }
        }

        // Raw pixels are always anchored top-left, so only manipulation changes how they sit
        // relative to (x, y).
        drawImageTransformed(image, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    @Override
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                           int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] target = ((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                // Masking with 0xFFFF stops the short's sign from spreading into the upper bits.
                // Bit 15 stays where the 4444 and 1555 decoders read alpha.
                int color = convertToArgb(pixels[offset + oy * scanlength + ox] & 0xFFFF, format);
                // Unlike the int version, only transparency decides here. When it is false, any
                // decoded alpha, including a clear 1555 bit, becomes 255.
                target[oy * width + ox] = transparency ? color : (color | 255 << 24);
            }
        }

        drawImageTransformed(image, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    @Override
    public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width,
                           int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] target = ((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData();

        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                int color;
                if (format == TYPE_BYTE_332_RGB) {
                    int packedColor = pixels[offset + oy * scanlength + ox] & 255;
                    // The 3-3-2 fields are scaled to 0..255. For example, 0xFF gives r = 7*255/7 =
                    // 255, g = 255 and b = 3*255/3 = 255, while red field 3 gives 3*255/7 = 109.
                    int r = (packedColor >> 5 & 7) * 255 / 7;
                    int g = (packedColor >> 2 & 7) * 255 / 7;
                    int b = (packedColor & 3) * 255 / 3;
                    color = 255 << 24 | r << 16 | g << 8 | b;
                } else if (format == TYPE_BYTE_8_GRAY) {
                    int v = pixels[offset + oy * scanlength + ox] & 255;
                    color = 255 << 24 | v << 16 | v << 8 | v;
                } else if (format == TYPE_BYTE_1_GRAY) {
                    // For 1-bit gray, offset is multiplied by 8 and added to a position counted in
                    // pixels, so the index is in bits. Bits run from the most significant
                    // downward: index 10 is byte 1 with mask 0x80 >> 2 = 0x20.
                    int index = (offset * 8) + oy * scanlength + ox;
                    // A set bit draws opaque black; a clear bit draws opaque white.
                    color = ((pixels[index >> 3] & (0x80 >> (index & 7))) != 0) ? 0xFF000000 : 0xFFFFFFFF;
                    // The mask uses the same bit index. A clear mask bit makes the pixel fully
                    // transparent, and a null mask leaves every pixel opaque.
                    if (transparencyMask != null && (transparencyMask[index >> 3] & (0x80 >> (index & 7))) == 0) {
                        color = 0;
                    }
                } else {
                    // Any other byte format gives transparent pixels instead of an exception.
                    color = 0;
                }
                target[oy * width + ox] = color;
            }
        }

        drawImageTransformed(image, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Expands a 16-bit packed pixel to 32-bit ARGB. 5-bit and 6-bit fields are scaled by 255/31 or
     * 255/63. 4-bit fields are multiplied by 17, which maps 0..15 exactly onto 0..255 (15*17 =
     * 255). Formats without alpha come out opaque, and unknown formats throw
     * IllegalArgumentException.
     */
    private static int convertToArgb(int color, int format) {
        switch (format) {
            case TYPE_USHORT_565_RGB: {
                int b = (color & 31) * 255 / 31;
                int g = (color >> 5 & 63) * 255 / 63;
                int r = (color >> 11 & 31) * 255 / 31;
                return 255 << 24 | r << 16 | g << 8 | b;
            }
            case TYPE_USHORT_4444_ARGB: {
                int b = (color & 15) * 17;
                int g = (color >> 4 & 15) * 17;
                int r = (color >> 8 & 15) * 17;
                int a = (color >> 12 & 15) * 17;
                return a << 24 | r << 16 | g << 8 | b;
            }
            case TYPE_USHORT_1555_ARGB: {
                int b = (color & 31) * 255 / 31;
                int g = (color >> 5 & 31) * 255 / 31;
                int r = (color >> 10 & 31) * 255 / 31;
                // The single alpha bit means opaque when set and fully transparent when clear.
                int a = (color & 0x8000) != 0 ? 255 : 0;
                return a << 24 | r << 16 | g << 8 | b;
            }
            case TYPE_USHORT_555_RGB: {
                int b = (color & 31) * 255 / 31;
                int g = (color >> 5 & 31) * 255 / 31;
                int r = (color >> 10 & 31) * 255 / 31;
                return 255 << 24 | r << 16 | g << 8 | b;
            }
            case TYPE_USHORT_444_RGB: {
                int b = (color & 15) * 17;
                int g = (color >> 4 & 15) * 17;
                int r = (color >> 8 & 15) * 17;
                return 255 << 24 | r << 16 | g << 8 | b;
            }
            default:
                throw new IllegalArgumentException("format " + format);
        }
    }

    /**
     * Packs ARGB into a 16-bit format by dropping the low bits of each channel. For example, 565
     * of 0xFFFF8000 gives 31<<11 | 32<<5 | 0 = 0xFC00. Unknown formats throw
     * IllegalArgumentException.
     */
    private static int convertFromArgb(int color, int format) {
        int a = color >>> 24;
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;

        switch (format) {
            case TYPE_USHORT_565_RGB:
                return r >> 3 << 11 | g >> 2 << 5 | b >> 3;
            case TYPE_USHORT_4444_ARGB:
                return a >> 4 << 12 | r >> 4 << 8 | g >> 4 << 4 | b >> 4;
            case TYPE_USHORT_1555_ARGB:
                // Alpha of 128 or more sets the single alpha bit; lower alpha clears it.
                return (a >= 128 ? 0x8000 : 0) |
                    r >> 3 << 10 | g >> 3 << 5 | b >> 3;
            case TYPE_USHORT_555_RGB:
                return r >> 3 << 10 | g >> 3 << 5 | b >> 3;
            case TYPE_USHORT_444_RGB:
                return r >> 4 << 8 | g >> 4 << 4 | b >> 4;
            default:
                throw new IllegalArgumentException("format " + format);
        }
    }

    /**
     * Adds the Graphics translation so that callers pass lcdui coordinates. Positions outside the
     * target return 0, which is transparent black.
     */
    private int getTargetPixel(BufferedImage target, int[] targetInt, int x, int y) {
        x += graphics.getTranslateX();
        y += graphics.getTranslateY();

        if (x < 0 || y < 0 || x >= target.getWidth() || y >= target.getHeight()) {
            return 0;
        }
        return targetInt[y * target.getWidth() + x];
    }

    @Override
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        // Reads the target's backing buffer directly, so the cast needs an int-backed raster. This
        // path does not go through getAwtGraphics or its context check.
        BufferedImage target = graphics.getTarget();
        int[] targetInt = ((java.awt.image.DataBufferInt) target.getRaster().getDataBuffer()).getData();
        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                int pixel = getTargetPixel(target, targetInt, x + ox, y + oy);
                if (format == TYPE_INT_888_RGB) {
                    // 16777215 is 0x00FFFFFF, so this clears alpha and keeps RGB. Every other
                    // format returns the stored ARGB unchanged.
                    pixel &= 16777215;
                }
                pixels[offset + oy * scanlength + ox] = pixel;
            }
        }
    }

    @Override
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        BufferedImage target = graphics.getTarget();
        int[] targetInt = ((java.awt.image.DataBufferInt) target.getRaster().getDataBuffer()).getData();

        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                int argb = getTargetPixel(target, targetInt, x + ox, y + oy);
                argb = convertFromArgb(argb, format);
                // The cast keeps the low 16 bits, which hold every packed field.
                pixels[offset + oy * scanlength + ox] = (short) argb;
            }
        }
    }

    @Override
    public void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int format) {
        BufferedImage target = graphics.getTarget();
        int[] targetInt = ((java.awt.image.DataBufferInt) target.getRaster().getDataBuffer()).getData();

        for (int oy = 0; oy < height; oy++) {
            for (int ox = 0; ox < width; ox++) {
                int pixel = getTargetPixel(target, targetInt, x + ox, y + oy);
                int r = pixel >> 16 & 255;
                int g = pixel >> 8 & 255;
                int b = pixel & 255;

                if (format == TYPE_BYTE_332_RGB) {
                    // Keeps the top 3 bits of red and green and the top 2 bits of blue. For
                    // example, white gives 7<<5 | 7<<2 | 3 = 0xFF.
                    pixel = (r >> 5 << 5) | (g >> 5 << 2) | (b >> 6);
                    pixels[offset + oy * scanlength + ox] = (byte) pixel;
                } else if (format == TYPE_BYTE_1_GRAY) {
                    // The bit layout drawPixels reads: a dark pixel sets its bit, an opaque one
                    // sets its mask bit.
                    int index = (offset * 8) + oy * scanlength + ox;
                    int bit = 0x80 >> (index & 7);
                    // A pixel is dark when its weighted luma is below 128, so white (254) is not
                    // dark and black (0) is.
                    boolean dark = (r * 76 + g * 150 + b * 29) >> 8 < 128;
                    // Only this pixel's bit changes, and the other bits in the byte are preserved.
                    pixels[index >> 3] = (byte) (dark ? pixels[index >> 3] | bit : pixels[index >> 3] & ~bit);
                    if (transparencyMask != null) {
                        // Any nonzero alpha sets the mask bit. Pixels outside the target read as 0
                        // and so clear it.
                        transparencyMask[index >> 3] = (byte) (pixel >>> 24 != 0
                                ? transparencyMask[index >> 3] | bit : transparencyMask[index >> 3] & ~bit);
                    }
                } else {
                    // Any other byte format is returned as gray; the weights add to 255 out
                    // of 256, so white gives 254.
                    int gray = (r * 76 + g * 150 + b * 29) >> 8;
                    pixels[offset + oy * scanlength + ox] = (byte) gray;
                }
            }
        }
    }
}
