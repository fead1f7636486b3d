// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();

    void setOp(boolean value);

    /** An explicit setting, else the registered permission's default, else whether op. */
    boolean hasPermission(String name);
}
