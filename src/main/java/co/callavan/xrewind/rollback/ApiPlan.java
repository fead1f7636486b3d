package co.callavan.xrewind.rollback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The API's view of a {@link Plan}, with a one-time claim on it.
 */
public final class ApiPlan implements co.callavan.xrewind.api.Plan {

    /**
     * The planner's plan.
     */
    private final Plan plan;

    /**
     * Whether the plan has been claimed.
     */
    private final AtomicBoolean used;

    /**
     * The initial claim state is fixed here; only the two factories below choose it.
     */
    private ApiPlan(Plan p, boolean preUsed) {
        plan = p;
        used = new AtomicBoolean(preUsed);
    }

    /**
     * A plan nobody has claimed yet.
     *
     * @param p the plan
     * @return the unclaimed handle
     */
    public static ApiPlan fresh(Plan p) {
        return new ApiPlan(p, false);
    }

    /**
     * A plan that is already claimed.
     *
     * @param p the plan
     * @return the claimed handle
     */
    public static ApiPlan spent(Plan p) {
        return new ApiPlan(p, true);
    }

    /**
     * @return the planner's plan
     */
    public Plan plan() {
        return plan;
    }

    /**
     * Marks the plan owned by the caller, so every other claim on it fails.
     *
     * @return whether this caller now owns it
     */
    public boolean claim() {
        // Only one of several concurrent callers sees true, until unclaim() resets the flag.
        return used.compareAndSet(false, true);
    }

    /**
     * Releases the claim so the plan can be claimed again.
     */
    public void unclaim() {
        // Resets without checking who holds the claim, so any caller can reopen the plan.
        used.set(false);
    }

    @Override
    public Kind kind() {
        // An exhaustive switch with no default, so a new planner Kind fails to compile until it is
        // mapped here.
        return switch (plan.kind()) {
            case ROLLBACK -> Kind.ROLLBACK;
            case RESTORE -> Kind.RESTORE;
            case UNDO -> Kind.UNDO;
        };
    }

    /**
     * Returns the block changes in the shape the API speaks.
     *
     * @return the changes
     */
    @Override
    public List<BlockChange> blocks() {
        List<BlockChange> result = new ArrayList<>();
        // Item changes are skipped, so this list holds block changes only.
        for (var change : plan.changes()) {
            if (change.isItems()) {
                continue;
            }
            result.add(new BlockChange(
                    change.world(),
                    change.x(),
                    change.y(),
                    change.z(),
                    change.target().clone()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Returns the item changes in the shape the API speaks.
     *
     * @return the changes
     */
    @Override
    public List<ItemChange> items() {
        List<ItemChange> result = new ArrayList<>();
        for (var change : plan.changes()) {
            if (!change.isItems()) {
                continue;
            }
            // Net-zero item changes carry no item and are left out.
            if (change.item() != null && change.delta() != 0) {
                result.add(new ItemChange(
                        change.world(),
                        change.x(),
                        change.y(),
                        change.z(),
                        change.item().asOne(),
                        change.delta()));
            }
        }
        return List.copyOf(result);
    }

    @Override
    public int unreadable() {
        // Counts the sites and stacks the planner could not read, not failures while writing.
        return plan.skipped();
    }
}
