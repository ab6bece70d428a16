/*
 * The five kinds are fixed shared instances that carry no data, so code tells them apart only by
 * identity.
 */
package javax.microedition.lcdui;

/** The kind of an alert. */
public class AlertType {
    public static final AlertType ALARM = new AlertType();
    public static final AlertType CONFIRMATION = new AlertType();
    public static final AlertType ERROR = new AlertType();
    public static final AlertType INFO = new AlertType();
    public static final AlertType WARNING = new AlertType();

    protected AlertType() {
    }
}
