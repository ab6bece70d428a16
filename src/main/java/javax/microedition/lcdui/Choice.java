/*
 * Declares the element operations that List and ChoiceGroup share, along with the choice-type and
 * fit-policy constants; there is no code of its own.
 */
package javax.microedition.lcdui;

/** A set of selectable elements, shared by List and ChoiceGroup. */
public interface Choice {
    /**
     * EXCLUSIVE through POPUP are choice types, while TEXT_WRAP_DEFAULT is a fit-policy value
     * passed to setFitPolicy.
     */
    int EXCLUSIVE = 1;
    int MULTIPLE = 2;
    int IMPLICIT = 3;
    int POPUP = 4;
    int TEXT_WRAP_DEFAULT = 0;

    int size();

    String getString(int elementNum);

    Image getImage(int elementNum);

    int append(String stringPart, Image imagePart);

    void insert(int elementNum, String stringPart, Image imagePart);

    void delete(int elementNum);

    void deleteAll();

    void set(int elementNum, String stringPart, Image imagePart);

    boolean isSelected(int elementNum);

    int getSelectedIndex();

    int getSelectedFlags(boolean[] selectedArray_return);

    void setSelectedIndex(int elementNum, boolean selected);

    void setSelectedFlags(boolean[] selectedArray);

    void setFitPolicy(int fitPolicy);

    int getFitPolicy();

    void setFont(int elementNum, Font font);

    Font getFont(int elementNum);
}
