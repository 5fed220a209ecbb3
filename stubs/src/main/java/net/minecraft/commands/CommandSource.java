// Stand-in for Minecraft (who receives a command's output), not its API: only what the host calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
