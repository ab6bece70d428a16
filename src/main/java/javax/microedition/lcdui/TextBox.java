/*
 * A full-screen text editor on top of TextModel. Public edit calls change the model and then
 * repaint. Typed characters arrive through typed when wantsText allows it, and TextModel.type
 * filters them by the constraints. paintContent wraps the shown (possibly masked) text with a
 * trailing caret.
 */
package javax.microedition.lcdui;

/** A screen of (optionally constrained) text input. */
public class TextBox extends Screen {
  private final TextModel text;

  public TextBox(final String title, final String text, final int maxSize,
      final int constraints) {
    this.title = title;
    this.text = new TextModel(text, maxSize, constraints);
  }

  public String getString() {
    return text.value.toString();
  }

  public int getChars(final char[] data) {
    return text.getChars(data);
  }

  public void setString(final String text) {
    this.text.set(text);
    repaintScreen();
  }

  public void setChars(final char[] data, final int offset, final int length) {
    // A null array clears the text.
    text.set(data == null ? "" : new String(data, offset, length));
    repaintScreen();
  }

  public void insert(final String src, final int position) {
    text.insert(src, position);
    repaintScreen();
  }

  public void insert(final char[] data, final int offset, final int length,
      final int position) {
    text.insert(new String(data, offset, length), position);
    repaintScreen();
  }

  public void delete(final int offset, final int length) {
    text.delete(offset, length);
    repaintScreen();
  }

  public int getMaxSize() {
    return text.maxSize;
  }

  public int setMaxSize(final int maxSize) {
    return text.setMaxSize(maxSize);
  }

  public int size() {
    return text.value.length();
  }

  public int getCaretPosition() {
    // The caret is always at the end, because typing only appends or backspaces there.
    return text.value.length();
  }

  public void setConstraints(final int constraints) {
    // Stored without validation; the new constraints apply to the next typed character and to the
    // masking on repaint.
    text.constraints = constraints;
    repaintScreen();
  }

  public int getConstraints() {
    return text.constraints;
  }

  public void setInitialInputMode(final String characterSubset) {
    // No platform-specific input modes in the desktop emulator.
  }

  boolean wantsText() {
    // Setting the UNEDITABLE bit stops typed characters from reaching this screen.
    return (text.constraints & TextField.UNEDITABLE) == 0;
  }

  void typed(final char ch) {
    // Repaints only when the model accepted the character.
    if (text.type(ch))
      repaintScreen();
  }

  void navigate(final int action, final int keyCode) {
    // Nothing to navigate in a single-field screen.
  }

  void paintContent(final Graphics g, final int y, final int width) {
    g.setColor(Screen.TEXT);
    g.setFont(font());
    // The caret is added before wrapping, so it wraps along with the text.
    final String s = text.shown() + "|"; // caret marks the input focus
    // Subtracting scroll moves the lines up when the screen scrolls; PAD insets the first line
    // from the title bar.
    int lineY = y + PAD - scroll;
    for (final String line : wrap(s, font(), width - PAD * 2)) {
      g.drawString(line, PAD, lineY, Graphics.LEFT | Graphics.TOP);
      lineY += font().getHeight();
    }
  }
}
