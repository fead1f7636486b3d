// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** One placement that sets several blocks, such as a bed or a door. Shares BlockPlaceEvent's handlers. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand,
                                Player thePlayer, boolean canBuild) {
        super(states.getFirst().getBlock(), states.getFirst(), clicked, itemInHand, thePlayer, canBuild,
                EquipmentSlot.HAND);
        this.states = List.copyOf(states);
    }

    /** What each of the blocks was before. */
    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
