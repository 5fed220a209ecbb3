/*
 * Defines a synced string data slot on NPCEntity for the trainer texture resource, along with an
 * NBT key name. The slot is created when this class is statically initialized, which a call to
 * initialize() triggers.
 */
package jp.fenvinia.cobblemonbattleplus.npc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;

public final class TrainerNpcTextureSync {
    public static final String NBT_KEY = "CobblemonBattlePlusTrainerTexture";
    public static final EntityDataAccessor<String> TEXTURE_RESOURCE = registerTextureResource();

    private TrainerNpcTextureSync() {
    }

    public static void initialize() {
        // Calling this forces class initialization, which defines the synched data slot.
    }

    private static EntityDataAccessor<String> registerTextureResource() {
        try {
            // Runs NPCEntity's static initializer first, so its own data slots are defined before
            // this one and this ID is numbered after them.
            Class.forName(NPCEntity.class.getName(), true, NPCEntity.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Failed to initialize Cobblemon NPCEntity", exception);
        }
        // Client and server must both run this registration at the same point for the slot IDs to
        // line up.
        return SynchedEntityData.defineId(NPCEntity.class, EntityDataSerializers.STRING);
    }
}
