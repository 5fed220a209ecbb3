// Stand-in for Minecraft (vanilla blocks), not its API: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", new Block(true));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(false));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(false));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(false));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(false));
    /**
     * Sea lantern and glowstone give no light here, unlike Minecraft, where both shine at level
     * 15; every block here is a plain Block.
     */
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(false));
    public static final Block GLOWSTONE = register("glowstone", new Block(false));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(false));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(false));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(false));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
