package co.callavan.xrewind.api;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One logged event, ready to print in a lookup.
 */
public record Entry(@NotNull Instant time,
                    @NotNull String actor,
                    @NotNull String world,
                    int x,
                    int y,
                    int z,
                    @NotNull Action action,
                    @NotNull String target,
                    @Nullable String after,
                    int amount,
                    boolean rolledBack) {

}
