// Stand-in for Cobblemon (party sync packets), not its API: only what the mod calls.
package com.cobblemon.mod.common.net.messages.client.storage.party;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Puts one Pokemon into a slot of a party store on the client; the Pokemon is written out when sent. */
public class SetPartyPokemonPacket extends NetworkPacket {
    private final UUID storeId;
    private final PartyPosition storePosition;
    private final Function<RegistryAccess, Pokemon> pokemon;
    private CompoundTag pokemonData;

    public SetPartyPokemonPacket(UUID storeId, PartyPosition storePosition, Function<RegistryAccess, Pokemon> pokemon) {
        this.storeId = storeId;
        this.storePosition = storePosition;
        this.pokemon = pokemon;
    }

    @Override
    protected void encode(ServerPlayer player) {
        RegistryAccess registryAccess = player.registryAccess();
        pokemonData = pokemon.apply(registryAccess).saveToNBT(registryAccess, new CompoundTag());
    }

    @Override
    public String toString() {
        return "SetPartyPokemonPacket[" + storeId + ", slot=" + storePosition.getSlot() + ", " + pokemonData + "]";
    }
}
