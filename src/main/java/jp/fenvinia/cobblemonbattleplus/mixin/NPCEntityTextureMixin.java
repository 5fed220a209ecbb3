/*
 * Adds a synced string field to every NPC entity holding its trainer texture, persists it in NBT
 * and exposes it through TrainerNpcTextureHolder. The field is defined with an empty default, and
 * the setter maps null to empty, so the getter sees "" rather than null for values stored through
 * it. Saving writes the NBT key only for a non-blank value. Loading either routes a stored value
 * through NpcTextureApplier or resets the field to empty. Changes to the field reach clients
 * through entity data sync, where the client delegate mixin picks them up.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import jp.fenvinia.cobblemonbattleplus.npc.NpcTextureApplier;
import jp.fenvinia.cobblemonbattleplus.npc.TrainerNpcTextureHolder;
import jp.fenvinia.cobblemonbattleplus.npc.TrainerNpcTextureSync;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NPCEntity.class)
public abstract class NPCEntityTextureMixin implements TrainerNpcTextureHolder {
    @Inject(method = "defineSynchedData(Lnet/minecraft/network/syncher/SynchedEntityData$Builder;)V", at = @At("TAIL"))
    private void cbp$defineSynchedData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // The empty default lets the save hook and the client treat NPCs that never had a texture
        // as blank.
        builder.define(TrainerNpcTextureSync.TEXTURE_RESOURCE, "");
    }

    @Inject(
        method = "saveWithoutId(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;",
        at = @At("RETURN"),
        cancellable = true
    )
    private void cbp$saveWithoutId(CompoundTag nbt, CallbackInfoReturnable<CompoundTag> cir) {
        String textureResource = this.cbp$getTrainerTextureResource();
        // Blank values are not written, and a missing key loads as "", so both cases round-trip
        // the same.
        if (!textureResource.isBlank()) {
            // The tag the original method returns is edited in place; the return value is never
            // replaced.
            cir.getReturnValue().putString("CobblemonBattlePlusTrainerTexture", textureResource);
            Cobblemon.LOGGER.info("Saved trainer NPC texture '{}' to NBT for {}", textureResource, ((NPCEntity) (Object) this).getUUID());
        }
    }

    @Inject(
        method = "load(Lnet/minecraft/nbt/CompoundTag;)V",
        at = @At("TAIL")
    )
    private void cbp$load(CompoundTag nbt, CallbackInfo ci) {
        String loaded = nbt.contains("CobblemonBattlePlusTrainerTexture")
            ? nbt.getString("CobblemonBattlePlusTrainerTexture")
            : "";

        if (!loaded.isBlank()) {
            // A stored value goes through the applier with the NPC's UUID string as the third
            // argument instead of being set directly.
            NpcTextureApplier.applyTexture(
                (NPCEntity) (Object) this,
                loaded,
                ((NPCEntity) (Object) this).getUUID().toString()
            );
        } else {
            // Explicit reset so a value set before loading does not survive a load without the
            // key.
            this.cbp$setTrainerTextureResource("");
        }
        Cobblemon.LOGGER.info("Loaded trainer NPC texture '{}' from NBT for {}", loaded, ((NPCEntity) (Object) this).getUUID());
    }

    @Override
    public void cbp$setTrainerTextureResource(String textureResource) {
        NPCEntity npc = (NPCEntity) (Object) this;
        // Null is stored as "" so the synced field never holds null.
        npc.getEntityData().set(TrainerNpcTextureSync.TEXTURE_RESOURCE, textureResource == null ? "" : textureResource);
        Cobblemon.LOGGER.info("Synced trainer NPC texture '{}' for {}", textureResource, npc.getUUID());
    }

    @Override
    public String cbp$getTrainerTextureResource() {
        NPCEntity npc = (NPCEntity) (Object) this;
        return npc.getEntityData().get(TrainerNpcTextureSync.TEXTURE_RESOURCE);
    }
}
