package javax.microedition.lcdui;

/** An action a screen offers on a soft key. */
public class Command {
    /**
     * Command types 1 to 8. The type, not the label, decides which soft key a command uses.
     */
    public static final int SCREEN = 1;
    public static final int BACK = 2;
    public static final int CANCEL = 3;
    public static final int OK = 4;
    public static final int HELP = 5;
    public static final int STOP = 6;
    public static final int EXIT = 7;
    public static final int ITEM = 8;

    /**
     * All fields are final, so a Command never changes after construction.
     */
    private final String label;
    private final int commandType;
    private final int priority;

    public Command(String label, int commandType, int priority) {
        this.label = label;
        this.commandType = commandType;
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getPriority() {
        return priority;
    }

    /** Back, cancel, stop and exit go on the right soft key. */
    boolean isNegative() {
        return commandType == BACK || commandType == CANCEL || commandType == STOP || commandType == EXIT;
    }
}
