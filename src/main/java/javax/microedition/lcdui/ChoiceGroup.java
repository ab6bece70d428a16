package javax.microedition.lcdui;

/**
 * Minimal {@code javax.microedition.lcdui.ChoiceGroup}: a titled list of string
 * (and optionally image) choices rendered inline on a {@link Form}, navigated
 * with UP/DOWN and toggled with FIRE.
 * <ul>
 *   <li>{@link Choice#EXCLUSIVE} and {@link Choice#POPUP} render as a
 *       single-select radio list (POPUP has no dropdown on a phone canvas).</li>
 *   <li>{@link Choice#MULTIPLE} renders as a checkbox list.</li>
 * </ul>
 * POPUP note: modelled inline as an EXCLUSIVE group (no popup element).
 */
public class ChoiceGroup extends Item implements Choice {

    private final ChoiceModel model;

    public ChoiceGroup(String label, int choiceType) {
        super(label);
        // IMPLICIT is rejected. Only EXCLUSIVE, MULTIPLE and POPUP are accepted.
        if (choiceType != EXCLUSIVE && choiceType != MULTIPLE && choiceType != POPUP) {
            throw new IllegalArgumentException();
        }
        model = new ChoiceModel(choiceType);
    }

    public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements) {
        this(label, choiceType);
        // A non-null imageElements must be at least as long as stringElements. A null string
        // throws from model.insert.
        for (int i = 0; i < stringElements.length; i++) {
            model.append(stringElements[i], imageElements == null ? null : imageElements[i]);
        }
    }

    @Override
    public int size() {
        return model.size();
    }

    @Override
    public String getString(int elementNum) {
        model.check(elementNum);
        return model.strings.get(elementNum);
    }

    @Override
    public Image getImage(int elementNum) {
        model.check(elementNum);
        return model.images.get(elementNum);
    }

    @Override
    public int append(String stringElement, Image imageElement) {
        int index = model.append(stringElement, imageElement);
        changed();
        return index;
    }

    @Override
    public void insert(int elementNum, String stringElement, Image imageElement) {
        model.insert(elementNum, stringElement, imageElement);
        changed();
    }

    @Override
    public void delete(int elementNum) {
        model.delete(elementNum);
        changed();
    }

    @Override
    public void deleteAll() {
        model.deleteAll();
        changed();
    }

    @Override
    public void set(int elementNum, String stringElement, Image imageElement) {
        model.check(elementNum);
        model.strings.set(elementNum, stringElement);
        model.images.set(elementNum, imageElement);
        changed();
    }

    @Override
    public boolean isSelected(int elementNum) {
        model.check(elementNum);
        return model.selected.get(elementNum);
    }

    @Override
    public int getSelectedIndex() {
        return model.selectedIndex();
    }

    @Override
    public int getSelectedFlags(boolean[] selectedArray_return) {
        return model.flags(selectedArray_return);
    }

    @Override
    public void setSelectedIndex(int elementNum, boolean selected) {
        model.setSelected(elementNum, selected);
        changed();
    }

    @Override
    public void setSelectedFlags(boolean[] selectedArray) {
        model.setFlags(selectedArray);
        changed();
    }

    @Override
    public void setFitPolicy(int fitPolicy) {
        model.fitPolicy = fitPolicy; // advisory (not used when painting)
    }

    @Override
    public int getFitPolicy() {
        return model.fitPolicy;
    }

    @Override
    public void setFont(int elementNum, Font font) {
        // There is no check() call here, so an out-of-range index fails inside the list itself.
        model.fonts.set(elementNum, font); // null = default
        changed();
    }

    @Override
    public Font getFont(int elementNum) {
        Font font = model.fonts.get(elementNum);
        return font == null ? Font.getDefaultFont() : font;
    }

    @Override
    boolean focusable() {
        return true;
    }

    @Override
    boolean select() {
        if (model.size() == 0) {
            return false;
        }
        if (model.type == MULTIPLE) {
            // MULTIPLE toggles the focused row. Single-select can only select a row, never clear
            // it.
            model.setSelected(model.focus, !model.selected.get(model.focus));
        } else {
            model.setSelected(model.focus, true);
        }
        // The listener runs after the selection has changed, so it sees the new state.
        notifyStateChanged(); // run the midlet's itemStateChanged (now, after the mutation)
        changed();
        return true;
    }

    boolean move(int dir) {
        // At either end, or for any other direction, focus stays put and false is returned.
        if (dir == Canvas.UP && model.focus > 0) {
            model.focus--;
        } else if (dir == Canvas.DOWN && model.focus < model.size() - 1) {
            model.focus++;
        } else {
            return false;
        }
        changed();
        return true;
    }

    @Override
    int height(int width) {
        // The index size() is past the last row, so bounds returns [total, total]. Element 0 is
        // the full list height.
        int listH = model.bounds(0, model.size())[0];
        return labelHeight(width) + listH + 4;
    }

    @Override
    void paint(Graphics g, int top, int width, boolean focused) {
        // The label always paints unfocused. Only the list shows the focus.
        int y = paintLabel(g, top, width, false); // the label always sits plain
        model.paint(g, y, width, focused);        // the list highlights when focused
    }
}
