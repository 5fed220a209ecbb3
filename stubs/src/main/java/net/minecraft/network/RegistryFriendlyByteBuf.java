// Stand-in for Minecraft (a packet buffer that knows the registries), not its API: only what the mod calls.
package net.minecraft.network;

/**
 * Holds no registry access, unlike Minecraft's.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
