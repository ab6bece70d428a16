/*
 * Wraps an ARGB BufferedImage as a MIDP image and provides the MIDP factory methods: blank mutable
 * images, decoding through ImageIO, transformed region copies using Sprite, and packed-int pixel
 * arrays. Every factory here produces a TYPE_INT_ARGB image, which pixels(), copy and getRGB rely
 * on when they cast the raster buffer to DataBufferInt. Only createImage(int, int) yields a
 * mutable image, and only mutable images hand out a Graphics.
 */
package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.game.Sprite;

/** MIDP image value backed by an ARGB {@link BufferedImage}. */
public class Image {
    /**
     * Pixel storage shared with any Graphics created by getGraphics, so drawing changes this image
     * directly.
     */
    final BufferedImage image;
    private final boolean mutable;

    Image(BufferedImage image, boolean mutable) {
        this.image = image;
        this.mutable = mutable;
    }

    /** The backing {@link BufferedImage}. */
    public BufferedImage getBufferedImage() {
        return image;
    }

    /** Raw ARGB pixel buffer backing this image. */
    public int[] pixels() {
        // Returns the live backing array, row-major with stride getWidth(); writes to it alter the
        // image.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    static BufferedImage argb(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage toArgb(BufferedImage source) {
        // An image already in this format is returned as the same instance, not copied.
        if (source.getType() == BufferedImage.TYPE_INT_ARGB) return source;
        BufferedImage converted = argb(source.getWidth(), source.getHeight());
        Graphics2D graphics = converted.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return converted;
    }

    /** Create a mutable opaque white image. */
    public static Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException();
        BufferedImage buffered = argb(width, height);
        // A new ARGB raster is all zeros, that is transparent black, so it is filled with opaque
        // white.
        Arrays.fill(((DataBufferInt) buffered.getRaster().getDataBuffer()).getData(), 0xFFFFFFFF);
        return new Image(buffered, true);
    }

    /** Mutable images are copied; immutable images are shared. */
    public static Image createImage(Image source) {
        // An immutable source comes back as the same instance; a mutable one is snapshotted into a
        // new immutable image, so later drawing on the source does not show through.
        if (!source.mutable) return source;
        return new Image(copy(source.image), false);
    }

    /** Load an image from a named resource. */
    public static Image createImage(String name) throws IOException {
        if (name == null) throw new NullPointerException();
        // The resource comes from the current MidpContext, and the stream is closed when decoding
        // ends, also on failure.
        try (InputStream input = MidpContext.requireCurrent().openResource(name)) {
            return createImage(input);
        }
    }

    /** Decode image data from a byte array slice. */
    public static Image createImage(byte[] data, int offset, int length) {
        if (data == null) throw new NullPointerException();
        try {
            return decode(new ByteArrayInputStream(data, offset, length));
        } catch (IOException e) {
            // Read errors and unsupported formats alike become IllegalArgumentException.
            throw new IllegalArgumentException("Invalid image data");
        }
    }

    /** Create a transformed copy of a region (MIDP rotation and mirroring). */
    public static Image createImage(Image source, int x, int y, int width, int height,
                                    int transform) {
        if (x < 0 || y < 0 || x + width > source.getWidth()
                || y + height > source.getHeight() || width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        boolean swapped = Sprite.swapsSize(transform);
        // Quarter-turn transforms swap the result size, so a 16x8 region rotated 90 degrees yields
        // an 8x16 image.
        BufferedImage result = argb(swapped ? height : width, swapped ? width : height);
        Graphics2D graphics = result.createGraphics();
        // Src copies the source alpha exactly instead of blending over the transparent result.
        graphics.setComposite(AlphaComposite.Src);
        graphics.drawImage(source.image.getSubimage(x, y, width, height),
                Sprite.transformFor(transform, width, height), null);
        graphics.dispose();
        return new Image(result, false);
    }

    /**
     * Decode image data from a stream.
     *
     * <p>The caller owns {@code stream} and should close it after this call returns
     * (for example, via try-with-resources).
     */
    public static Image createImage(InputStream stream) throws IOException {
        if (stream == null) throw new NullPointerException();
        return decode(stream);
    }

    /** Create an ARGB image from packed int pixel data. */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException();
        // Only the first width*height entries are read; any extra entries are ignored.
        if (rgb.length < width * height) throw new ArrayIndexOutOfBoundsException();
        BufferedImage buffered = argb(width, height);
        int[] pixels = ((DataBufferInt) buffered.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < width * height; i++) {
            // With processAlpha false, 0x00112233 is stored as 0xFF112233.
            pixels[i] = processAlpha ? rgb[i] : rgb[i] | 0xFF000000;
        }
        return new Image(buffered, false);
    }

    /**
     * Decode image data from a stream.
     *
     * <p>The caller owns {@code stream} and should close it after this call returns
     * (for example, via try-with-resources).
     */
    private static Image decode(InputStream stream) throws IOException {
        BufferedImage buffered = ImageIO.read(stream);
        // ImageIO.read returns null when no reader recognises the data.
        if (buffered == null) throw new IOException("Unsupported image");
        return new Image(toArgb(buffered), false);
    }

    private static BufferedImage copy(BufferedImage source) {
        BufferedImage copy = argb(source.getWidth(), source.getHeight());
        int[] from = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
        int[] to = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
        // Needs source to hold an int buffer the same size as the copy, which the ARGB images
        // built here do.
        System.arraycopy(from, 0, to, 0, from.length);
        return copy;
    }

    public Graphics getGraphics() {
        if (!mutable) throw new IllegalStateException("Image is immutable");
        // Each call returns a new Graphics with default translate, clip, colour and font.
        return new Graphics(this);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public boolean isMutable() {
        return mutable;
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                       int width, int height) {
        if (x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight()) {
            throw new IllegalArgumentException();
        }
        int[] pixels = pixels();
        int stride = getWidth();
        for (int row = 0; row < height; row++) {
            int from = (y + row) * stride + x;
            int to = offset + row * scanlength;
            // When scanlength is negative or the row's destination lies partly outside rgbData,
            // the row is copied element by element; if it runs outside the array, the entries
            // before the bad index are written and then ArrayIndexOutOfBoundsException is thrown.
            // Otherwise one System.arraycopy moves the whole row.
            if (scanlength < 0 || to < 0 || to + width > rgbData.length) {
                for (int col = 0; col < width; col++) rgbData[to + col] = pixels[from + col];
            } else {
                System.arraycopy(pixels, from, rgbData, to, width);
            }
        }
    }
}
