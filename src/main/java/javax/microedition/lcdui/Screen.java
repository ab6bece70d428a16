package javax.microedition.lcdui;

import com.zendetec.j2me.MidpContext;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Shared base for the high-level lcdui screens. They render themselves into a
 * Canvas-shaped area — title bar, scrollable content, soft-key labels — and
 * translate keys into the abstract event model (navigation/type/command).
 * Each screen is painted with the normal Graphics primitives onto the display.
 */
public abstract class Screen extends Displayable {
  static final int BACKGROUND = 0xFFFFFF;
  static final int TEXT = 0x202020;
  static final int MUTED = 0x707070;
  static final int BAR = 0x2E3440;
  static final int HIGHLIGHT = 0x3A6EA5;
  static final int PAD = 4;

  private java.awt.image.BufferedImage buffer;
  private Graphics graphics;
  /**
   * Scroll offset in pixels from the top of the content; reveal keeps it non-negative.
   */
  int scroll;

  Screen() {
  }

  static Font font() {
    return Font.getDefaultFont();
  }

  static Font bold() {
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  }

  int titleHeight() {
    // One font line plus padding above and below; barHeight uses the same formula.
    return font().getHeight() + PAD * 2;
  }

  int barHeight() {
    return font().getHeight() + PAD * 2;
  }

  int contentHeight() {
    // Whatever is left between title and soft-key bar; can go negative on a very small display.
    return super.getHeight() - titleHeight() - barHeight();
  }

  /** Paints the content area; y is the first content row in panel coordinates. */
  abstract void paintContent(Graphics g, int y, int width);

  /** Handles a game action (UP/DOWN/LEFT/RIGHT/FIRE, or 0) for the key code. */
  abstract void navigate(int action, int keyCode);

  void typed(final char ch) {
  }

  boolean wantsText() {
    return false;
  }

  void key(final int keyCode, final boolean pressed, final boolean repeated) {
    if (!pressed)
      return;
    // Soft keys fire one command per press; navigation auto-repeats.
    if (!repeated && runSoftKey(keyCode))
      return;
    navigate(gameAction(keyCode), keyCode);
  }

  /** Maps the handset's arrow and centre key codes to game actions. */
  static int gameAction(final int keyCode) {
    switch (keyCode) {
    case Canvas.KEY_DOWN_ARROW -> {
      return Canvas.DOWN;
    }
    case Canvas.KEY_LEFT_ARROW -> {
      return Canvas.LEFT;
    }
    case Canvas.KEY_RIGHT_ARROW -> {
      return Canvas.RIGHT;
    }
    case Canvas.KEY_UP_ARROW -> {
      return Canvas.UP;
    }
    case Canvas.KEY_SELECT -> {
      return Canvas.FIRE;
    }
    default -> {
      return 0;
    }
    }
  }

  void render() {
    final MidpContext ctx = MidpContext.getCurrent();
    // Nothing is drawn without a current context or while this screen is off display.
    if (ctx == null || !isShown())
      return;
    final int w = ctx.width, h = ctx.height;
    // The back buffer is reused and rebuilt only when the display size changes.
    if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
      buffer = new java.awt.image.BufferedImage(w, h,
          java.awt.image.BufferedImage.TYPE_INT_ARGB);
      graphics = new Graphics(buffer);
    }
    final Graphics g = graphics;
    // Resetting clears state left by the previous frame's painting.
    g.reset();
    g.setColor(BACKGROUND);
    g.fillRect(0, 0, w, h);

    // Content area, clipped between the title and the soft-key bar.
    final int top = titleHeight();
    g.setClip(0, top, w, contentHeight());
    paintContent(g, top, w);
    // The clip is restored to the full frame before the title and bar are drawn over the content's
    // edges.
    g.setClip(0, 0, w, h);

    // Title strip.
    g.setColor(BAR);
    g.fillRect(0, 0, w, top);
    g.setColor(BACKGROUND);
    g.setFont(bold());
    // The title falls back to the ticker text, then to an empty string.
    g.drawString(clip(title != null ? title
        : (ticker != null ? ticker.getString() : ""), bold(), w - PAD * 2), PAD,
        PAD, Graphics.LEFT | Graphics.TOP);

    // Soft-key bar: command mapping wins, else the screen's hint label.
    final int barY = h - barHeight();
    g.setColor(BAR);
    g.fillRect(0, barY, w, barHeight());
    g.setColor(BACKGROUND);
    g.setFont(font());
    final Command[] soft = softCommands();
    final String left =
        soft[0] != null ? soft[0].getLabel() : leftLabel();
    final String right = soft[1] != null ? soft[1].getLabel() : null;
    if (left != null)
      g.drawString(clip(left, font(), w / 2 - PAD), PAD, barY + PAD,
          Graphics.LEFT | Graphics.TOP);
    if (right != null)
      g.drawString(clip(right, font(), w / 2 - PAD), w - PAD, barY + PAD,
          Graphics.RIGHT | Graphics.TOP);

    ctx.presentFrame(buffer);
  }

  /** Default left soft-key hint, overridden by commands when present. */
  String leftLabel() {
    return null;
  }

  /** Keeps the focused row of the content inside the scroll viewport. */
  void reveal(final int rowTop, final int rowBottom) {
    final int h = contentHeight();
    if (rowTop < scroll)
      scroll = rowTop;
    else if (rowBottom > scroll + h)
      scroll = rowBottom - h;
    // Clamped after both branches, since a row above the top or a short content height can push
    // scroll below zero.
    if (scroll < 0)
      scroll = 0;
  }

  static String clip(final String s, final Font f, final int maxWidth) {
    if (s == null)
      return "";
    if (f.stringWidth(s) <= maxWidth)
      return s;
    final String ell = "…";
    int n = s.length();
    // Shortens one character at a time until text plus ellipsis fits; at n == 0 only the ellipsis
    // remains, even if too wide.
    while (n > 0 && f.stringWidth(s.substring(0, n) + ell) > maxWidth)
      --n;
    return s.substring(0, n) + ell;
  }

  /** Word-wraps text to the width, honouring embedded newlines. */
  static java.util.List<String> wrap(final String s, final Font f,
      final int maxWidth) {
    final java.util.List<String> out = new java.util.ArrayList<>();
    if (s == null)
      return out;
    // The -1 limit keeps trailing empty strings, so a trailing newline still yields an empty last
    // line.
    for (final String para : s.split("\n", -1)) {
      final StringBuilder line = new StringBuilder();
      for (final String word : para.split(" ", -1)) {
        final String candidate = line.length() == 0 ? word : line + " " + word;
        // Breaks before a word that would overflow, unless the line is empty and the word must
        // start it.
        if (f.stringWidth(candidate) > maxWidth && line.length() != 0) {
          out.add(line.toString());
          line.setLength(0);
          line.append(word);
        } else {
          line.setLength(0);
          line.append(candidate);
        }
        // A single word wider than the line is hard-split by characters.
        while (f.stringWidth(line.toString()) > maxWidth && line.length() > 1) {
          int n = line.length() - 1;
          while (n > 1 && f.stringWidth(line.substring(0, n)) > maxWidth)
            --n;
          out.add(line.substring(0, n));
          line.delete(0, n);
        }
      }
      // Every paragraph emits at least one line, even when empty.
      out.add(line.toString());
    }
    return out;
  }
}
