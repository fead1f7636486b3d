// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.permissions;

/** Who has a permission that was not set for them. */
public enum PermissionDefault {
    /**
     * Only OP here; Paper also has TRUE, FALSE and NOT_OP.
     */
    OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case OP -> op;
        };
    }
}
