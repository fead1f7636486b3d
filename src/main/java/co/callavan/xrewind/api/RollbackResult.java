package co.callavan.xrewind.api;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * What {@link XRewindApi#apply(Plan)} did.
 */
public record RollbackResult(int applied, int skipped, @NotNull Duration took, @NotNull Plan undo) {

    public @NotNull Duration took() {
        return this.took;
    }

    /**
     * The plan that undoes this one.
     */
    public @NotNull Plan undo() {
        return this.undo;
    }

}
