// Stand-in for Minecraft (the client), not its API: only what the client-only mixin calls.
package net.minecraft.client;

import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client's resources are the assets/ folders on the classpath. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final ResourceManager resourceManager = new ClasspathResourceManager("assets");

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
