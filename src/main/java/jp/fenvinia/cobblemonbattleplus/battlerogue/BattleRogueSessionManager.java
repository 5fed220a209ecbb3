/*
 * Runs each player's Battle Rogue run, keyed by player UUID. startSession saves the player's real
 * party to NBT and replaces it with one normalized level-5 starter. After each battle,
 * handleBattleFinished either ends the run or marks a reward as pending and opens the reward menu.
 * Each reward choice changes the live party and then calls finishReward to clear the pending flag,
 * and continueAfterReward refuses to start the next battle until that has happened. endSession
 * restores the saved party when a rogue party was applied, releases the arena reservation and
 * drops the session, so every exit path goes through it.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.client.storage.party.InitializePartyPacket;
import com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.FacilitySessionGuard;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlerogue.gui.BattleRogueRewardMenu;
import jp.fenvinia.cobblemonbattleplus.battlerogue.npc.BattleRogueNpcController;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.pokemon.PlayerPartyCapture;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;

public final class BattleRogueSessionManager {
    /**
     * IV and EV maps keyed by stat name, given to the normalized starter so every starter has the
     * same stats whichever Pokemon it came from.
     */
    private static final Map<String, Integer> PERFECT_IVS = Map.of(
            "hp", 31,
            "attack", 31,
            "defence", 31,
            "special_attack", 31,
            "special_defence", 31,
            "speed", 31
    );
    private static final Map<String, Integer> ZERO_EVS = Map.of(
            "hp", 0,
            "attack", 0,
            "defence", 0,
            "special_attack", 0,
            "special_defence", 0,
            "speed", 0
    );

    /**
     * Concurrent map, so lookups and the scan in isBattleRoguePokemon can run while sessions are
     * added or removed.
     */
    private final Map<UUID, BattleRogueSession> sessions = new ConcurrentHashMap<>();

    public BattleRogueSession getSession(ServerPlayer player) {
        return this.sessions.get(player.getUUID());
    }

    public Collection<BattleRogueSession> activeSessions() {
        // Returns a copy, so callers can iterate while sessions are being started or ended.
        return List.copyOf(this.sessions.values());
    }

    public void startSession(ServerPlayer player, BattleRogueMode mode, int slot) {
        FacilitySessionGuard.ensureNoOtherFacilitySession(player, "battle_rogue");
        // Ends any earlier run first, which restores the real party, so the snapshot taken below
        // never captures a rogue party.
        endSession(player);

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        // The slot argument is 1-based: slot 1 maps to index 0.
        int slotIndex = slot - 1;
        if (slotIndex < 0 || slotIndex >= party.size() || party.get(slotIndex) == null) {
            throw new IllegalArgumentException("Battle Rogue starter slot must contain a Pokemon");
        }

        CompoundTag originalSnapshot = new CompoundTag();
        // The snapshot is taken before anything in the party changes; it is the only way the real
        // party comes back.
        party.saveToNBT(originalSnapshot, player.registryAccess());

        BattleRogueSession session = new BattleRogueSession(player.getUUID(), mode);
        // The snapshot must be stored before applyEntries, because that method's failure path
        // restores from it.
        session.setOriginalPartySnapshot(originalSnapshot);
        // The session is registered before the party swap and removed again below if the swap
        // throws.
        this.sessions.put(player.getUUID(), session);

        List<BattleFactoryRentalEntry> starterTeam = PlayerPartyCapture.capture(player);
        // The captured team is indexed by the starter's position among occupied slots only, which
        // nonEmptyIndex computes from the party slot.
        BattleFactoryRentalEntry starter = normalizeStarter(starterTeam.get(nonEmptyIndex(party, slotIndex)));
        try {
            // The starter becomes the only member of the rogue party.
            applyEntries(player, session, List.of(starter));
        } catch (RuntimeException exception) {
            this.sessions.remove(player.getUUID());
            throw exception;
        }
    }

    public boolean hasActiveBattle(ServerPlayer player) {
        BattleRogueSession session = getSession(player);
        if (session == null || !session.hasActiveBattle()) {
            return false;
        }
        // A stored battle ID that the registry no longer knows is stale, so it is cleared and the
        // check reports no battle.
        if (BattleRegistry.getBattle(session.activeBattleId()) == null) {
            session.clearActiveBattleId();
            return false;
        }
        return true;
    }

    public void handleBattleFinished(ServerPlayer player, boolean playerWon) {
        BattleRogueSession session = getSession(player);
        if (session == null) {
            return;
        }

        // The battle and opponent are cleared before branching, so neither a loss nor a win leaves
        // a stale battle ID behind.
        session.clearActiveBattleId();
        session.setOpponentNpcId(null);
        // A forfeit recorded by forfeitActiveBattle overrides the reported result.
        if (session.isForcedLossPending()) {
            session.clearForcedLossPending();
            playerWon = false;
        }

        if (!playerWon) {
            endSession(player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.lost"));
            return;
        }

        session.incrementFloor();
        // The floor is counted before the check, so with a maxFloor of 10, winning floor 10 takes
        // clearedFloors from 9 to 10 and ends the run as cleared.
        if (session.clearedFloors() >= session.mode().maxFloor()) {
            endSession(player);
            // The local session reference stays readable after endSession has removed it from the
            // map.
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.cleared", session.mode().maxFloor()));
            return;
        }

        // Sets the reward gate that the choose methods require and that continueAfterReward waits
        // on.
        session.markRewardPending();
        teleportToCounterNpc(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.floor_won", session.clearedFloors()));
        openRewardMenu(player);
    }

    public void openRewardMenu(ServerPlayer player) {
        // Throws when the player has no run, so the menu only opens during a session.
        requireSession(player);
        MenuProvider provider = new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleRogueRewardMenu(syncId, inventory, this),
                DisplayTextConfig.text("battle_rogue.title.reward")
        );
        player.openMenu(provider);
    }

    public void choosePartyLevelUp(ServerPlayer player) {
        BattleRogueSession session = requireRewardSession(player);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon != null) {
                // Capped at 100: a level-100 Pokemon stays at 100.
                pokemon.setLevel(Math.min(100, pokemon.getLevel() + 1));
            }
        }
        // Healing happens before the sync, so the client receives the healed state.
        party.heal();
        syncPlayerParty(player, party);
        finishReward(player, session, "battle_rogue.message.reward_party_level");
    }

    public void chooseSingleLevelUp(ServerPlayer player) {
        BattleRogueSession session = requireRewardSession(player);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Pokemon target = null;
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            // The strict comparison keeps the earliest slot on a tie, so of two level-20 Pokemon
            // the first slot gets the boost.
            if (pokemon != null && (target == null || pokemon.getLevel() > target.getLevel())) {
                target = pokemon;
            }
        }
        if (target == null) {
            // Throwing here leaves the reward pending, so the player can choose again.
            throw new IllegalStateException("Battle Rogue active party is empty");
        }
        // A +3 boost still caps at 100, so level 99 becomes 100.
        target.setLevel(Math.min(100, target.getLevel() + 3));
        target.heal();
        syncPlayerParty(player, party);
        finishReward(player, session, "battle_rogue.message.reward_single_level");
    }

    public void chooseFullHeal(ServerPlayer player) {
        BattleRogueSession session = requireRewardSession(player);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        party.heal();
        syncPlayerParty(player, party);
        finishReward(player, session, "battle_rogue.message.reward_full_heal");
    }

    public void chooseRecruit(ServerPlayer player, int opponentIndex) {
        BattleRogueSession session = requireRewardSession(player);
        if (opponentIndex < 0 || opponentIndex >= session.currentOpponentParty().size()) {
            throw new IllegalArgumentException("Invalid Battle Rogue recruit target");
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        // A full party returns without clearing the pending reward, so the player can still pick
        // another reward.
        if (filledPartyCount(party) >= 6) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.party_full"));
            return;
        }

        BattleFactoryRentalEntry target = session.currentOpponentParty().get(opponentIndex);
        // Base chance by tier plus the failure bonus: a tier_3 target (0.40) with 0.2 of bonus
        // gives 0.60. A plain target at 0.80 with the full 0.3 bonus reaches 1.1, which nextDouble
        // in [0, 1) always meets.
        double chance = recruitChance(target) + session.recruitFailureBonus();
        if (ThreadLocalRandom.current().nextDouble() <= chance) {
            Pokemon pokemon = ConfiguredPokemonFactory.createPokemon(target, player);
            // The party-size check above ensures there is at least one empty slot here.
            int slot = firstEmptySlot(party);
            party.set(new PartyPosition(slot), pokemon);
            party.heal();
            session.resetRecruitFailureBonus();
            syncPlayerParty(player, party);
            finishReward(player, session, "battle_rogue.message.reward_recruit_success");
        } else {
            // A failed attempt still uses up the reward, but it raises the chance for the next
            // recruit.
            session.addRecruitFailureBonus();
            finishReward(player, session, "battle_rogue.message.reward_recruit_failed");
        }
    }

    public void continueAfterReward(ServerPlayer player) {
        BattleRogueSession session = requireSession(player);
        if (session.isRewardPending()) {
            player.sendSystemMessage(DisplayTextConfig.text("battle_rogue.message.reward_required"));
            return;
        }
        // Reached only after a reward was chosen or none was pending.
        BattleRogueBattleService.startNextBattle(player, this);
    }

    public void markBattleStarted(ServerPlayer player, UUID battleId, UUID opponentNpcId, List<BattleFactoryRentalEntry> opponents) {
        BattleRogueSession session = requireSession(player);
        session.setActiveBattleId(battleId);
        session.setOpponentNpcId(opponentNpcId);
        // The opponent team is kept so chooseRecruit can offer its members once the battle is won.
        session.setCurrentOpponentParty(opponents);
    }

    public void rollbackAfterFailedBattleStart(ServerPlayer player) {
        BattleRogueSession session = getSession(player);
        if (session == null) {
            return;
        }
        session.clearActiveBattleId();
        session.setOpponentNpcId(null);
        session.clearCurrentOpponentParty();
        // The arena reservation is released along with the run, because a failed start leaves
        // nothing to fight in.
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation("battle_rogue", player.getUUID());
        endSession(player);
    }

    public void forfeitActiveBattle(ServerPlayer player, Component reason) {
        BattleRogueSession session = getSession(player);
        // Does nothing without a live battle, or when a forfeit is already underway, so repeated
        // calls send the message only once.
        if (session == null || !session.hasActiveBattle() || session.isForcedLossPending()) {
            return;
        }
        session.markForcedLossPending();
        player.sendSystemMessage(reason);
        PokemonBattle battle = BattleRegistry.getBattle(session.activeBattleId());
        if (battle != null) {
            // Stopping the battle ends it while the forced-loss flag is set, so a finish reported
            // afterwards counts as a loss.
            battle.stop();
            return;
        }
        // With no registered battle left, the loss is applied directly.
        handleBattleFinished(player, false);
    }

    public void endSession(ServerPlayer player) {
        BattleRogueSession session = getSession(player);
        if (session == null) {
            return;
        }
        // The party is restored only when a rogue party was actually swapped in and a snapshot
        // exists; otherwise the live party is left as it is.
        if (session.isRoguePartyApplied() && session.hasOriginalPartySnapshot()) {
            restoreOriginalParty(player, session);
        }
        session.clearActiveBattleId();
        session.clearActivePokemonIds();
        session.clearCurrentOpponentParty();
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation("battle_rogue", player.getUUID());
        // Removing the session last keeps it available to restoreOriginalParty above.
        this.sessions.remove(player.getUUID());
    }

    public boolean isBattleRoguePokemon(Pokemon pokemon) {
        UUID pokemonId = pokemon.getUuid();
        // Checks every session's active IDs, so this works without knowing which player owns the
        // Pokemon.
        for (BattleRogueSession session : this.sessions.values()) {
            if (session.activePokemonIds().contains(pokemonId)) {
                return true;
            }
        }
        return false;
    }

    private void finishReward(ServerPlayer player, BattleRogueSession session, String messageKey) {
        // The IDs are rebuilt from the live party so that a newly recruited Pokemon is counted as
        // a rogue Pokemon.
        refreshActivePokemonIds(player, session);
        session.clearRewardPending();
        session.clearCurrentOpponentParty();
        player.sendSystemMessage(DisplayTextConfig.text(messageKey));
    }

    private BattleFactoryRentalEntry normalizeStarter(BattleFactoryRentalEntry captured) {
        // Keeps the captured species, form, aspects, ability, nature and tera type, but fixes
        // level 5, the role "rogue_starter", an empty move list, a null in the following field,
        // and the shared IV and EV maps.
        return new BattleFactoryRentalEntry(
                captured.species(),
                5,
                "rogue_starter",
                captured.form(),
                captured.aspects(),
                List.of(),
                captured.ability(),
                null,
                captured.nature(),
                PERFECT_IVS,
                ZERO_EVS,
                captured.teraType()
        );
    }

    private void applyEntries(ServerPlayer player, BattleRogueSession session, List<BattleFactoryRentalEntry> entries) {
        PlayerPartyStore liveParty = Cobblemon.INSTANCE.getStorage().getParty(player);
        try {
            // Every Pokemon is created before the live party is touched, so a factory error
            // happens while the real party is still in place.
            List<Pokemon> generatedPokemon = new ArrayList<>();
            List<UUID> activeIds = new ArrayList<>();
            for (BattleFactoryRentalEntry entry : entries) {
                Pokemon pokemon = ConfiguredPokemonFactory.createPokemon(entry, player);
                generatedPokemon.add(pokemon);
                activeIds.add(pokemon.getUuid());
            }
            // Deployed Pokemon are recalled before the party is cleared, so no entity stays in the
            // world for a Pokemon that is no longer in the party.
            recallDeployedPartyPokemon(liveParty);
            liveParty.clearParty();
            for (int index = 0; index < generatedPokemon.size(); index++) {
                liveParty.set(new PartyPosition(index), generatedPokemon.get(index));
            }
            liveParty.heal();
            syncPlayerParty(player, liveParty);
            session.setActivePokemonIds(activeIds);
            session.markRoguePartyApplied();
        } catch (RuntimeException exception) {
            // On any failure the saved party is put back, and the exception is rethrown so
            // startSession can drop the session.
            restoreOriginalParty(player, session);
            throw exception;
        }
    }

    private void restoreOriginalParty(ServerPlayer player, BattleRogueSession session) {
        PlayerPartyStore liveParty = Cobblemon.INSTANCE.getStorage().getParty(player);
        recallDeployedPartyPokemon(liveParty);
        liveParty.clearParty();

        // The snapshot is loaded into a separate store, and clones are moved into the live party
        // at their original slot indices, so empty slots stay empty.
        PlayerPartyStore restored = new PlayerPartyStore(player.getUUID());
        restored.loadFromNBT(session.originalPartySnapshot(), player.registryAccess());
        restored.initialize();
        for (int index = 0; index < restored.size(); index++) {
            Pokemon pokemon = restored.get(index);
            if (pokemon != null) {
                liveParty.set(new PartyPosition(index), pokemon.clone(false, player.registryAccess()));
            }
        }
        // Marking the rogue party as removed and clearing the IDs means a later endSession will
        // not restore a second time.
        syncPlayerParty(player, liveParty);
        session.clearRoguePartyApplied();
        session.clearActivePokemonIds();
    }

    private void refreshActivePokemonIds(ServerPlayer player, BattleRogueSession session) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<UUID> activeIds = new ArrayList<>();
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon != null) {
                activeIds.add(pokemon.getUuid());
            }
        }
        session.setActivePokemonIds(activeIds);
    }

    private double recruitChance(BattleFactoryRentalEntry entry) {
        // A null role becomes the empty string, so it falls through to the default 0.80.
        String role = entry.role() == null ? "" : entry.role();
        // Checked from the highest tier down, so a role containing "tier_4" gets 0.20 even if it
        // also contains a lower tier name.
        if (role.contains("tier_4")) {
            return 0.20;
        }
        if (role.contains("tier_3")) {
            return 0.40;
        }
        if (role.contains("tier_2")) {
            return 0.60;
        }
        return 0.80;
    }

    // Maps a party slot to its index among the occupied slots only.
    private int nonEmptyIndex(PlayerPartyStore party, int targetSlot) {
        // Example: with slot 0 empty and slots 1 and 3 filled, target slot 3 gives 1. An empty or
        // out-of-range target falls back to 0.
        int compactIndex = 0;
        for (int slot = 0; slot < party.size(); slot++) {
            if (party.get(slot) == null) {
                continue;
            }
            if (slot == targetSlot) {
                return compactIndex;
            }
            compactIndex++;
        }
        return 0;
    }

    private int filledPartyCount(PlayerPartyStore party) {
        int count = 0;
        for (int index = 0; index < party.size(); index++) {
            if (party.get(index) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 5 when every slot is occupied.
     */
    private int firstEmptySlot(PlayerPartyStore party) {
        for (int index = 0; index < party.size(); index++) {
            if (party.get(index) == null) {
                return index;
            }
        }
        return 5;
    }

    private void teleportToCounterNpc(ServerPlayer player) {
        // Searches within 64 blocks of the player; if no options NPC is found, the player stays
        // where they are.
        BattleRogueNpcController.findNearestOptionsNpc(player, 64.0).ifPresent(npc -> teleportInFrontOfNpc(player, npc));
    }

    private void teleportInFrontOfNpc(ServerPlayer player, Entity npc) {
        // Places the player 1.5 blocks along X and 0.5 along Z from the NPC, on the same level,
        // keeping the player's facing.
        player.teleportTo(
                player.serverLevel(),
                npc.getX() + 1.5,
                npc.getY(),
                npc.getZ() + 0.5,
                player.getYRot(),
                player.getXRot()
        );
    }

    private void recallDeployedPartyPokemon(PlayerPartyStore party) {
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            // Only Pokemon that currently have an entity out in the world are recalled.
            if (pokemon != null && pokemon.getEntity() != null) {
                pokemon.recall();
            }
        }
    }

    private void syncPlayerParty(ServerPlayer player, PlayerPartyStore party) {
        // Resets the client's copy of the party to its current size, then sends one packet per
        // occupied slot, so empty slots stay blank on the client.
        new InitializePartyPacket(true, player.getUUID(), party.size()).sendToPlayer(player);
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon != null) {
                new SetPartyPokemonPacket(player.getUUID(), new PartyPosition(index), registryAccess -> pokemon).sendToPlayer(player);
            }
        }
    }

    private BattleRogueSession requireRewardSession(ServerPlayer player) {
        BattleRogueSession session = requireSession(player);
        // The reward methods call this, so a reward can be claimed only once per won floor.
        if (!session.isRewardPending()) {
            throw new IllegalStateException("No Battle Rogue reward is pending");
        }
        return session;
    }

    private BattleRogueSession requireSession(ServerPlayer player) {
        BattleRogueSession session = getSession(player);
        if (session == null) {
            throw new IllegalStateException("No Battle Rogue session is active");
        }
        return session;
    }
}
