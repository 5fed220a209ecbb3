// Stand-in for Minecraft (item lore component), not its API: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Tooltip lines shown under an item's name; the list is copied so the component stays immutable. */
public record ItemLore(List<Component> lines) {
    public ItemLore {
        lines = List.copyOf(lines);
    }
}
