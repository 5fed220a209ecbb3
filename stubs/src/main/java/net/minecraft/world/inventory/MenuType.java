// Stand-in for Minecraft (menu types), not its API: only the types the mod uses.
package net.minecraft.world.inventory;

/** The kind of screen a menu shows; the generic chest types differ only in row count. */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>("minecraft:generic_9x3");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("minecraft:generic_9x6");

    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
