// Stand-in for Minecraft (malformed id error), not its API: only what the mod calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
