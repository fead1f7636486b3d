package co.callavan.xrewind.log;

/** The numeric action codes the log stores alongside each change. */
public final class Actions {
    /** How a block changed. */
    public static final byte BREAK = 0, PLACE = 1, CLICK = 2;
    /** How a container's contents changed. */
    public static final byte REMOVE = 0, ADD = 1;
    /** Something was killed. */
    public static final byte KILL = 0;
    /** What a line of text was. */
    public static final byte SIGN = 0, CHAT = 1, COMMAND = 2;
    /** Whether they left or joined. */
    public static final byte QUIT = 0, JOIN = 1;

    /**
     * Not instantiable. Codes are only unique within a group: 0 is BREAK, REMOVE, KILL, SIGN or
     * QUIT, depending on the kind of entry.
     */
    private Actions() {
    }
}
