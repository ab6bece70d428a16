/*
 * List keeps its rows in a ChoiceModel and forwards the Choice calls to it, repainting after each
 * change. Key presses reach runSoftKey and then navigate. UP and DOWN move the focus with
 * wrap-around. FIRE either fires the select command (IMPLICIT) or changes the selection, and the
 * focused row is then scrolled into view with reveal. In an IMPLICIT list the focus itself is the
 * selection, and selectCommand decides what FIRE and the left soft key do.
 */
package javax.microedition.lcdui;

/** A long vertical set of commands, or a set of selectable lines. */
public class List extends Screen implements Choice {
  /**
   * Default select command with an empty label; while it is in use, leftLabel supplies the "OK"
   * hint instead.
   */
  public static final Command SELECT_COMMAND =
      new Command("", Command.SCREEN, 0);

  private final ChoiceModel model;
  /**
   * Starts as SELECT_COMMAND; null means FIRE and the left soft key fire nothing.
   */
  private Command selectCommand = SELECT_COMMAND;

  public List(final String title, final int listType) {
    // Only the three list types are accepted; any other value throws before the title or model is
    // set.
    if (listType != Choice.IMPLICIT && listType != Choice.EXCLUSIVE
        && listType != Choice.MULTIPLE)
      throw new IllegalArgumentException();
    this.title = title;
    model = new ChoiceModel(listType);
  }

  public List(final String title, final int listType, final String[] strings,
      final Image[] images) {
    this(title, listType);
    // Images are optional, but when given there must be one per string.
    if (images != null && images.length != strings.length)
      throw new IllegalArgumentException();
    // Appends straight to the model, so construction does not repaint.
    for (int i = 0; i < strings.length; ++i)
      model.append(strings[i], images == null ? null : images[i]);
  }

  // Choice
  public int size() {
    return model.size();
  }

  public String getString(final int elementNum) {
    model.check(elementNum);
    return model.strings.get(elementNum);
  }

  public Image getImage(final int elementNum) {
    model.check(elementNum);
    return model.images.get(elementNum);
  }

  public int append(final String stringPart, final Image imagePart) {
    final int index = model.append(stringPart, imagePart);
    repaintScreen();
    return index;
  }

  public void insert(final int elementNum, final String stringPart,
      final Image imagePart) {
    model.insert(elementNum, stringPart, imagePart);
    repaintScreen();
  }

  public void delete(final int elementNum) {
    model.delete(elementNum);
    repaintScreen();
  }

  public void deleteAll() {
    model.deleteAll();
    // Resets scroll so a refilled list starts drawing from its first row.
    scroll = 0;
    repaintScreen();
  }

  public void set(final int elementNum, final String stringPart,
      final Image imagePart) {
    model.check(elementNum);
    if (stringPart == null)
      throw new NullPointerException();
    model.strings.set(elementNum, stringPart);
    model.images.set(elementNum, imagePart);
    repaintScreen();
  }

  public boolean isSelected(final int elementNum) {
    model.check(elementNum);
    // IMPLICIT lists treat only the focused row as selected; other types read the per-row selected
    // flags.
    return model.type == IMPLICIT ? elementNum == model.focus
        : model.selected.get(elementNum);
  }

  public int getSelectedIndex() {
    return model.selectedIndex();
  }

  public int getSelectedFlags(final boolean[] selectedArray_return) {
    return model.flags(selectedArray_return);
  }

  public void setSelectedIndex(final int elementNum, final boolean selected) {
    // In an IMPLICIT list, passing false changes nothing and passing true moves the focus to that
    // row.
    if (model.type == IMPLICIT) {
      model.check(elementNum);
      if (selected)
        model.focus = elementNum;
    } else
      model.setSelected(elementNum, selected);
    repaintScreen();
  }

  public void setSelectedFlags(final boolean[] selectedArray) {
    model.setFlags(selectedArray);
    repaintScreen();
  }

  public void setFitPolicy(final int fitPolicy) {
    // Stored without validation.
    model.fitPolicy = fitPolicy;
  }

  public int getFitPolicy() {
    return model.fitPolicy;
  }

  public void setFont(final int elementNum, final Font font) {
    model.check(elementNum);
    model.fonts.set(elementNum, font);
    repaintScreen();
  }

  public Font getFont(final int elementNum) {
    model.check(elementNum);
    Font f = model.fonts.get(elementNum);
    // A null slot means no font was set for the row, so the default font is reported.
    if (f == null)
      f = Font.getDefaultFont();
    return f;
  }

  public void setSelectCommand(final Command command) {
    // Ignored for EXCLUSIVE and MULTIPLE lists.
    if (model.type != IMPLICIT)
      return;
    // Neither null nor the default SELECT_COMMAND is added to the command set; null just disables
    // firing.
    if (command != null && command != SELECT_COMMAND)
      addCommand(command);
    selectCommand = command;
  }

  public void removeCommand(final Command cmd) {
    // Cleared so FIRE and the left soft key stop firing a command that has been removed.
    if (cmd == selectCommand)
      selectCommand = null;
    super.removeCommand(cmd);
  }

  String leftLabel() {
    // The "OK" hint appears only for an IMPLICIT list that still uses the default select command
    // and has a listener set.
    return model.type == IMPLICIT && selectCommand == SELECT_COMMAND
        && listener != null ? "OK" : null;
  }

  void navigate(final int action, final int keyCode) {
    // An empty list ignores all keys, which also keeps the modulo below from dividing by zero.
    if (model.size() == 0)
      return;
    if (action == Canvas.UP)
      model.focus = (model.focus + model.size() - 1) % model.size();
    else if (action == Canvas.DOWN)
      model.focus = (model.focus + 1) % model.size();
    else if (action == Canvas.FIRE) {
      // IMPLICIT fires the command, EXCLUSIVE selects the focused row, and MULTIPLE toggles it.
      if (model.type == IMPLICIT) {
        if (selectCommand != null)
          fireCommand(selectCommand);
      } else if (model.type == EXCLUSIVE)
        model.setSelected(model.focus, true);
      else
        model.setSelected(model.focus,
            !model.selected.get(model.focus));
    } else
      return;
    // The focused row's top and bottom are passed to reveal, which shifts scroll only when the row
    // lies outside the viewport.
    final int[] rowBounds = model.bounds(0, model.focus);
    reveal(rowBounds[0], rowBounds[1]);
    repaintScreen();
  }

  boolean runSoftKey(final int keyCode) {
    // With no command bound to the left soft key, a non-empty IMPLICIT List
    // fires its select command from that key.
    if (keyCode == Canvas.KEY_SOFT_LEFT && softCommands()[0] == null
        && model.type == IMPLICIT && selectCommand != null
        && model.size() > 0) {
      fireCommand(selectCommand);
      return true;
    }
    // Any other key, or a left soft key with a bound command, goes to the default handling.
    return super.runSoftKey(keyCode);
  }

  void paintContent(final Graphics g, final int y, final int width) {
    // Content is shifted up by scroll; the clip set in render hides rows outside the viewport.
    model.paint(g, y - scroll, width, true);
  }
}
