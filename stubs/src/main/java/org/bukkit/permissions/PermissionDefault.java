// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.permissions;

/** Who has a permission that was not set for them. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
