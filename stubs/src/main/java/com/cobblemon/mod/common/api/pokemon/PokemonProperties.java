// Stand-in for Cobblemon (Pokemon properties), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A recipe for a Pokemon: each set field is applied by create, unset ones keep the species'
 * defaults. An unknown species is an error; an unknown move, ability, nature, item or tera type
 * is logged and left at its default.
 */
public class PokemonProperties {
    private String species;
    private String form;
    private Set<String> aspects;
    private Integer level;
    private List<String> moves;
    private String ability;
    private String heldItem;
    private String nature;
    private String teraType;
    private IVs ivs;
    private EVs evs;

    /** "pikachu" or a full id such as "cobblemon:pikachu". */
    public void setSpecies(String species) {
        this.species = species;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setAspects(Set<String> aspects) {
        this.aspects = aspects;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setMoves(List<String> moves) {
        this.moves = moves;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    public void setHeldItem(String heldItem) {
        this.heldItem = heldItem;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }

    public void setTeraType(String teraType) {
        this.teraType = teraType;
    }

    public void setIvs(IVs ivs) {
        this.ivs = ivs;
    }

    public void setEvs(EVs evs) {
        this.evs = evs;
    }

    public Pokemon create() {
        return create(null);
    }

    /** The player, when given, becomes the original trainer. */
    public Pokemon create(ServerPlayer player) {
        Species resolved = species == null ? null
                : species.contains(":") ? PokemonSpecies.getByIdentifier(ResourceLocation.parse(species.trim().toLowerCase()))
                : PokemonSpecies.getByName(species);
        if (resolved == null) {
            throw new IllegalArgumentException("Unknown species: " + species);
        }
        Pokemon pokemon = new Pokemon(resolved);
        if (player != null) {
            pokemon.setOriginalTrainer(player.getUUID());
        }
        if (form != null) {
            pokemon.setForm(form);
        }
        if (aspects != null) {
            pokemon.setForcedAspects(aspects);
            pokemon.updateAspects();
        }
        if (level != null) {
            pokemon.setLevel(level);
        }
        if (moves != null) {
            applyMoves(pokemon);
        }
        if (ability != null) {
            AbilityTemplate template = Abilities.get(ability);
            if (template != null) {
                pokemon.setAbility(template.create());
            } else {
                Cobblemon.LOGGER.warn("Unknown ability '{}' for {}, keeping {}", ability, resolved.getName(), pokemon.getAbility().getName());
            }
        }
        if (heldItem != null) {
            String id = heldItem.trim().toLowerCase();
            ResourceLocation itemId = id.contains(":") ? ResourceLocation.tryParse(id) : ResourceLocation.tryBuild("minecraft", id);
            Item item = itemId == null ? null : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
            if (item != null) {
                pokemon.setHeldItem$common(new ItemStack(item));
            } else {
                Cobblemon.LOGGER.warn("Unknown held item '{}' for {}", heldItem, resolved.getName());
            }
        }
        if (nature != null) {
            Nature resolvedNature = Natures.getNature(nature);
            if (resolvedNature != null) {
                pokemon.setNature(resolvedNature);
            } else {
                Cobblemon.LOGGER.warn("Unknown nature '{}' for {}", nature, resolved.getName());
            }
        }
        if (teraType != null) {
            TeraType resolvedTera = TeraTypes.get(teraType);
            if (resolvedTera != null) {
                pokemon.setTeraType(resolvedTera);
            } else {
                Cobblemon.LOGGER.warn("Unknown tera type '{}' for {}", teraType, resolved.getName());
            }
        }
        if (ivs != null) {
            pokemon.setIvs(ivs.copy());
        }
        if (evs != null) {
            pokemon.setEvs(evs.copy());
        }
        pokemon.heal();
        return pokemon;
    }

    // The given moves replace the defaults, in order, up to four
    private void applyMoves(Pokemon pokemon) {
        MoveSet moveSet = pokemon.getMoveSet();
        moveSet.clear();
        int slot = 0;
        for (String name : moves) {
            MoveTemplate template = Moves.getByName(name);
            if (template == null) {
                Cobblemon.LOGGER.warn("Unknown move '{}' for {}", name, pokemon.getSpecies().getName());
                continue;
            }
            if (slot < MoveSet.MOVE_COUNT) {
                moveSet.setMove(slot++, template.create());
            }
        }
    }
}
