/*
 * Holds a choice list as four parallel lists that every mutator keeps the same length, plus a
 * focus cursor. Single-select types (any but MULTIPLE) keep exactly one flag set once rows exist,
 * through insert, delete and setSelected. paint and bounds size rows by the same rule, so a row's
 * bounds match where it is drawn.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * The selection model and inline rendering used by {@link ChoiceGroup}: the
 * choice {@linkplain Choice types}, the parallel string/image lists, the
 * selected flags and the focus cursor, plus the paint layout.
 */
final class ChoiceModel {

    final int type;
    final java.util.List<String> strings = new ArrayList<>();
    final java.util.List<Image> images = new ArrayList<>();
    final java.util.List<Boolean> selected = new ArrayList<>();
    final java.util.List<Font> fonts = new ArrayList<>(); // null = default font
    int fitPolicy = Choice.TEXT_WRAP_DEFAULT;   // advisory (not used when painting)
    /**
     * Index of the cursor row; insert and delete keep it within 0..size()-1, or 0 when empty.
     */
    int focus;

    ChoiceModel(int type) {
        this.type = type;
    }

    int size() {
        return strings.size();
    }

    void check(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException();
        }
    }

    int append(String text, Image img) {
        insert(size(), text, img);
        // insert placed the row at the old size, so its index is size() - 1.
        return size() - 1;
    }

    void insert(int index, String text, Image img) {
        if (text == null) {
            throw new NullPointerException();
        }
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException();
        }
        strings.add(index, text);
        images.add(index, img);
        fonts.add(index, null);
        // a new single-select group selects its first element
        boolean sel = (size() == 1) && (type != Choice.MULTIPLE);
        selected.add(index, sel);
        // A row inserted at or before the cursor pushes it forward onto the same element: with
        // focus 0 and two rows after insertion at 0, focus becomes 1.
        if (index <= focus && size() > 1) {
            focus++;
        }
        if (focus >= size()) {
            focus = size() - 1;
        }
    }

    void delete(int index) {
        check(index);
        boolean wasSelected = selected.get(index);
        strings.remove(index);
        images.remove(index);
        fonts.remove(index);
        selected.remove(index);
        // Deleting an earlier row moves focus down, so it stays on the same element.
        if (index < focus) {
            focus--;
        }
        if (focus >= size()) {
            // Deleting the last row while the cursor sits on it pulls the cursor back one; an
            // emptied list resets it to 0.
            focus = Math.max(0, size() - 1);
        }
        // keep a single-select group selecting something
        if (wasSelected && type != Choice.MULTIPLE && size() > 0) {
            // The row after the deleted one takes the selection, or else the new last row:
            // deleting selected row 2 of 3 selects row 1.
            selected.set(Math.min(index, size() - 1), true);
        }
    }

    void deleteAll() {
        strings.clear();
        images.clear();
        fonts.clear();
        selected.clear();
        focus = 0;
    }

    int selectedIndex() {
        if (type == Choice.MULTIPLE) {
            return -1;                       // MULTIPLE has no single index
        }
        if (type == Choice.IMPLICIT) {
            return (size() == 0) ? -1 : focus; // IMPLICIT reports the focus
        }
        for (int i = 0; i < size(); i++) {
            if (selected.get(i)) {
                return i;
            }
        }
        return -1;
    }

    void setSelected(int index, boolean sel) {
        check(index);
        if (type == Choice.MULTIPLE) {
            selected.set(index, sel);
        } else if (sel) {
            for (int i = 0; i < size(); i++) {
                selected.set(i, i == index); // single-select: one selection
            }
            focus = index;
        }
    }

    /** Fills {@code out} with the flags; returns the number selected. */
    int flags(boolean[] out) {
        int n = 0;
        for (int i = 0; i < size(); i++) {
            // IMPLICIT lists report the cursor row instead of the stored flags; out must hold at
            // least size() entries.
            boolean sel = (type == Choice.IMPLICIT) ? (i == focus) : selected.get(i);
            out[i] = sel;
            if (sel) {
                n++;
            }
        }
        return n;
    }

    void setFlags(boolean[] in) {
        if (type == Choice.MULTIPLE) {
            for (int i = 0; i < size(); i++) {
                // in must hold at least size() entries; MULTIPLE copies each flag as is.
                selected.set(i, in[i]);
            }
        } else {
            for (int i = 0; i < size(); i++) {
                if (in[i]) {
                    setSelected(i, true);
                    return;
                }
            }
            // With no true entry, a single-select list falls back to selecting row 0.
            if (size() > 0) {
                setSelected(0, true);
            }
        }
    }

    /** Paints the rows starting at {@code top} (full width); returns the bottom y. */
    int paint(Graphics g, int top, int width, boolean focused) {
        Font f = Screen.font();
        int rowH = f.getHeight() + 4;
        int y = top;
        for (int i = 0; i < size(); i++) {
            Image img = images.get(i);
            // Row height is the font height plus 4 or the image height plus 2, whichever is more:
            // a 16 px font and 30 px image give 32.
            int h = Math.max(rowH, img != null ? img.getHeight() + 2 : 0);
            boolean highlighted = focused && (i == this.focus);
            if (highlighted) {
                g.setColor(Screen.HIGHLIGHT);
                g.fillRect(0, y, width, h);
            }
            g.setColor(highlighted ? Screen.BACKGROUND : Screen.TEXT);
            int x = 4;
            // A 10 px radio circle for single-select types or square box for MULTIPLE, vertically
            // centred; the text starts 14 px further right.
            if (type == Choice.EXCLUSIVE || type == Choice.POPUP) {
                g.drawArc(x, y + (h - 10) / 2, 10, 10, 0, 360);
                if (selected.get(i)) {
                    g.fillArc(x + 3, y + (h - 10) / 2 + 3, 5, 5, 0, 360);
                }
                x += 14;
            } else if (type == Choice.MULTIPLE) {
                g.drawRect(x, y + (h - 10) / 2, 10, 10);
                if (selected.get(i)) {
                    g.fillRect(x + 3, y + (h - 10) / 2 + 3, 5, 5);
                }
                x += 14;
            }
            if (img != null) {
                g.drawImage(img, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
                x += img.getWidth() + 4;
            }
            Font rowFont = (fonts.get(i) != null) ? fonts.get(i) : f;
            g.setFont(rowFont);
            // Text is clipped to the room left after the indicator and image, less a 4 px right
            // margin.
            g.drawString(Screen.clip(strings.get(i), rowFont, width - x - 4),
                    x, y + (h - rowFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            y += h;
        }
        return y;
    }

    /** The row bounds {@code [top, bottom)} of element {@code index} (from {@code top}). */
    int[] bounds(int top, int index) {
        Font f = Screen.font();
        int rowH = f.getHeight() + 4;
        int y = top;
        for (int i = 0; i < size(); i++) {
            Image img = images.get(i);
            int h = Math.max(rowH, img != null ? img.getHeight() + 2 : 0);
            if (i == index) {
                return new int[] {y, y + h};
            }
            y += h;
        }
        // An index past the last row gives an empty range at the list's bottom; ChoiceGroup.height
        // passes size() to get the total list height.
        return new int[] {y, y};
    }
}
