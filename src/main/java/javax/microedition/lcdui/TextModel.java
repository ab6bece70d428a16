/*
 * Holds the text in a StringBuilder with a maxSize cap and constraint bits. Every edit path keeps
 * the length at or below maxSize. set and insert truncate, but they skip the input-type filter;
 * only type applies the constraints, one character at a time.
 */
package javax.microedition.lcdui;

/** Shared state and edit logic for TextBox and TextField, incl. constraints. */
final class TextModel {
  final StringBuilder value = new StringBuilder();
  int maxSize, constraints;

  TextModel(final String text, final int maxSize, final int constraints) {
    // A non-positive maxSize throws before any text is stored.
    if (maxSize <= 0)
      throw new IllegalArgumentException();
    this.maxSize = maxSize;
    this.constraints = constraints;
    set(text);
  }

  void set(final String s) {
    value.setLength(0);
    if (s != null)
      value.append(s.length() > maxSize ? s.substring(0, maxSize) : s);
  }

  void insert(final String src, final int position) {
    if (src == null)
      throw new NullPointerException();
    // The position is clamped: -5 inserts at 0, and a position past the end appends.
    final int at = Math.max(0, Math.min(value.length(), position));
    value.insert(at, src);
    // Overflow is trimmed from the end, which can drop the existing tail rather than the inserted
    // text.
    if (value.length() > maxSize)
      value.setLength(maxSize);
  }

  void delete(final int offset, final int length) {
    // The whole range must lie inside the current text.
    if (offset < 0 || length < 0 || offset + length > value.length())
      throw new StringIndexOutOfBoundsException();
    value.delete(offset, offset + length);
  }

  int setMaxSize(final int maxSize) {
    if (maxSize <= 0)
      throw new IllegalArgumentException();
    this.maxSize = maxSize;
    if (value.length() > this.maxSize)
      value.setLength(this.maxSize);
    return this.maxSize;
  }

  int getChars(final char[] data) {
    // data must hold at least value.length() characters; the count copied is returned.
    value.getChars(0, value.length(), data, 0);
    return value.length();
  }

  /** Applies a typed character, filtering through the input constraints. */
  boolean type(final char ch) {
    if ((constraints & TextField.UNEDITABLE) != 0)
      return false;
    // Backspace is handled before the length check, so a full field can still be shortened.
    if (ch == '\b') {
      if (value.length() == 0)
        return false;
      value.setLength(value.length() - 1);
      return true;
    }
    // Control characters are rejected, and so is any character once the text reaches maxSize.
    if (ch < ' ' || value.length() >= maxSize)
      return false;
    final int inputType = constraints & TextField.CONSTRAINT_MASK;
    // NUMERIC takes digits, with '-' only as the first character: "-12" is accepted, but the '-'
    // in "1-2" is rejected.
    if (inputType == TextField.NUMERIC && !Character.isDigit(ch)
        && !(ch == '-' && value.length() == 0))
      return false;
    if (inputType == TextField.DECIMAL && !Character.isDigit(ch) && ch != '.'
        && !(ch == '-' && value.length() == 0))
      return false;
    // Phone input accepts only these characters.
    if (inputType == TextField.PHONENUMBER && "0123456789+*#p".indexOf(ch) < 0)
      return false;
    value.append(ch);
    return true;
  }

  /** What gets painted: masked when PASSWORD is set. */
  String shown() {
    // The mask has one '*' per character, so the length stays visible.
    if ((constraints & TextField.PASSWORD) == 0)
      return value.toString();
    final StringBuilder masked = new StringBuilder();
    for (int i = 0; i < value.length(); ++i)
      masked.append('*');
    return masked.toString();
  }
}
