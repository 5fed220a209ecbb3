/*
 * Client-side hooks on the NPC render delegate that keep its MoLang "texture" variable in step
 * with the trainer texture string synced on the NPC entity. The initialize hook, the tick hook and
 * the synced-data hook all funnel into cbp$applyConfiguredTexture. That method reads the synced
 * string, resolves it to a location the client resource manager actually has (or the wide Steve
 * skin), writes it through reflection and remembers the raw string. The tick hook compares against
 * that remembered string, so work is redone only when the synced value changes.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.client.entity.NPCClientDelegate;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.lang.reflect.Method;

import jp.fenvinia.cobblemonbattleplus.npc.TrainerNpcTextureSync;

import net.minecraft.client.Minecraft;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NPCClientDelegate.class)
public abstract class NPCClientDelegateTextureMixin {
    /**
     * Used whenever the configured value is blank, fails to parse or names a resource the client
     * cannot find.
     */
    private static final ResourceLocation CBP_FALLBACK_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    @Shadow(remap = false)
    public NPCEntity npcEntity;

    @Unique
    private String cbp$lastAppliedTexture = null;

    @Inject(method = "initialize(Lcom/cobblemon/mod/common/entity/npc/NPCEntity;)V", at = @At("TAIL"), remap = false)
    private void cbp$initialize(NPCEntity entity, CallbackInfo ci) {
        cbp$applyConfiguredTexture();
    }

    @Inject(method = "tick(Lcom/cobblemon/mod/common/entity/npc/NPCEntity;)V", at = @At("TAIL"), remap = false)
    private void cbp$tick(NPCEntity entity, CallbackInfo ci) {
        String configured = cbp$getConfiguredTexture();
        // The comparison uses the raw string, so a value that fell back to Steve counts as applied
        // and is not retried every tick until the string changes.
        if (configured != null && !configured.equals(cbp$lastAppliedTexture)) {
            cbp$applyConfiguredTexture();
        }
    }

    @Inject(method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V", at = @At("TAIL"))
    private void cbp$onSyncedDataUpdated(EntityDataAccessor<?> data, CallbackInfo ci) {
        // Identity comparison against the shared accessor instance, so updates to every other
        // synced field are ignored.
        if (data != TrainerNpcTextureSync.TEXTURE_RESOURCE) {
            return;
        }

        cbp$applyConfiguredTexture();
    }

    private void cbp$applyConfiguredTexture() {
        String configured = cbp$getConfiguredTexture();
        ResourceLocation texture = resolveTexture(configured);
        cbp$setTextureVariable(this, texture);
        // Recorded even when the fallback texture was used.
        this.cbp$lastAppliedTexture = configured;
        Cobblemon.LOGGER.info("Client applied trainer NPC texture '{}' -> '{}' for {}", configured, texture, this.npcEntity.getUUID());
    }

    // Sets the MoLang "texture" variable on the delegate's runtime environment via reflection.
    @Unique
    private static void cbp$setTextureVariable(Object delegate, ResourceLocation texture) {
        try {
            // Runtime and environment are reached by public method name, so no compile-time link
            // to their types is needed.
            Object runtime = delegate.getClass().getMethod("getRuntime").invoke(delegate);
            Object environment = runtime.getClass().getMethod("getEnvironment").invoke(runtime);
            ClassLoader loader = runtime.getClass().getClassLoader();
            // Loaded through the runtime's own class loader so the StringValue class matches the
            // one the environment expects.
            Class<?> stringValueClass = Class.forName("com.bedrockk.molang.runtime.value.StringValue", true, loader);
            Object stringValue = stringValueClass.getConstructor(String.class).newInstance(texture.toString());

            // Takes the first public two-parameter setSimpleVariable, whatever its parameter
            // types. If there is none, only a warning is logged.
            for (Method method : environment.getClass().getMethods()) {
                if (method.getName().equals("setSimpleVariable") && method.getParameterCount() == 2) {
                    method.invoke(environment, "texture", stringValue);
                    return;
                }
            }

            Cobblemon.LOGGER.warn("Could not find MoLang's setSimpleVariable method for trainer NPC texture sync");
        } catch (ReflectiveOperationException exception) {
            Cobblemon.LOGGER.warn("Could not apply the configured trainer NPC texture", exception);
        }
    }

    @Unique
    private String cbp$getConfiguredTexture() {
        return this.npcEntity.getEntityData().get(TrainerNpcTextureSync.TEXTURE_RESOURCE);
    }

    private static ResourceLocation resolveTexture(String configured) {
        // Example: "" or "   " returns the fallback, while " mymod:textures/a.png " is trimmed and
        // then parsed.
        if (configured == null || configured.isBlank()) {
            return CBP_FALLBACK_TEXTURE;
        }

        // A parse error or a lookup error is swallowed and ends in the fallback, the same as a
        // resource that is absent.
        try {
            ResourceLocation texture = ResourceLocation.parse(configured.trim());
            if (Minecraft.getInstance().getResourceManager().getResource(texture).isPresent()) {
                return texture;
            }
        } catch (Exception ignored) {
        }

        return CBP_FALLBACK_TEXTURE;
    }
}
