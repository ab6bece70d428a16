/*
 * Form item that paints its label and then an optional image, aligned left, right or centred by
 * the low two layout bits. Its height is the label height plus the image height plus 4 pixels;
 * changing the image asks the owner to repaint, while alt text and appearance mode are only
 * stored.
 */
package javax.microedition.lcdui;

/**
 * MIDP form item that displays an image with optional label and layout.
 *
 * <p>A null image draws nothing below the label.
 */
public class ImageItem extends Item {
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_CENTER = 3;
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;

    private Image image;
    private String altText;
    /**
     * Kept as given; nothing in this file uses it when painting.
     */
    private final int appearance;

    public ImageItem(String label, Image image, int layout, String altText) {
        this(label, image, layout, altText, PLAIN);
    }

    public ImageItem(String label, Image image, int layout, String altText, int appearance) {
        super(label);
        this.image = image;
        this.layout = layout;
        this.altText = altText;
        this.appearance = appearance;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
        changed();
    }

    /** Alternate text for the image. */
    public String getAltText() {
        return altText;
    }

    public void setAltText(String text) {
        this.altText = text;
    }

    public int getAppearanceMode() {
        return appearance;
    }

    @Override
    int height(int width) {
        // A null image adds no height, leaving only the label and the 4-pixel padding.
        return labelHeight(width) + (image != null ? image.getHeight() : 0) + 4;
    }

    @Override
    void paint(Graphics graphics, int y, int width, boolean focused) {
        int contentY = paintLabel(graphics, y, width, focused);
        if (image == null) return;
        // Masking with 3 keeps the horizontal choice; LAYOUT_DEFAULT (0) and LAYOUT_LEFT (1) both
        // take the left branch, and the NEWLINE bits do not affect drawing.
        int align = layout & 3;
        if (align == LAYOUT_CENTER) {
            graphics.drawImage(image, width / 2, contentY, Graphics.HCENTER | Graphics.TOP);
        } else if (align == LAYOUT_RIGHT) {
            // Right and left alignment keep a 4-pixel margin from the item edge.
            graphics.drawImage(image, width - 4, contentY, Graphics.RIGHT | Graphics.TOP);
        } else {
            graphics.drawImage(image, 4, contentY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
