/*
 * Holds a non-null text string; Screen.render shows it in the title bar when the screen has no
 * title.
 */
package javax.microedition.lcdui;

public class Ticker {
  private String text;

  public Ticker(final String text) {
    if (text == null)
      throw new NullPointerException();
    this.text = text;
  }

  public void setString(final String text) {
    if (text == null)
      throw new NullPointerException();
    this.text = text;
  }

  public String getString() {
    return text;
  }
}
