// Stand-in for Minecraft (what caused damage), not its API: only what the mod's hurt/death hooks and the host use.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    /** A melee hit by the entity (a player's attack). */
    public static DamageSource attack(Entity attacker) {
        return new DamageSource(attacker instanceof net.minecraft.world.entity.player.Player ? "player" : "mob", false);
    }

    /** Damage from outside the world (as /kill deals), which even invulnerable entities take. */
    public static DamageSource outOfWorld() {
        return new DamageSource("outOfWorld", true);
    }

    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
