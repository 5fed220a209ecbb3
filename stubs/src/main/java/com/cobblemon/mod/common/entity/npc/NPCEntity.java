// Stand-in for Cobblemon (NPC entities), not its API: only what the mod calls.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * A Cobblemon NPC: its class, party, battle skill, movement lock, forced model identifier,
 * aspects and player-style texture (synced). All of it is kept across save and load.
 */
public class NPCEntity extends Mob {
    public static final EntityType<NPCEntity> TYPE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("cobblemon", "npc"),
            new EntityType<>((type, level) -> new NPCEntity(level), 0.6F, 1.8F));
    // The texture is immutable, so the synced value is shared rather than copied.
    private static final EntityDataAccessor<NPCPlayerTexture> NPC_PLAYER_TEXTURE =
            SynchedEntityData.defineId(NPCEntity.class, (EntityDataSerializer<NPCPlayerTexture>) texture -> texture);
    private static final NPCPlayerTexture NO_TEXTURE = new NPCPlayerTexture(new byte[0], NPCPlayerModelType.NONE);

    /** Kotlin companion as the mod sees it: NPCEntity.Companion.getNPC_PLAYER_TEXTURE(). */
    public static final Companion Companion = new Companion();

    private NPCClass npc = NPCClasses.INSTANCE.dummy();
    private NPCPartyStore party;
    private boolean movable = true;
    private int skill;
    private int level = 1;
    private ResourceLocation forcedResourceIdentifier;
    private final Set<String> appliedAspects = new LinkedHashSet<>();
    private Set<String> aspects = Set.of();

    public NPCEntity(Level level) {
        super(TYPE, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(NPC_PLAYER_TEXTURE, NO_TEXTURE);
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
    }

    /** Sets the NPC up at the given level (the level its party is meant for). */
    public void initialize(int level) {
        this.level = Math.max(1, level);
        if (this.party == null) {
            this.party = new NPCPartyStore(this);
        }
    }

    public void setNpc(NPCClass npc) {
        this.npc = npc;
    }

    public NPCPartyStore getParty() {
        return this.party;
    }

    public void setParty(NPCPartyStore party) {
        this.party = party;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setSkill(int skill) {
        this.skill = skill;
    }

    public void setForcedResourceIdentifier(ResourceLocation forcedResourceIdentifier) {
        this.forcedResourceIdentifier = forcedResourceIdentifier;
    }

    /** Aspects applied directly to this NPC; updateAspects() makes them take effect. */
    public Set<String> getAppliedAspects() {
        return this.appliedAspects;
    }

    public void updateAspects() {
        this.aspects = Set.copyOf(new LinkedHashSet<>(this.appliedAspects));
    }

    public NPCPlayerTexture getPlayerTexture() {
        return getEntityData().get(NPC_PLAYER_TEXTURE);
    }

    /** Drops the player-style texture (and its model aspect), so the class's default look is used. */
    public void unloadTexture() {
        getEntityData().set(NPC_PLAYER_TEXTURE, NO_TEXTURE);
        this.appliedAspects.remove("model-default");
        this.appliedAspects.remove("model-slim");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("NPCClass", this.npc.getResourceIdentifier().toString());
        tag.putInt("Level", this.level);
        tag.putInt("Skill", this.skill);
        tag.putBoolean("Movable", this.movable);
        if (this.forcedResourceIdentifier != null) {
            tag.putString("ForcedResourceIdentifier", this.forcedResourceIdentifier.toString());
        }
        CompoundTag aspectsTag = new CompoundTag();
        int index = 0;
        for (String aspect : this.appliedAspects) {
            aspectsTag.putString(Integer.toString(index++), aspect);
        }
        tag.put("AppliedAspects", aspectsTag);
        if (this.party != null) {
            tag.put("Party", this.party.saveToNBT(new CompoundTag(), RegistryAccess.BUILTIN));
        }
        NPCPlayerTexture texture = getPlayerTexture();
        if (texture.getModel() != NPCPlayerModelType.NONE || texture.getTexture().length > 0) {
            CompoundTag textureTag = new CompoundTag();
            textureTag.putByteArray("Texture", texture.getTexture());
            textureTag.putString("Model", texture.getModel().name());
            tag.put("PlayerTexture", textureTag);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        NPCClass savedClass = tag.contains("NPCClass")
                ? NPCClasses.INSTANCE.getByIdentifier(ResourceLocation.parse(tag.getString("NPCClass")))
                : null;
        this.npc = savedClass != null ? savedClass : NPCClasses.INSTANCE.dummy();
        this.level = tag.contains("Level") ? tag.getInt("Level") : 1;
        this.skill = tag.getInt("Skill");
        this.movable = !tag.contains("Movable") || tag.getBoolean("Movable");
        this.forcedResourceIdentifier = tag.contains("ForcedResourceIdentifier")
                ? ResourceLocation.parse(tag.getString("ForcedResourceIdentifier"))
                : null;
        this.appliedAspects.clear();
        CompoundTag aspectsTag = tag.getCompound("AppliedAspects");
        for (int index = 0; aspectsTag.contains(Integer.toString(index)); index++) {
            this.appliedAspects.add(aspectsTag.getString(Integer.toString(index)));
        }
        if (tag.contains("Party")) {
            NPCPartyStore loaded = new NPCPartyStore(this);
            loaded.loadFromNBT(tag.getCompound("Party"), RegistryAccess.BUILTIN);
            loaded.initialize();
            this.party = loaded;
        }
        if (tag.contains("PlayerTexture")) {
            CompoundTag textureTag = tag.getCompound("PlayerTexture");
            getEntityData().set(NPC_PLAYER_TEXTURE, new NPCPlayerTexture(
                    textureTag.getByteArray("Texture"),
                    NPCPlayerModelType.valueOf(textureTag.getString("Model"))));
        } else {
            getEntityData().set(NPC_PLAYER_TEXTURE, NO_TEXTURE);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public EntityDataAccessor<NPCPlayerTexture> getNPC_PLAYER_TEXTURE() {
            return NPC_PLAYER_TEXTURE;
        }
    }
}
