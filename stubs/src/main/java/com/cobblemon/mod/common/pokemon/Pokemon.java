// Stand-in for Cobblemon (Pokemon), not its API: only what the mod, the host and the tests call.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a Pokémon's state in plain fields and copies it through its own NBT layout; here every
 * species levels on one cubic experience curve, whereas Cobblemon gives each species an experience
 * group with its own curve.
 */
public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private String form;
    private Set<String> forcedAspects = Set.of();
    private Set<String> aspects = Set.of();
    private int level = 1;
    private int experience = 1;
    private Nature nature;
    private Ability ability;
    private final MoveSet moveSet = new MoveSet();
    private ItemStack heldItem = ItemStack.EMPTY;
    private IVs ivs = new IVs();
    private EVs evs = new EVs();
    private TeraType teraType;
    private int currentHealth;
    private String status;
    private MutableComponent nickname;
    private UUID originalTrainer;
    // Not saved: where the Pokemon sits now and the entity it is sent out as
    private StoreCoordinates storeCoordinates;
    private PokemonEntity entity;

    /** A level 1 Pokemon of the species with its defaults (first ability, default moves, random IVs and nature). */
    public Pokemon(Species species) {
        this.species = species;
        this.nature = Natures.getRandomNature();
        this.ability = species.getAbilities().get(0).create();
        this.ivs = IVs.createRandomIVs();
        this.teraType = TeraTypes.forElementalType(species.getPrimaryType());
        int slot = 0;
        for (MoveTemplate move : species.getDefaultMoves()) {
            if (slot < MoveSet.MOVE_COUNT) {
                moveSet.setMove(slot++, move.create());
            }
        }
        this.currentHealth = getMaxHealth();
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setForm(String form) {
        this.form = form;
        updateAspects();
    }

    /** Takes effect on getAspects after updateAspects. */
    public void setForcedAspects(Set<String> forcedAspects) {
        this.forcedAspects = Set.copyOf(forcedAspects);
    }

    public Set<String> getAspects() {
        return aspects;
    }

    /** The aspects are the forced ones plus the form, if any. */
    public void updateAspects() {
        Set<String> updated = new LinkedHashSet<>(forcedAspects);
        if (form != null && !form.isBlank()) {
            updated.add(form);
        }
        this.aspects = Set.copyOf(updated);
    }

    public int getLevel() {
        return level;
    }

    /** Clamped to 1..max level; experience is set to the level's threshold and HP grows with max HP. */
    public void setLevel(int level) {
        int oldMax = getMaxHealth();
        this.level = Math.max(1, Math.min(Cobblemon.config.getMaxPokemonLevel(), level));
        this.experience = experienceForLevel(this.level);
        int gained = getMaxHealth() - oldMax;
        setCurrentHealth(currentHealth > 0 ? currentHealth + Math.max(0, gained) : 0);
    }

    public int getExperience() {
        return experience;
    }

    /** Medium-fast curve: a level needs level^3 total experience. Returns the levels gained. */
    public int addExperience(int amount) {
        int before = level;
        experience += Math.max(0, amount);
        int newLevel = level;
        while (newLevel < Cobblemon.config.getMaxPokemonLevel() && experience >= experienceForLevel(newLevel + 1)) {
            newLevel++;
        }
        if (newLevel != level) {
            int keptExperience = experience;
            setLevel(newLevel);
            experience = keptExperience;
        }
        return level - before;
    }

    private static int experienceForLevel(int level) {
        return level * level * level;
    }

    public Nature getNature() {
        return nature;
    }

    public void setNature(Nature nature) {
        this.nature = nature;
    }

    public Ability getAbility() {
        return ability;
    }

    public void setAbility(Ability ability) {
        this.ability = ability;
    }

    public MoveSet getMoveSet() {
        return moveSet;
    }

    /** Kotlin-internal name as the mod sees it. */
    public ItemStack getHeldItem$common() {
        return heldItem;
    }

    public void setHeldItem$common(ItemStack heldItem) {
        this.heldItem = heldItem == null ? ItemStack.EMPTY : heldItem;
    }

    public IVs getIvs() {
        return ivs;
    }

    public void setIvs(IVs ivs) {
        this.ivs = ivs;
        setCurrentHealth(currentHealth);
    }

    public EVs getEvs() {
        return evs;
    }

    public void setEvs(EVs evs) {
        this.evs = evs;
        setCurrentHealth(currentHealth);
    }

    public TeraType getTeraType() {
        return teraType;
    }

    public void setTeraType(TeraType teraType) {
        this.teraType = teraType;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    public void setCurrentHealth(int currentHealth) {
        this.currentHealth = Math.max(0, Math.min(getMaxHealth(), currentHealth));
    }

    /** floor((2 * base + IV + EV / 4) * level / 100) + level + 10. */
    public int getMaxHealth() {
        int base = species.getBaseStat(Stats.HP);
        return (2 * base + ivs.getOrDefault(Stats.HP) + evs.getOrDefault(Stats.HP) / 4) * level / 100 + level + 10;
    }

    public boolean isFainted() {
        return currentHealth <= 0;
    }

    /** A status id such as "par", or null when healthy. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Full HP, no status, full PP. */
    public void heal() {
        currentHealth = getMaxHealth();
        status = null;
        moveSet.healPP();
    }

    /** The nickname, else the species name. */
    public MutableComponent getDisplayName() {
        return nickname != null ? nickname.copy() : species.getTranslatedName();
    }

    public void setOriginalTrainer(UUID originalTrainer) {
        this.originalTrainer = originalTrainer;
    }

    public StoreCoordinates getStoreCoordinates() {
        return storeCoordinates;
    }

    public void setStoreCoordinates(StoreCoordinates storeCoordinates) {
        this.storeCoordinates = storeCoordinates;
    }

    /** The entity this Pokemon is sent out as, or null. */
    public PokemonEntity getEntity() {
        return entity;
    }

    /** Called by whoever sends the Pokemon out (battles) with its new entity. */
    public void setEntity(PokemonEntity entity) {
        this.entity = entity;
    }

    /** Takes the Pokemon back: its entity, if any, leaves the world. */
    public void recall() {
        PokemonEntity sentOut = entity;
        entity = null;
        if (sentOut != null && sentOut.isAlive()) {
            sentOut.discard();
        }
    }

    /** Recalls through the entity's beam animation when sent out, else at once. */
    public CompletableFuture<?> tryRecallWithAnimation() {
        if (entity != null) {
            return entity.recallWithAnimation();
        }
        recall();
        return CompletableFuture.completedFuture(null);
    }

    /** A copy through NBT. keepUuid false gives the copy a fresh UUID. */
    public Pokemon clone(boolean keepUuid, RegistryAccess registryAccess) {
        Pokemon copy = loadFromNBT(registryAccess, saveToNBT(registryAccess, new CompoundTag()));
        if (!keepUuid) {
            copy.uuid = UUID.randomUUID();
        }
        return copy;
    }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag tag) {
        tag.putString("UUID", uuid.toString());
        tag.putString("Species", species.getResourceIdentifier().toString());
        if (form != null) {
            tag.putString("Form", form);
        }
        CompoundTag forced = new CompoundTag();
        int index = 0;
        for (String aspect : forcedAspects) {
            forced.putString(Integer.toString(index++), aspect);
        }
        tag.put("ForcedAspects", forced);
        tag.putInt("Level", level);
        tag.putInt("Experience", experience);
        if (nature != null) {
            tag.putString("Nature", nature.getName().toString());
        }
        if (ability != null) {
            tag.putString("Ability", ability.getName());
        }
        tag.put("Moves", moveSet.saveToNBT());
        if (!heldItem.isEmpty()) {
            CompoundTag item = new CompoundTag();
            item.putString("id", BuiltInRegistries.ITEM.getKey(heldItem.getItem()).toString());
            item.putInt("count", heldItem.getCount());
            tag.put("HeldItem", item);
        }
        tag.put("IVs", ivs.saveToNBT(new CompoundTag()));
        tag.put("EVs", evs.saveToNBT(new CompoundTag()));
        if (teraType != null) {
            tag.putString("TeraType", teraType.getId().toString());
        }
        tag.putInt("Health", currentHealth);
        if (status != null) {
            tag.putString("Status", status);
        }
        if (nickname != null) {
            tag.putString("Nickname", nickname.getString());
        }
        if (originalTrainer != null) {
            tag.putString("OriginalTrainer", originalTrainer.toString());
        }
        return tag;
    }

    /** Reads what saveToNBT wrote; an unknown species is an error, other unknown names fall back to defaults. */
    public static Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag tag) {
        Species species = PokemonSpecies.getByIdentifier(ResourceLocation.parse(tag.getString("Species")));
        if (species == null) {
            throw new IllegalArgumentException("Unknown species in saved Pokemon: " + tag.getString("Species"));
        }
        Pokemon pokemon = new Pokemon(species);
        pokemon.uuid = UUID.fromString(tag.getString("UUID"));
        pokemon.form = tag.contains("Form") ? tag.getString("Form") : null;
        CompoundTag forced = tag.getCompound("ForcedAspects");
        Set<String> forcedAspects = new LinkedHashSet<>();
        for (int index = 0; forced.contains(Integer.toString(index)); index++) {
            forcedAspects.add(forced.getString(Integer.toString(index)));
        }
        pokemon.forcedAspects = Set.copyOf(forcedAspects);
        pokemon.updateAspects();
        pokemon.level = tag.getInt("Level");
        pokemon.experience = tag.getInt("Experience");
        if (tag.contains("Nature") && Natures.getNature(tag.getString("Nature")) != null) {
            pokemon.nature = Natures.getNature(tag.getString("Nature"));
        }
        AbilityTemplate ability = tag.contains("Ability") ? Abilities.get(tag.getString("Ability")) : null;
        if (ability != null) {
            pokemon.ability = ability.create();
        }
        pokemon.moveSet.loadFromNBT(tag.getList("Moves", Tag.TAG_COMPOUND));
        if (tag.contains("HeldItem")) {
            CompoundTag item = tag.getCompound("HeldItem");
            Item heldItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.getString("id")));
            pokemon.heldItem = heldItem == null ? ItemStack.EMPTY : new ItemStack(heldItem, item.getInt("count"));
        }
        pokemon.ivs = new IVs();
        pokemon.ivs.loadFromNBT(tag.getCompound("IVs"));
        pokemon.evs.loadFromNBT(tag.getCompound("EVs"));
        TeraType teraType = tag.contains("TeraType") ? TeraTypes.get(tag.getString("TeraType")) : null;
        if (teraType != null) {
            pokemon.teraType = teraType;
        }
        pokemon.setCurrentHealth(tag.getInt("Health"));
        pokemon.status = tag.contains("Status") ? tag.getString("Status") : null;
        pokemon.nickname = tag.contains("Nickname") ? Component.literal(tag.getString("Nickname")) : null;
        pokemon.originalTrainer = tag.contains("OriginalTrainer") ? UUID.fromString(tag.getString("OriginalTrainer")) : null;
        return pokemon;
    }

    @Override
    public String toString() {
        return species.getName() + " Lv." + level + " (" + uuid + ")";
    }
}
