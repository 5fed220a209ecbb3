// Stand-in for Minecraft (entities with health), not its API: only what the mod and the other stand-ins call.
package net.minecraft.world.entity;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
        SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Fixed here; Minecraft reads the max health attribute.
     */
    private float maxHealth = 20.0F;
    private float yBodyRot;
    private float yHeadRot;
    private boolean dead;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    /** Health stays between 0 and the maximum. */
    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    /**
     * Invulnerability first, then EntityEvent.LIVING_HURT (an interrupting result stops the damage),
     * then the health loss; at 0 health the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // No hurt cooldown here, unlike Minecraft: every call deals full damage.
        if (isInvulnerableTo(source) || dead || isDeadOrDying()) {
            return false;
        }
        EventResult result = EntityEvent.LIVING_HURT.invoker().hurt(this, source, amount);
        if (result.interruptsFurtherEvaluation()) {
            return false;
        }
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** EntityEvent.LIVING_DEATH may cancel the death (an interrupting result); otherwise the entity is killed. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) {
            return;
        }
        EventResult result = EntityEvent.LIVING_DEATH.invoker().die(this, source);
        if (result.interruptsFurtherEvaluation()) {
            return;
        }
        dead = true;
        onDeath();
    }

    /** What happens to the body: a mob is removed from the level. */
    protected void onDeath() {
        // Removed at once here; Minecraft first plays a 20-tick death animation.
        remove(RemovalReason.KILLED);
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) {
            setHealth(tag.getFloat("Health"));
        }
        super.load(tag);
    }
}
