// Stand-in for Minecraft (packets sent to clients), not its API: only what the mod calls.
package net.minecraft.network.protocol;

/** A message for a client; T names the listener side that handles it (not modelled here). */
public interface Packet<T> {
}
