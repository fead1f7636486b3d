package co.callavan.xrewind.core;

/**
 * A feature that can be turned on and off, such as a listener. Both methods do nothing by default.
 *
 * <pre>{@code
 * setup.module("chat", () -> new Module() {
 *     @Override public void enable() {
 *         Bukkit.getPluginManager().registerEvents(listener, plugin);
 *     }
 *     @Override public void disable() { HandlerList.unregisterAll(listener); }
 * });
 * }</pre>
 */
public interface Module {

    /**
     * Both methods are no-ops, so a module overrides only the side it needs.
     */
    default void enable() {}

    default void disable() {}
}
