// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player finished writing on one side of a sign; the lines are written after it, unless cancelled. */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        // The side argument is dropped here; Paper keeps it and returns it from getSide.
        this.lines = new ArrayList<>(adventure$lines);
    }

    public Player getPlayer() {
        return player;
    }

    /** The lines, which listeners may change. */
    public List<Component> lines() {
        return lines;
    }

    public Component line(int index) {
        return lines.get(index);
    }
}
