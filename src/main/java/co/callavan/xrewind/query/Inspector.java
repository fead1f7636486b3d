/*
 * Inspect mode keeps a concurrent set of player UUIDs. toggle, clear and the quit handler change
 * that set and then call sync, which registers this listener while the set is non-empty and
 * unregisters it once the set is empty. While registered, the handlers run at LOWEST priority,
 * cancel the inspecting player's block clicks, places and breaks, and show a lookup at that block
 * instead. The registered flag is only read and written under this object's monitor.
 */
package co.callavan.xrewind.query;

import co.callavan.xrewind.XRewind;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Inspect mode: block interactions of an inspecting player are cancelled and looked up instead.
 * Listeners are registered only while somebody is inspecting.
 */
public final class Inspector implements Listener {

  private final XRewind plugin;
  private final Lookups lookups;
  /**
   * A concurrent set so the event handlers can call isInspecting without taking the lock.
   */
  private final Set<UUID> inspecting = ConcurrentHashMap.newKeySet();
  /**
   * Guarded by this object's monitor, and only touched inside sync.
   */
  private boolean registered;

  public Inspector(XRewind plugin, Lookups lookups) {
    this.plugin = plugin;
    this.lookups = lookups;
  }

  /** Flip a player's inspect mode, registering the interception only while someone needs it. */
  public synchronized boolean toggle(Player player) {
    // add returns false when the player is already present, so a second call removes them and
    // reports false.
    boolean on = inspecting.add(player.getUniqueId());
    if (!on) inspecting.remove(player.getUniqueId());
    sync();
    return on;
  }

  public boolean isInspecting(Player player) {
    return inspecting.contains(player.getUniqueId());
  }

  public synchronized void clear() {
    inspecting.clear();
    sync();
  }

  /**
   * Callers must hold this object's lock, or a concurrent toggle could register the listener twice
   * or leave it registered.
   */
  private void sync() {
    if (!inspecting.isEmpty() && !registered) {
      Bukkit.getPluginManager().registerEvents(this, plugin);
      registered = true;
    } else if (inspecting.isEmpty() && registered) {
      HandlerList.unregisterAll(this);
      registered = false;
    }
  }

  @EventHandler(priority = EventPriority.LOWEST)
  void onInteract(PlayerInteractEvent event) {
    Player player = event.getPlayer();
    // Off-hand events are skipped so that each click, which can fire once per hand, is handled
    // once.
    if (event.getClickedBlock() == null || event.getHand() != EquipmentSlot.HAND) return;
    if (!isInspecting(player)) return;
    Block block;
    if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
      block = event.getClickedBlock();
    } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
      // holding a block lets the place go through; onPlace inspects it then
      if (event.getItem() != null && event.getItem().getType().isBlock()) return;
      block = event.getClickedBlock();
    } else return;
    // Cancelling stops the click from using or harming the block, so inspecting leaves the world
    // unchanged.
    event.setCancelled(true);
    show(player, block);
  }

  @EventHandler(priority = EventPriority.LOWEST)
  void onPlace(BlockPlaceEvent event) {
    if (!isInspecting(event.getPlayer())) return;
    event.setCancelled(true); // the placed block is discarded too
    show(event.getPlayer(), event.getBlock());
  }

  @EventHandler(priority = EventPriority.LOWEST)
  void onBreak(BlockBreakEvent event) {
    // Breaks are only cancelled here; the left click already triggered the lookup in onInteract.
    if (isInspecting(event.getPlayer())) event.setCancelled(true);
  }

  @EventHandler
  void onQuit(PlayerQuitEvent event) {
    // The listener state is only rechecked when the quitting player was actually inspecting.
    if (inspecting.remove(event.getPlayer().getUniqueId())) {
      synchronized (this) {
        sync();
      }
    }
  }

  private void show(Player player, Block block) {
    // Looks up changes at the clicked block's exact coordinates, passed as the centre.
    lookups.run(
        player,
        Lookups.at(),
        new Lookup.Center(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()),
        1,
        true);
  }
}
