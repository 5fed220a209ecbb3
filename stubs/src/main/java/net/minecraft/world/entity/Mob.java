// Stand-in for Minecraft (AI-driven entities), not its API: only what the mod and the other stand-ins call.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** AI is not simulated; the flags are kept so callers can freeze and keep mobs. */
public class Mob extends LivingEntity {
    private static final EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID =
        SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BYTE);
    private static final int FLAG_NO_AI = 1;

    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    public void setNoAi(boolean noAi) {
        byte flags = entityData.get(DATA_MOB_FLAGS_ID);
        entityData.set(DATA_MOB_FLAGS_ID, (byte) (noAi ? flags | FLAG_NO_AI : flags & ~FLAG_NO_AI));
    }

    public boolean isNoAi() {
        return (entityData.get(DATA_MOB_FLAGS_ID) & FLAG_NO_AI) != 0;
    }

    /** Keeps the mob from despawning. */
    public void setPersistenceRequired() {
        // Only stored and saved here; nothing despawns in this stub.
        this.persistenceRequired = true;
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putBoolean("NoAI", isNoAi());
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        setNoAi(tag.getBoolean("NoAI"));
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        super.load(tag);
    }
}
