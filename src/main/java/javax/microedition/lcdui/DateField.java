/*
 * Edits a date, a time or both, formatted in a fixed time zone. The left and right keys step the
 * value by one day, or by one minute in time-only mode, and start from the current clock time when
 * no value is set. Every change goes through setDate, which marks the item changed. Key steps also
 * report the change to the form's state listener.
 */
package javax.microedition.lcdui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Date/time editor. Shows "--" while no date is set; left/right step the
 *  day, or the minute in time-only mode. */
public class DateField extends Item {
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private int mode;
    private Date date;
    /**
     * Zone used both to format and to step the value; the constructor falls back to the default
     * zone when given null.
     */
    private final TimeZone zone;

    public DateField(String label, int mode) {
        this(label, mode, null);
    }

    public DateField(String label, int mode, TimeZone timeZone) {
        super(label);
        // Only 1 to 3 are valid, matching DATE, TIME and DATE_TIME.
        if (mode < DATE || mode > DATE_TIME)
            throw new IllegalArgumentException();
        this.mode = mode;
        this.zone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        changed();
    }

    public int getInputMode() {
        return mode;
    }

    public void setInputMode(int mode) {
        if (mode < DATE || mode > DATE_TIME)
            throw new IllegalArgumentException();
        this.mode = mode;
        changed();
    }

    private String text() {
        if (date == null)
            return "--";
        Calendar c = Calendar.getInstance(zone);
        c.setTime(date);
        // Calendar months count from 0, so month index 2 prints as 03; day and month pad to two
        // digits and the year to four.
        String datePart = String.format("%02d/%02d/%04d",
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        String timePart = String.format("%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        return mode == DATE ? datePart : mode == TIME ? timePart : datePart + " " + timePart;
    }

    @Override
    boolean focusable() {
        return true;
    }

    @Override
    boolean side(int action) {
        if (action != Canvas.LEFT && action != Canvas.RIGHT)
            return false;
        Calendar c = Calendar.getInstance(zone);
        // With no value set, the first step starts from now, so one RIGHT press in DATE mode gives
        // the next day at the current time.
        c.setTime(date != null ? date : new Date());
        int field = mode == TIME ? Calendar.MINUTE : Calendar.DAY_OF_MONTH;
        // Calendar.add carries into larger fields, so stepping past 23:59 in TIME mode also
        // advances the day.
        c.add(field, action == Canvas.RIGHT ? 1 : -1);
        setDate(c.getTime());
        notifyStateChanged();
        return true;
    }

    @Override
    int height(int width) {
        return labelHeight(width) + Screen.font().getHeight() + 4;
    }

    @Override
    void paint(Graphics g, int y, int width, boolean focused) {
        int contentY = paintLabel(g, y, width, focused);
        g.setFont(Screen.font());
        g.setColor(focused ? Screen.BACKGROUND : Screen.TEXT);
        g.drawString(text(), 4, contentY, Graphics.LEFT | Graphics.TOP);
    }
}
