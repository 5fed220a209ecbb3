// Stand-in for Minecraft (a placed block's state), not its API: only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** Block properties are not modelled, so each block has exactly one state. */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.isAir();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
