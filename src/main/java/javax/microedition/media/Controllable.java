package javax.microedition.media;

/** An object that hands out controls. */
public interface Controllable {
    Control[] getControls();

    /**
     * Returns a single control, chosen by the type name the caller passes.
     */
    Control getControl(String controlType);
}
