package co.callavan.xrewind.query;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * What a user asked to look up.
 */
public record Query(
    List<String> users,
    List<String> excludedUsers,
    long seconds,              // the t parameter, in seconds
    int radius,                // blocks, or UNSET, WORLD or GLOBAL
    String world,              // the w parameter, or null
    Set<Action> actions,
    List<String> blocks,
    List<String> excludedBlocks,
    boolean preview,           // #preview
    boolean count,             // #count and #sum: only count the rows
    boolean silent) {

  /**
   * The three markers are negative, so they can never be confused with a radius in blocks, which
   * is never below 0.
   */
  public static final int UNSET = -1;

  /** The whole world. */
  public static final int WORLD = -2;

  /** Every world. */
  public static final int GLOBAL = -3;

  /** The kinds of logged action. */
  public enum Action {
    BREAK,
    PLACE,
    CLICK,
    ADD,
    REMOVE,
    KILL,
    SIGN,
    CHAT,
    COMMAND,
    JOIN,
    QUIT;

    /**
     * With no a: given, clicks, signs, chat, commands and sessions are left out.
     */
    static final Set<Action> DEFAULT = EnumSet.of(BREAK, PLACE, ADD, REMOVE, KILL);
  }

  /** The actions asked for, or the default ones when none were. */
  public Set<Action> covered() {
    return actions.isEmpty() ? Action.DEFAULT : actions;
  }

  /**
   * True when at least one of the given actions is covered. With no a: given, the default set
   * decides.
   */
  public boolean wants(Action... candidates) {
    var covered = covered();
    for (var action : candidates) {
      if (covered.contains(action)) return true;
    }
    return false;
  }

  public boolean wantsBlocks() {
    return wants(Action.BREAK, Action.PLACE, Action.CLICK);
  }

  public boolean wantsSessions() {
    return wants(Action.JOIN, Action.QUIT);
  }

  public boolean wantsContainers() {
    return wants(Action.ADD, Action.REMOVE);
  }

  public boolean wantsKills() {
    return wants(Action.KILL);
  }

  public boolean wantsText() {
    return wants(Action.SIGN, Action.CHAT, Action.COMMAND);
  }

  /**
   * Only chat and commands, not signs.
   */
  public boolean wantsPrivate() {
    return wants(Action.CHAT, Action.COMMAND);
  }
}
