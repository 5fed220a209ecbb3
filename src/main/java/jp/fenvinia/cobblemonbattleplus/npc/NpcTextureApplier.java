/*
 * Sets the player-model texture of a Cobblemon NPC from a path string. applyTexture resolves the
 * path to a resource location, records it on the NPC through the holder interface, and then tries
 * to read the image from the classpath. If bytes are found they go into the synced texture slot as
 * a native texture; otherwise a resource-backed texture entry is set. Any exception falls back to
 * the bundled Steve skin, and if that also fails the texture is unloaded and the recorded resource
 * cleared; blank input clears both as well.
 */
package jp.fenvinia.cobblemonbattleplus.npc;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.npc.NPCPlayerModelType;
import com.cobblemon.mod.common.entity.npc.NPCPlayerTexture;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public final class NpcTextureApplier {
    private static final ResourceLocation DEFAULT_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    private NpcTextureApplier() {
    }

    /**
     * debugName is used only in log messages.
     */
    public static void applyTexture(NPCEntity npc, String texturePath, String debugName) {
        TrainerNpcTextureHolder holder = (TrainerNpcTextureHolder) npc;
        // A null or blank path records an empty resource and unloads the texture, which removes
        // any custom skin.
        if (texturePath == null || texturePath.isBlank()) {
            if (holder != null) {
                holder.cbp$setTrainerTextureResource("");
            }
            npc.unloadTexture();
            return;
        }

        try {
            ResourceLocation textureResource = resolveTextureResource(texturePath);
            // The resolved location is recorded before loading, so it stays set when no bytes are
            // found and the resource-backed branch runs.
            if (holder != null) {
                holder.cbp$setTrainerTextureResource(textureResource.toString());
            }

            // Null here means the classpath file was missing or unreadable, which is not treated
            // as an error.
            byte[] textureBytes = tryLoadTextureBytes(textureResource);
            if (textureBytes != null) {
                applyNativeTexture(npc, textureBytes);
                Cobblemon.LOGGER.info(
                        "Configured native NPC texture '{}' as '{}' for {}",
                        texturePath,
                        textureResource,
                        debugName);
                return;
            }

            applyResourceBackedTexture(npc);
            Cobblemon.LOGGER.info(
                    "Configured resource-backed NPC texture '{}' as '{}' for {}",
                    texturePath,
                    textureResource,
                    debugName);
        } catch (Exception exception) {
            Cobblemon.LOGGER.warn(
                    "Failed to configure NPC texture '{}' for {}",
                    texturePath,
                    debugName,
                    exception);
            applyFallbackTexture(npc, holder, debugName);
        }
    }

    /**
     * Accepts either a namespace:path id or a classpath-style path. For example,
     * '/assets/foo/textures/a.png' loses its leading slash and splits into namespace 'foo' and
     * path 'textures/a.png'. 'assets/foo' has only two segments and is rejected.
     */
    private static ResourceLocation resolveTextureResource(String texturePath) {
        String normalizedPath = texturePath.trim();
        if (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }
        if (normalizedPath.startsWith("assets/")) {
            String[] segments = normalizedPath.split("/", 3);
            if (segments.length < 3) {
                throw new IllegalArgumentException("Invalid bundled texture path: " + texturePath);
            }
            return ResourceLocation.fromNamespaceAndPath(segments[1], segments[2]);
        }
        // Any other string is parsed as a resource id; an invalid id throws, and the catch in
        // applyTexture turns that into the fallback.
        return ResourceLocation.parse(normalizedPath);
    }

    private static byte[] loadTextureBytes(ResourceLocation textureResource) throws IOException {
        // Rebuilds the classpath form from the id, so foo:textures/a.png becomes
        // assets/foo/textures/a.png, which is read through this class's class loader.
        String classpathLocation = "assets/" + textureResource.getNamespace() + "/" + textureResource.getPath();

        try (InputStream stream = NpcTextureApplier.class.getClassLoader().getResourceAsStream(classpathLocation)) {
            if (stream == null) {
                throw new IOException("Missing classpath texture: " + classpathLocation);
            }
            return stream.readAllBytes();
        }
    }

    /**
     * Turns a missing or unreadable file into null, so the caller takes the resource-backed branch
     * instead of the fallback.
     */
    private static byte[] tryLoadTextureBytes(ResourceLocation textureResource) {
        try {
            return loadTextureBytes(textureResource);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Replaces any model-default or model-slim aspect with model-default, stores the raw image
     * bytes in the synced texture slot, and then updateAspects applies the aspect change.
     */
    private static void applyNativeTexture(NPCEntity npc, byte[] textureBytes) {
        npc.getAppliedAspects().remove("model-default");
        npc.getAppliedAspects().remove("model-slim");
        npc.getAppliedAspects().add("model-" + NPCPlayerModelType.DEFAULT.name().toLowerCase());
        npc.getEntityData().set(NPCEntity.Companion.getNPC_PLAYER_TEXTURE(), new NPCPlayerTexture(textureBytes, NPCPlayerModelType.DEFAULT));
        npc.updateAspects();
    }

    private static void applyResourceBackedTexture(NPCEntity npc) {
        // Placeholder texture bytes; the actual texture comes from the resource location.
        npc.getAppliedAspects().remove("model-default");
        npc.getAppliedAspects().remove("model-slim");
        npc.getAppliedAspects().add("model-" + NPCPlayerModelType.DEFAULT.name().toLowerCase());
        npc.getEntityData().set(NPCEntity.Companion.getNPC_PLAYER_TEXTURE(), new NPCPlayerTexture(new byte[]{0}, NPCPlayerModelType.NONE));
        npc.updateAspects();
    }

    /**
     * The holder is updated only after the default bytes have loaded, so if that load fails the
     * recorded resource is cleared below instead.
     */
    private static void applyFallbackTexture(NPCEntity npc, TrainerNpcTextureHolder holder, String debugName) {
        try {
            byte[] fallbackBytes = loadTextureBytes(DEFAULT_TEXTURE);
            if (holder != null) {
                holder.cbp$setTrainerTextureResource(DEFAULT_TEXTURE.toString());
            }
            applyNativeTexture(npc, fallbackBytes);
        } catch (Exception fallbackException) {
            Cobblemon.LOGGER.warn("Failed to apply fallback NPC texture for {}", debugName, fallbackException);
            if (holder != null) {
                holder.cbp$setTrainerTextureResource("");
            }
            npc.unloadTexture();
        }
    }
}
