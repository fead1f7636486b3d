package co.callavan.xrewind.query;

import co.callavan.xrewind.core.text.Durations;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;

/**
 * The parameters at the end of a command.
 *
 * <p>A lookup names users, a time window and a radius (u, t, r), narrows by action
 * and block (a, i, e) and can name a world (w). Anything with # is a flag:
 * #preview, #count, #silent.
 */
public final class Params {

  private Params() {}

  /**
   * Reads the parameters from the words after the command name.
   *
   * @throws IllegalArgumentException with a message to send back to the player
   */
  public static Query parse(List<String> args) {
    // Entries in these lists are lowercased, because they all pass through list().
    var users = new ArrayList<String>();
    var excludedUsers = new ArrayList<String>();
    var blocks = new ArrayList<String>();
    var excludedBlocks = new ArrayList<String>();
    var actions = EnumSet.noneOf(Query.Action.class);
    // Zero means no t: was given.
    var seconds = 0L;
    var radius = Query.UNSET;
    String world = null;
    var preview = false;
    var count = false;
    var silent = false;

    for (var raw : args) {
      var token = raw.toLowerCase(Locale.ROOT);

      if (token.startsWith("#")) {
        switch (token) {
          case "#preview" -> preview = true;
          case "#count", "#sum" -> count = true;
          case "#silent" -> silent = true;
          default -> throw new IllegalArgumentException(raw + " isn't a flag. Use #preview, #count or #silent.");
        }
        continue;
      }

      var colon = token.indexOf(':');
      // A word with no colon, or one that starts with a colon such as ":5", is refused.
      if (colon <= 0) {
        throw new IllegalArgumentException(raw + " isn't a parameter. Use u:, t:, r:, a:, i:, e: or w:, such as t:1h.");
      }

      var name = token.substring(0, colon);
      // The value is cut from the original so a world name keeps its case.
      var value = raw.substring(colon + 1);
      // "u:" on its own is refused rather than read as an empty filter.
      if (value.isEmpty()) throw new IllegalArgumentException(raw + " needs something after the colon.");

      // u:, a:, i: and e: add to what came before. A repeated t:, r: or w: replaces the earlier
      // value.
      switch (name) {
        // Several players or blocks can be separated by a comma.
        case "u", "user", "users" -> users.addAll(list(value));
        case "t", "time" -> seconds = Durations.parse(value).toSeconds();
        case "r", "radius" -> radius = radius(value);
        case "w", "world" -> world = value;
        case "a", "action" -> {
          for (var alias : list(value)) {
            actions.addAll(action(alias));
          }
        }
        case "i", "b", "include", "block", "blocks" -> {
          for (var block : list(value)) {
            blocks.add(block(block));
          }
        }
        case "e", "exclude" -> {
          // Whatever names a material is excluded as a block, the rest as players.
          for (var item : list(value)) {
            // A name that matches a material is always taken as a block. So in e:stone,steve,
            // stone is a block and steve is a player, and a player whose name is also a material
            // cannot be excluded this way.
            if (Material.matchMaterial(item) == null || item.startsWith("#")) {
              excludedUsers.add(item);
            } else {
              excludedBlocks.add(block(item));
            }
          }
        }
        default -> throw new IllegalArgumentException(name + ": isn't a parameter. Use u:, t:, r:, a:, i:, e: or w:.");
      }
    }

    // Copied into unmodifiable collections, so the Query cannot change after parsing.
    return new Query(
        List.copyOf(users),
        List.copyOf(excludedUsers),
        seconds,
        radius,
        world,
        Set.copyOf(actions),
        List.copyOf(blocks),
        List.copyOf(excludedBlocks),
        preview,
        count,
        silent);
  }

  private static List<String> list(String value) {
    var out = new ArrayList<String>();
    // Spaces and empty entries are dropped: "Steve, ,alex," gives [steve, alex].
    for (var part : value.split(",")) {
      var entry = part.strip().toLowerCase(Locale.ROOT);
      if (!entry.isEmpty()) out.add(entry);
    }
    return out;
  }

  private static int radius(String value) {
    var low = value.toLowerCase(Locale.ROOT);
    // The two keywords map to negative constants, which can never be mistaken for a real distance.
    if (low.equals("#world")) return Query.WORLD;
    if (low.equals("#global")) return Query.GLOBAL;
    try {
      var blocks = Integer.parseInt(low);
      // Only 0 to 1,000,000 blocks is accepted. An out-of-range number gets the same message as
      // text that isn't a number.
      if (blocks < 0 || blocks > 1_000_000) throw new NumberFormatException();
      return blocks;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("r:" + value + " isn't a radius. Use a number of blocks, #world or #global.");
    }
  }

  /** An alias can mean more than one action: "block" covers placing and breaking. */
  private static Set<Query.Action> action(String alias) {
    return switch (alias) {
      case "block" -> EnumSet.of(
          Query.Action.BREAK, Query.Action.PLACE);
      case "+block", "place" -> EnumSet.of(Query.Action.PLACE);
      case "-block", "break" -> EnumSet.of(Query.Action.BREAK);
      case "click", "interact" -> EnumSet.of(Query.Action.CLICK);
      case "container" -> EnumSet.of(
          Query.Action.ADD, Query.Action.REMOVE);
      case "+container", "add" -> EnumSet.of(Query.Action.ADD);
      case "-container", "remove", "take" -> EnumSet.of(Query.Action.REMOVE);
      case "kill" -> EnumSet.of(Query.Action.KILL);
      case "sign" -> EnumSet.of(Query.Action.SIGN);
      case "chat" -> EnumSet.of(Query.Action.CHAT);
      case "command" -> EnumSet.of(Query.Action.COMMAND);
      case "session" -> EnumSet.of(
          Query.Action.JOIN, Query.Action.QUIT);
      case "+session", "login", "join" -> EnumSet.of(Query.Action.JOIN);
      case "-session", "logout", "quit" -> EnumSet.of(Query.Action.QUIT);
      default -> throw new IllegalArgumentException(
          "a:" + alias + " isn't an action. Use block, +block, -block, container, +container, -container, "
              + "kill, click, sign, chat, command or session.");
    };
  }

  /** The key of a block or an item. */
  private static String block(String name) {
    var material = Material.matchMaterial(name);
    // Names are stored without their namespace, so "STONE" and "minecraft:stone" both give
    // "stone".
    if (material == null || !(material.isBlock() || material.isItem())) {
      throw new IllegalArgumentException(name + " isn't a block or an item.");
    }
    return material.getKey().getKey();
  }
}
