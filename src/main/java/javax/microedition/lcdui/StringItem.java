/*
 * Shows an optional label above word-wrapped text. height and paint wrap with the same font and
 * width, so the measured height matches the lines that are drawn.
 */
package javax.microedition.lcdui;

public class StringItem extends Item {
  private String text;
  private final int appearance;
  private Font font;

  public StringItem(final String label, final String text) {
    this(label, text, PLAIN);
  }

  public StringItem(final String label, final String text,
      final int appearance) {
    super(label);
    this.text = text;
    this.appearance = appearance;
  }

  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = text;
    // A null text is allowed; wrap then yields no lines, so only the label and padding take space.
    changed();
  }

  public int getAppearanceMode() {
    return appearance;
  }

  public void setFont(final Font font) {
    this.font = font;
    changed();
  }

  public Font getFont() {
    return font != null ? font : Font.getDefaultFont();
  }

  int height(final int width) {
    // For example, a label height L and text that wraps to 3 lines of a 14-pixel font give L + 42
    // + 4.
    return labelHeight(width)
        + Screen.wrap(text, getFont(), width - Screen.PAD * 2).size()
            * getFont().getHeight()
        + Screen.PAD;
  }

  void paint(final Graphics g, int y, final int width,
      final boolean focused) {
    y = paintLabel(g, y, width, focused);
    g.setFont(getFont());
    // Focused text is drawn in the background colour, hyperlinks in the highlight colour, and
    // everything else in the plain text colour.
    g.setColor(
        focused ? Screen.BACKGROUND
            : appearance == HYPERLINK ? Screen.HIGHLIGHT : Screen.TEXT);
    for (final String line : Screen.wrap(text, getFont(), width - Screen.PAD * 2)) {
      g.drawString(line, Screen.PAD, y, Graphics.LEFT | Graphics.TOP);
      y += getFont().getHeight();
    }
  }
}
