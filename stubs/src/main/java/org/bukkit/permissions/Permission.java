// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.permissions;

/** A registered permission node and its default. Senders read the default when they check it. */
public class Permission {
    private final String name;
    private volatile PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        if (value == null) {
            throw new IllegalArgumentException("default value cannot be null");
        }
        // Only stores the value; Paper also recalculates the permissions of every subscribed
        // permissible.
        defaultValue = value;
    }
}
