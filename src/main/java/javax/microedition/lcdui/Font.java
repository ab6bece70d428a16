/*
 * Implements lcdui fonts over AWT. Each Font wraps an AWT font whose pixel size depends on the
 * active screen's shorter side, along with metrics taken from a shared 1x1 off-screen graphics, so
 * width and height queries need no visible surface. The plain medium system font is cached and
 * rebuilt whenever the screen's size bracket changes. Other combinations build a new instance on
 * each call.
 */
package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** lcdui Font backed by AWT fonts. */
public final class Font {
    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;

    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;

    public static final int SIZE_SMALL = 8;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_LARGE = 16;

    public static final int FONT_STATIC_TEXT = 0;
    public static final int FONT_INPUT_TEXT = 1;

    /**
     * Shared by every Font for metrics only; measurements are taken with text antialiasing
     * switched on.
     */
    private static final Graphics2D MEASURE = new BufferedImage(1, 1,
            BufferedImage.TYPE_INT_ARGB).createGraphics();

    static {
        MEASURE.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Pixel sizes for small / medium / large text, chosen by the shorter
     *  side of the active context's screen (240 when there is none). */
    private static int[] pixelSizes() {
        MidpContext context = MidpContext.getCurrent();
        // Example: a 176x208 screen has a short side of 176, giving 10, 12 and 15 px; with no
        // active context the 240 bracket, 12/14/18, applies.
        int shortSide = context == null ? 240 : Math.min(context.width, context.height);
        if (shortSide <= 132)
            return new int[]{9, 11, 13};
        if (shortSide <= 176)
            return new int[]{10, 12, 15};
        if (shortSide <= 240)
            return new int[]{12, 14, 18};
        return new int[]{16, 19, 24};
    }

    private static Font cachedDefault;
    /**
     * Medium pixel size the cached default was built for; a different value on lookup means the
     * screen bracket changed, and the font is rebuilt.
     */
    private static int cachedFor;

    private final int face, style, size;
    final java.awt.Font awt;
    final FontMetrics metrics;

    private Font(int face, int style, int size) {
        this.face = face;
        this.style = style;
        this.size = size;
        // FACE_SYSTEM and FACE_PROPORTIONAL both map to SansSerif.
        String family = (face == FACE_MONOSPACE) ? "Monospaced" : "SansSerif";
        // Underlined has no AWT style bit, so it is kept only in style and reported by
        // isUnderlined.
        int awtStyle = ((style & STYLE_BOLD) != 0 ? java.awt.Font.BOLD : 0)
                | ((style & STYLE_ITALIC) != 0 ? java.awt.Font.ITALIC : 0);
        int[] px = pixelSizes();
        // SIZE_MEDIUM is 0, and any size that is not small or large falls to the medium slot.
        int pixel = size == SIZE_SMALL ? px[0] : size == SIZE_LARGE ? px[2] : px[1];
        awt = new java.awt.Font(family, awtStyle, pixel);
        metrics = MEASURE.getFontMetrics(awt);
    }

    /**
     * Synchronized because it reads and replaces the two static cache fields.
     */
    public static synchronized Font getDefaultFont() {
        int key = pixelSizes()[1];
        if (cachedDefault == null || cachedFor != key) {
            cachedDefault = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
            cachedFor = key;
        }
        return cachedDefault;
    }

    public static Font getFont(int specifier) {
        if (specifier == FONT_STATIC_TEXT || specifier == FONT_INPUT_TEXT)
            return getDefaultFont();
        throw new IllegalArgumentException();
    }

    public static Font getFont(int face, int style, int size) {
        if (face != FACE_SYSTEM && face != FACE_MONOSPACE && face != FACE_PROPORTIONAL)
            throw new IllegalArgumentException("face");
        if (size != SIZE_SMALL && size != SIZE_MEDIUM && size != SIZE_LARGE)
            throw new IllegalArgumentException("size");
        // Any bit outside bold, italic and underlined rejects the style; the three may be
        // combined, so 3 is bold italic.
        if ((style & ~(STYLE_BOLD | STYLE_ITALIC | STYLE_UNDERLINED)) != 0)
            throw new IllegalArgumentException("style");
        if (face == FACE_SYSTEM && style == STYLE_PLAIN && size == SIZE_MEDIUM)
            return getDefaultFont();
        return new Font(face, style, size);
    }

    public int getStyle() {
        return style;
    }

    public int getSize() {
        return size;
    }

    public int getFace() {
        return face;
    }

    public boolean isPlain() {
        return style == STYLE_PLAIN;
    }

    public boolean isBold() {
        return (style & STYLE_BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & STYLE_ITALIC) != 0;
    }

    public boolean isUnderlined() {
        return (style & STYLE_UNDERLINED) != 0;
    }

    public int getHeight() {
        // Leading is not included, so lines stacked at this height sit with no extra spacing.
        return metrics.getAscent() + metrics.getDescent();
    }

    public int getBaselinePosition() {
        return metrics.getAscent();
    }

    public int charWidth(char ch) {
        return metrics.charWidth(ch);
    }

    public int charsWidth(char[] ch, int offset, int length) {
        return metrics.charsWidth(ch, offset, length);
    }

    public int stringWidth(String str) {
        return metrics.stringWidth(str);
    }

    public int substringWidth(String str, int offset, int length) {
        // Throws StringIndexOutOfBoundsException when offset and length run outside str.
        return metrics.stringWidth(str.substring(offset, offset + length));
    }
}
