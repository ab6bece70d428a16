/*
 * An invisible Form item that only reserves space: height reports the minimum height, and paint
 * draws nothing.
 */
package javax.microedition.lcdui;

public class Spacer extends Item {
  private int minWidth, minHeight;

  public Spacer(final int minWidth, final int minHeight) {
    super(null);
    setMinimumSize(minWidth, minHeight);
  }

  public void setMinimumSize(final int width, final int height) {
    // Negative sizes throw, including from the constructor; both values are stored.
    if (width < 0 || height < 0)
      throw new IllegalArgumentException();
    minWidth = width;
    minHeight = height;
  }

  // A Spacer is always empty: it takes no label and accepts no commands.
  public void addCommand(final Command cmd) {
    throw new IllegalStateException();
  }

  public void setDefaultCommand(final Command cmd) {
    throw new IllegalStateException();
  }

  public void setLabel(final String label) {
    throw new IllegalStateException();
  }

  int height(final int width) {
    // The given width does not matter; the height is always minHeight.
    return minHeight;
  }

  void paint(final Graphics g, final int y, final int width,
      final boolean focused) {
  }
}
