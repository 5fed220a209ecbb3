/*
 * Keeps at most one Battle Tower run per player, keyed by player UUID, and swaps the player's live
 * Cobblemon party between their own team and a three-member tower team. Starting or resuming saves
 * the live party to an NBT snapshot. applySelectedParty replaces the live party with clones from
 * the selected snapshot, and endSession or a rollback puts clones from the original snapshot back.
 * Battle results go through handleBattleFinished, which updates the streak, battle points and
 * records, then ends the run, pauses after a boss win so the run can be suspended, or starts the
 * next fight. Suspending writes a checkpoint that resumeSession later reads and deletes.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.client.storage.party.InitializePartyPacket;
import com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.FacilitySessionGuard;
import jp.fenvinia.cobblemonbattleplus.battlefactory.reward.BattlePointStore;
import jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController;
import jp.fenvinia.cobblemonbattleplus.quickstartup.QuickStartupBinding;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleTowerSessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleTowerSessionManager.class);

    /**
     * Holds one session per player UUID. ConcurrentHashMap iteration never throws
     * ConcurrentModificationException, so the scan in isBattleTowerPokemon can run while sessions
     * are added or removed.
     */
    private final Map<UUID, BattleTowerSession> sessions = new ConcurrentHashMap<>();
    private final BattleTowerCheckpointStore checkpointStore = new BattleTowerCheckpointStore();
    private final BattleTowerRecordStore recordStore = new BattleTowerRecordStore();
    private final BattlePointStore battlePointStore = new BattlePointStore();

    public BattleTowerSession getSession(ServerPlayer player) {
        return sessions.get(player.getUUID());
    }

    public Collection<BattleTowerSession> activeSessions() {
        // Returns an immutable copy, so callers may end sessions while they loop over the result.
        return List.copyOf(sessions.values());
    }

    public boolean hasCheckpoint(ServerPlayer player) {
        return checkpointStore.hasCheckpoint(player);
    }

    public BattleTowerRecordStore.PlayerTowerRecord getRecord(ServerPlayer player) {
        return recordStore.load(player);
    }

    public List<BattleTowerRecordStore.LeaderboardEntry> leaderboard(ServerPlayer player, int battleLevel, int limit) {
        return recordStore.leaderboard(player.getServer().getWorldPath(LevelResource.ROOT), battleLevel, limit);
    }

    public void reloadConfig() {
        BattleTowerConfig.reload();
    }

    /**
     * Every check that can reject the start runs before any state changes: level, unlimited lock,
     * other facility sessions. Quick-startup runs skip the unlimited lock and keep any suspended
     * checkpoint. After endSession runs, a later validation failure (slots, bans) leaves the
     * player with no session at all.
     */
    public void startSession(ServerPlayer player, BattleTowerMode mode, int battleLevel, List<Integer> selectedSlots) {
        validateLevel(battleLevel);
        // peekBinding reads without consuming. The binding is consumed only at clearBinding below,
        // after the lock and facility checks pass, so a rejected start leaves it in place.
        QuickStartupBinding quickStartupBinding = CobblemonBattlePlus.QUICK_STARTUPS.peekBinding(player, "battle_tower");
        if (!quickStartupBinding.isQuickStartup() && mode == BattleTowerMode.UNLIMITED
            && !recordStore.isUnlimitedUnlocked(player, battleLevel)) {
            throw new IllegalStateException("Unlimited mode is locked");
        }
        FacilitySessionGuard.ensureNoOtherFacilitySession(player, "battle_tower");
        // Ending the current run first restores the player's own party if the tower team was
        // applied. The snapshot taken below therefore records the real party, not tower clones.
        endSession(player);
        if (!quickStartupBinding.isQuickStartup()) {
            // A fresh normal start discards any suspended run, so only one checkpoint can exist
            // per player.
            checkpointStore.clear(player);
        }
        CobblemonBattlePlus.QUICK_STARTUPS.clearBinding(player, "battle_tower");

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        // Turns one-based slot numbers into zero-based party indices, for example [1, 3, 5]
        // becomes [0, 2, 4].
        List<Integer> normalizedSlots = normalizeSlots(selectedSlots, party);
        validateBannedPokemon(party, normalizedSlots);

        // The full live party, later used by restoreOriginalParty to give the player their team
        // back.
        CompoundTag originalSnapshot = new CompoundTag();
        party.saveToNBT(originalSnapshot, player.registryAccess());

        // Holds clones of the three chosen members at positions 0 to 2, in the order they were
        // selected.
        CompoundTag selectedSnapshot = createSelectedPartySnapshot(player, party, normalizedSlots);
        BattleTowerSession session = new BattleTowerSession(
            player.getUUID(),
            mode,
            battleLevel,
            quickStartupBinding.slotId(),
            quickStartupBinding.isQuickStartup()
        );
        session.setOriginalPartySnapshot(originalSnapshot);
        session.setSelectedPartySnapshot(selectedSnapshot);
        // The session is registered only here, after all validation has passed.
        sessions.put(player.getUUID(), session);
    }

    /**
     * The checkpoint is used up: it is cleared once the new session is registered. The party is
     * not swapped here; the new session starts without the applied flag, as in startSession.
     */
    public BattleTowerSession resumeSession(ServerPlayer player) {
        FacilitySessionGuard.ensureNoOtherFacilitySession(player, "battle_tower");
        endSession(player);
        BattleTowerCheckpointStore.StoredCheckpoint checkpoint = checkpointStore.load(player)
            .orElseThrow(() -> new IllegalStateException("No Battle Tower checkpoint is available"));
        // The unlock is checked again on resume. A locked unlimited checkpoint is deleted rather
        // than kept for a later try.
        if (checkpoint.mode() == BattleTowerMode.UNLIMITED
            && !recordStore.isUnlimitedUnlocked(player, checkpoint.battleLevel())) {
            checkpointStore.clear(player);
            throw new IllegalStateException("Unlimited mode is locked");
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        CompoundTag originalSnapshot = new CompoundTag();
        party.saveToNBT(originalSnapshot, player.registryAccess());

        BattleTowerSession session = new BattleTowerSession(player.getUUID(), checkpoint.mode(), checkpoint.battleLevel());
        session.setOriginalPartySnapshot(originalSnapshot);
        session.setSelectedPartySnapshot(checkpoint.selectedPartySnapshot());
        session.setStreak(checkpoint.streak());
        sessions.put(player.getUUID(), session);
        checkpointStore.clear(player);
        return session;
    }

    /**
     * Suspension needs a non-quick run with no battle in progress and canSuspend set. In this
     * class only a boss win in handleBattleFinished sets canSuspend. The checkpoint is saved
     * before endSession restores the original party.
     */
    public void suspendSession(ServerPlayer player) {
        BattleTowerSession session = requireSession(player);
        if (session.isQuickStartup()) {
            throw new IllegalStateException("Quick Startup sessions cannot be suspended");
        }
        if (session.hasActiveBattle()) {
            throw new IllegalStateException("Battle is still in progress");
        }
        if (!session.canSuspend()) {
            throw new IllegalStateException("Suspend is not available");
        }
        checkpointStore.save(player, session);
        endSession(player);
    }

    /**
     * Repairs a stale battle id. If the session still names a battle that BattleRegistry no longer
     * knows, the id is cleared and false is returned.
     */
    public boolean hasActiveBattle(ServerPlayer player) {
        BattleTowerSession session = getSession(player);
        if (session != null && session.hasActiveBattle()) {
            if (BattleRegistry.getBattle(session.activeBattleId()) == null) {
                session.clearActiveBattleId();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds every clone from the selected snapshot before touching the live party. Deployed
     * Pokémon are then recalled, the party is cleared, refilled at the same positions and healed.
     * Any RuntimeException restores the original party and is rethrown. The private restore does
     * not check the applied flag, so it runs even when the failure happened before any swap.
     */
    public void applySelectedParty(ServerPlayer player) {
        BattleTowerSession session = requireSession(player);
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        try {
            PlayerPartyStore selectedParty = loadPartyFromSnapshot(player, session.selectedPartySnapshot());

            List<Pokemon> generatedPokemon = new ArrayList<>();
            List<UUID> activeIds = new ArrayList<>();
            // Empty snapshot slots stay null in generatedPokemon, so each clone keeps its snapshot
            // position. Cloning again from the stored snapshot on every call means changes made in
            // earlier battles never reach the stored team.
            for (int index = 0; index < selectedParty.size(); index++) {
                Pokemon pokemon = selectedParty.get(index);
                if (pokemon == null) {
                    generatedPokemon.add(null);
                    continue;
                }
                Pokemon clone = pokemon.clone(false, player.registryAccess());
                generatedPokemon.add(clone);
                // These clone UUIDs are what isBattleTowerPokemon matches against.
                activeIds.add(clone.getUuid());
            }

            // Recalling before clearParty means no sent-out entity is left for a Pokémon that is
            // about to leave the party.
            recallDeployedPartyPokemon(party);
            party.clearParty();
            for (int index = 0; index < generatedPokemon.size(); index++) {
                Pokemon pokemon = generatedPokemon.get(index);
                if (pokemon != null) {
                    party.set(new PartyPosition(index), pokemon);
                }
            }
            party.heal();
            syncPlayerParty(player, party);
            session.setActivePokemonIds(activeIds);
            session.markSelectedPartyApplied();
        } catch (RuntimeException exception) {
            restoreOriginalParty(player, session);
            throw exception;
        }
    }

    /**
     * Does nothing unless the tower team is in the live party, so the player's own Pokémon are
     * never healed by this.
     */
    public void healSelectedParty(ServerPlayer player) {
        BattleTowerSession session = requireSession(player);
        if (!session.isSelectedPartyApplied()) {
            return;
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        party.heal();
        syncPlayerParty(player, party);
    }

    /**
     * A loss records progress (best streak for unlimited, incomplete progress for normal), ends
     * the run and returns. A win increments the streak, awards points and records progress. It
     * then ends the run on a normal clear, pauses after a boss, or starts the next battle.
     * Quick-startup runs skip all record and point updates.
     */
    public void handleBattleFinished(ServerPlayer player, boolean playerWon) {
        BattleTowerSession session = getSession(player);
        if (session == null) {
            return;
        }
        session.clearActiveBattleId();
        session.setOpponentNpcId(null);
        session.clearCurrentOpponent();
        if (!playerWon) {
            if (!session.isQuickStartup() && session.mode() == BattleTowerMode.UNLIMITED) {
                recordStore.updateUnlimitedBest(player, session.battleLevel(), session.streak());
            } else if (!session.isQuickStartup()) {
                recordStore.updateNormalProgress(player, session.battleLevel(), session.streak(), false);
            }
            endSession(player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.lost"));
            return;
        }

        // Read before incrementStreak, so it belongs to the battle that just finished, not the one
        // after it.
        int completedBattleNumber = BattleTowerBattleService.nextBattleNumber(session);
        session.incrementStreak();
        if (!session.isQuickStartup()) {
            awardBattlePoints(player, completedBattleNumber, session.mode());
        }
        // A normal run clears when the streak reaches normalMaxBattles. For example, with a
        // maximum of 7, the seventh win ends the run with the clear flag set and runs the clear
        // reward commands.
        if (session.mode() == BattleTowerMode.NORMAL && session.streak() >= BattleTowerConfig.load().normalMaxBattles()) {
            if (!session.isQuickStartup()) {
                recordStore.updateNormalProgress(player, session.battleLevel(), session.streak(), true);
                BattleTowerRewardCommands.executeNormalClear(player, session);
            }
            endSession(player);
            // The session is no longer in the map, but the local reference still supplies the
            // battle level for the message.
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.normal_cleared", session.battleLevel()));
            return;
        }
        // Records are written after every win, not only when the run ends.
        if (!session.isQuickStartup() && session.mode() == BattleTowerMode.UNLIMITED) {
            recordStore.updateUnlimitedBest(player, session.battleLevel(), session.streak());
        } else if (!session.isQuickStartup()) {
            recordStore.updateNormalProgress(player, session.battleLevel(), session.streak(), false);
        }
        // After a boss win no next battle is started. The run waits near the counter NPC with
        // suspension allowed.
        if (BattleTowerBattleService.isBossBattle(completedBattleNumber)) {
            session.setCanSuspend(true);
            teleportToCounterNpc(player);
            player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.boss_won_suspend_available", session.streak()));
            return;
        }
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.battle_won", session.streak()));
        BattleTowerBattleService.startNextBattle(player, this);
    }

    /**
     * Can be called more than once: with no session it does nothing. The party is restored only if
     * the tower team was applied and an original snapshot exists. The arena reservation is always
     * released.
     */
    public void endSession(ServerPlayer player) {
        BattleTowerSession session = getSession(player);
        if (session == null) {
            return;
        }
        if (session.isSelectedPartyApplied() && session.hasOriginalPartySnapshot()) {
            restoreOriginalParty(player, session);
        }
        session.clearActiveBattleId();
        session.clearCurrentOpponent();
        session.clearActivePokemonIds();
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation("battle_tower", player.getUUID());
        sessions.remove(player.getUUID());
    }

    /**
     * A guarded public entry point; the private overload below restores without checking any
     * flags.
     */
    public void restoreOriginalParty(ServerPlayer player) {
        BattleTowerSession session = getSession(player);
        if (session == null || !session.isSelectedPartyApplied() || !session.hasOriginalPartySnapshot()) {
            return;
        }
        restoreOriginalParty(player, session);
    }

    /**
     * Unlike endSession, this keeps the session registered. A restore failure is logged rather
     * than thrown, so the battle id, opponent, suspension flag and arena reservation are still
     * reset.
     */
    public void rollbackAfterFailedBattleStart(ServerPlayer player) {
        BattleTowerSession session = getSession(player);
        if (session == null) {
            return;
        }
        try {
            restoreOriginalParty(player);
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to restore Battle Tower party after start failure for {}", player.getUUID(), exception);
        }
        session.clearActiveBattleId();
        session.clearCurrentOpponent();
        session.setCanSuspend(false);
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation("battle_tower", player.getUUID());
    }

    /**
     * A linear scan over every active session's UUID list.
     */
    public boolean isBattleTowerPokemon(Pokemon pokemon) {
        UUID pokemonId = pokemon.getUuid();
        for (BattleTowerSession session : sessions.values()) {
            if (session.activePokemonIds().contains(pokemonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the two fixed levels are accepted.
     */
    private void validateLevel(int battleLevel) {
        if (battleLevel != 50 && battleLevel != 100) {
            throw new IllegalArgumentException("Battle Tower level must be 50 or 100");
        }
    }

    /**
     * Checks run per entry in this order: range, empty slot, duplicate. With a six-slot party, [2,
     * 2, 1] fails on the second 2 as a duplicate, and [0, 1, 2] fails at once because 0 becomes
     * -1.
     */
    private List<Integer> normalizeSlots(List<Integer> selectedSlots, PlayerPartyStore party) {
        if (selectedSlots.size() != 3) {
            throw new IllegalArgumentException("Exactly 3 Pokemon must be selected");
        }
        List<Integer> normalized = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (int oneBasedSlot : selectedSlots) {
            int zeroBased = oneBasedSlot - 1;
            if (zeroBased < 0 || zeroBased >= party.size()) {
                throw new IllegalArgumentException("Party slot must be between 1 and " + party.size());
            }
            Pokemon pokemon = party.get(zeroBased);
            if (pokemon == null) {
                throw new IllegalArgumentException("Selected party slot is empty");
            }
            if (!seen.add(zeroBased)) {
                throw new IllegalArgumentException("Duplicate party slot is not allowed");
            }
            normalized.add(zeroBased);
        }
        return normalized;
    }

    /**
     * Compares each chosen member's species identifier against the configured ban set; unselected
     * members are not checked.
     */
    private void validateBannedPokemon(PlayerPartyStore party, List<Integer> normalizedSlots) {
        Set<ResourceLocation> banned = BattleTowerConfig.load().bannedSpecies();
        for (int slot : normalizedSlots) {
            Pokemon pokemon = party.get(slot);
            if (pokemon != null && banned.contains(pokemon.getSpecies().getResourceIdentifier())) {
                throw new IllegalArgumentException("Selected Pokemon is banned");
            }
        }
    }

    /**
     * Packs the chosen members into a fresh store at positions 0 to 2, whatever their original
     * slots were. The store is initialized before saving.
     */
    private CompoundTag createSelectedPartySnapshot(ServerPlayer player, PlayerPartyStore party, List<Integer> normalizedSlots) {
        PlayerPartyStore selectedParty = new PlayerPartyStore(player.getUUID());
        for (int index = 0; index < normalizedSlots.size(); index++) {
            Pokemon pokemon = party.get(normalizedSlots.get(index));
            if (pokemon != null) {
                selectedParty.set(new PartyPosition(index), pokemon.clone(false, player.registryAccess()));
            }
        }
        selectedParty.initialize();
        CompoundTag snapshot = new CompoundTag();
        selectedParty.saveToNBT(snapshot, player.registryAccess());
        return snapshot;
    }

    private PlayerPartyStore loadPartyFromSnapshot(ServerPlayer player, CompoundTag snapshot) {
        PlayerPartyStore party = new PlayerPartyStore(player.getUUID());
        party.loadFromNBT(snapshot, player.registryAccess());
        party.initialize();
        return party;
    }

    /**
     * Clones each restored member rather than moving it, so the snapshot stays reusable. Clearing
     * the applied flag and active ids stops later endSession calls and isBattleTowerPokemon from
     * treating the party as tower Pokémon.
     */
    private void restoreOriginalParty(ServerPlayer player, BattleTowerSession session) {
        PlayerPartyStore liveParty = Cobblemon.INSTANCE.getStorage().getParty(player);
        recallDeployedPartyPokemon(liveParty);
        liveParty.clearParty();
        PlayerPartyStore restored = loadPartyFromSnapshot(player, session.originalPartySnapshot());
        for (int index = 0; index < restored.size(); index++) {
            Pokemon pokemon = restored.get(index);
            if (pokemon != null) {
                liveParty.set(new PartyPosition(index), pokemon.clone(false, player.registryAccess()));
            }
        }
        syncPlayerParty(player, liveParty);
        session.clearSelectedPartyApplied();
        session.clearActivePokemonIds();
    }


    /**
     * Only members whose entity is present in the world are recalled.
     */
    private void recallDeployedPartyPokemon(PlayerPartyStore party) {
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon != null && pokemon.getEntity() != null) {
                pokemon.recall();
            }
        }
    }

    /**
     * Sends one party initialization packet sized to the store, then one packet per occupied slot;
     * empty slots send nothing.
     */
    private void syncPlayerParty(ServerPlayer player, PlayerPartyStore party) {
        new InitializePartyPacket(true, player.getUUID(), party.size()).sendToPlayer(player);
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon != null) {
                new SetPartyPokemonPacket(player.getUUID(), new PartyPosition(index), registryAccess -> pokemon).sendToPlayer(player);
            }
        }
    }

    /**
     * The base reward is the boss or the normal value, plus the clear bonus for the final
     * normal-mode battle. For example, with a normal reward of 3 and a clear bonus of 10, a
     * non-boss final battle gives 13. The message shows both the reward and the new total.
     */
    private void awardBattlePoints(ServerPlayer player, int completedBattleNumber, BattleTowerMode mode) {
        BattleTowerRewardConfig.RewardValues rewards = BattleTowerRewardConfig.load();
        boolean bossBattle = BattleTowerBattleService.isBossBattle(completedBattleNumber);
        int reward = bossBattle
            ? rewards.bossBattlePointReward()
            : rewards.normalBattlePointReward();
        if (mode == BattleTowerMode.NORMAL && completedBattleNumber >= BattleTowerConfig.load().normalMaxBattles()) {
            reward += rewards.normalClearBattlePointReward();
        }
        int total = battlePointStore.addPoints(player, reward);
        player.sendSystemMessage(DisplayTextConfig.text("battle_tower.message.bp_received", reward, total));
    }

    /**
     * Searches within 64 blocks; if no NPC is found, the player is not moved.
     */
    private void teleportToCounterNpc(ServerPlayer player) {
        BattleTowerNpcController.findNearestOptionsNpc(player, 64.0)
            .ifPresent(npc -> teleportInFrontOfNpc(player, npc));
    }

    /**
     * Places the player 1.5 blocks along X and 0.5 along Z from the NPC, at its height, keeping
     * the player's current facing.
     */
    private void teleportInFrontOfNpc(ServerPlayer player, Entity npc) {
        player.teleportTo(
            player.serverLevel(),
            npc.getX() + 1.5D,
            npc.getY(),
            npc.getZ() + 0.5D,
            player.getYRot(),
            player.getXRot()
        );
    }

    /**
     * Throws, rather than returning null, for callers that cannot go on without a run.
     */
    private BattleTowerSession requireSession(ServerPlayer player) {
        BattleTowerSession session = getSession(player);
        if (session == null) {
            throw new IllegalStateException("No Battle Tower session is active");
        }
        return session;
    }
}
