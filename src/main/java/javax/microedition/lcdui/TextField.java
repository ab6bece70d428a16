/*
 * A Form item that edits one line of text using the same TextModel as TextBox. Edits call
 * changed(), and only typed characters also call notifyStateChanged. The constraints value packs
 * an input type into its low 16 bits and modifier flags into the higher bits. paint draws the
 * label, a bordered box, and the clipped text with a caret when focused.
 */
package javax.microedition.lcdui;

/** An editable labelled text value in a Form. */
public class TextField extends Item {
  /**
   * Input types fill the low 16 bits and are compared only after masking with CONSTRAINT_MASK.
   */
  public static final int ANY = 0x00000;
  public static final int EMAILADDR = 0x00001;
  public static final int NUMERIC = 0x00002;
  public static final int PHONENUMBER = 0x00003;
  public static final int URL = 0x00004;
  public static final int DECIMAL = 0x00005;

  /**
   * Modifier flags sit above bit 16 and combine by OR: NUMERIC | PASSWORD = 0x10002, which masks
   * back to 2 (NUMERIC).
   */
  public static final int PASSWORD = 0x10000;
  public static final int UNEDITABLE = 0x20000;
  public static final int SENSITIVE = 0x40000;
  public static final int NON_PREDICTIVE = 0x80000;
  public static final int INITIAL_CAPS_WORD = 0x100000;
  public static final int INITIAL_CAPS_SENTENCE = 0x200000;

  public static final int CONSTRAINT_MASK = 0x0FFFF;

  /**
   * Package-visible so other classes in this package can reach the model directly.
   */
  final TextModel text;

  public TextField(final String label, final String text, final int maxSize,
      final int constraints) {
    super(label);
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
    changed();
  }

  public void setChars(final char[] data, final int offset, final int length) {
    text.set(data == null ? "" : new String(data, offset, length));
    changed();
  }

  public void insert(final String src, final int position) {
    text.insert(src, position);
    changed();
  }

  public void insert(final char[] data, final int offset, final int length,
      final int position) {
    text.insert(new String(data, offset, length), position);
    changed();
  }

  public void delete(final int offset, final int length) {
    text.delete(offset, length);
    changed();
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
    return text.value.length(); // typing always appends at the end
  }

  public void setConstraints(final int constraints) {
    text.constraints = constraints;
    changed();
  }

  public int getConstraints() {
    return text.constraints;
  }

  public void setInitialInputMode(final String characterSubset) {
  }

  boolean focusable() {
    // Stays focusable even when UNEDITABLE; wantsText decides whether typing is accepted.
    return true;
  }

  boolean wantsText() {
    return (text.constraints & UNEDITABLE) == 0;
  }

  void typed(final char ch) {
    if (text.type(ch)) {
      changed();
      // Listeners are told only about user typing, not about setString, insert or delete.
      notifyStateChanged();
    }
  }

  int height(final int width) {
    // The label, one font line, and 2 PAD: the box itself is font + PAD, which leaves PAD of
    // spacing below it.
    return labelHeight(width) + Screen.font().getHeight() + Screen.PAD * 2;
  }

  void paint(final Graphics g, int y, final int width,
      final boolean focused) {
    // The label is always painted unfocused; focus shows only through the box border colour.
    y = paintLabel(g, y, width, false);
    final int boxH = Screen.font().getHeight() + Screen.PAD;
    g.setColor(Screen.BACKGROUND);
    g.fillRect(Screen.PAD, y, width - Screen.PAD * 2, boxH);
    g.setColor(focused ? Screen.HIGHLIGHT : Screen.MUTED);
    // Width and height are reduced by 1 so the outline stays within the filled box.
    g.drawRect(Screen.PAD, y, width - Screen.PAD * 2 - 1, boxH - 1);
    g.setColor(Screen.TEXT);
    g.setFont(Screen.font());
    // One line only: the text is clipped with an ellipsis to the width less 4 PAD, and the caret
    // shows only when the field is focused and editable.
    g.drawString(
        Screen.clip(text.shown() + (focused && wantsText() ? "|" : ""),
            Screen.font(), width - Screen.PAD * 4),
        Screen.PAD * 2, y + Screen.PAD / 2, Graphics.LEFT | Graphics.TOP);
  }
}
