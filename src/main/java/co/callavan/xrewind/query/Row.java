package co.callavan.xrewind.query;

/**
 * A logged line from one of the tables.
 */
public record Row(
    Table table,
    long id,
    int time,
    String user,
    String world,
    int x,
    int y,
    int z,
    byte action,
    String thing,
    String after,
    boolean rolledBack,
    int amount,
    byte[] extra) {

  /** The table a row came from. */
  public enum Table {
    BLOCK,
    CONTAINER,
    KILL,
    TEXT,
    SESSION
  }

  /** The same as {@code thing}. */
  public String before() {
    // Pairs with after, for the state before the change.
    return thing;
  }
}
