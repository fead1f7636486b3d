/*
 * Renders one lookup Row as a chat Component. line() picks a verb from the configured words by
 * table and stored action byte, and picks a subject for that kind of change. It then fills the
 * normal template, or the undone template for rolled-back rows, with named placeholders. name()
 * strips block-state data and the minecraft namespace for display.
 */
package co.callavan.xrewind.query;

import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.text.Durations;
import co.callavan.xrewind.core.text.Placeholders;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.storage.Clock;

import java.time.Duration;

import net.kyori.adventure.text.Component;

/** Shared rendering for lookup rows. */
public final class Formats {

  private Formats() {}

  public static Component line(XRConfig.LookupMessages messages, Row row) {
    XRConfig.Words w = messages.words();
    String action;
    String subject;
    switch (row.table()) {
      case SESSION -> {
        action = row.action() == Actions.JOIN ? w.joined() : w.quit();
        subject = "";
      }
      case CONTAINER -> {
        action = row.action() == Actions.ADD ? w.added() : w.took();
        // For example, an amount of 3 and thing "minecraft:oak_log" give "3 oak_log".
        subject = row.amount() + " " + name(row.thing());
      }
      case KILL -> {
        action = w.killed();
        subject = name(row.thing());
      }
      case TEXT -> {
        action = row.action() == Actions.SIGN ? w.wrote() : (row.action() == Actions.CHAT ? w.said() : w.ran());
        // Text rows store the message itself in thing, so it is shown raw rather than passed
        // through name().
        subject = row.thing();
      }
      // Reached by block rows. A click uses the new state just like a place does.
      default -> {
        boolean broke = row.action() == Actions.BREAK;
        action = broke ? w.broke() : (row.action() == Actions.CLICK ? w.clicked() : w.placed());
        // the material involved: a break is about what was there, a place about what went in
        subject = name(broke ? row.before() : row.after());
      }
    }
    // Clamped so a row stamped later than the current clock reading shows zero age instead of a
    // negative duration. The difference is read as seconds.
    long age = Math.max(0, Clock.now() - row.time());
    return (row.rolledBack() ? messages.lineUndone() : messages.line())
        .chat(
            Placeholders.text("ago", Durations.format(Duration.ofSeconds(age))),
            Placeholders.text("user", row.user()),
            Placeholders.text("action", action),
            Placeholders.text("block", subject),
            Placeholders.text("x", row.x()),
            Placeholders.text("y", row.y()),
            Placeholders.text("z", row.z()),
            Placeholders.text("world", row.world()));
  }

  /** "minecraft:oak_stairs[facing=north]" -> "oak_stairs". */
  public static String name(String key) {
    // A null key renders as an empty subject.
    if (key == null) return "";
    int bracket = key.indexOf('[');
    String base = bracket < 0 ? key : key.substring(0, bracket);
    // Other namespaces are kept, so "mod:thing[x=1]" becomes "mod:thing".
    return base.startsWith("minecraft:") ? base.substring("minecraft:".length()) : base;
  }
}
