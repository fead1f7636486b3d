// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

/** What a sign holds: four lines a side, front first, and whether it is waxed. */
final class SignText {
    final Component[] lines = new Component[8];
    boolean waxed;

    SignText() {
        Arrays.fill(lines, Component.empty());
    }

    synchronized SignText copy() {
        var copy = new SignText();
        System.arraycopy(lines, 0, copy.lines, 0, 8);
        copy.waxed = waxed;
        return copy;
    }

    synchronized void copyFrom(SignText other) {
        var from = other.copy();
        System.arraycopy(from.lines, 0, lines, 0, 8);
        waxed = from.waxed;
    }
}
