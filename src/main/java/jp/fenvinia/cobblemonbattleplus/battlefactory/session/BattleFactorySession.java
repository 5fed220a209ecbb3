/*
 * Tracks the mutable state of one player's Battle Factory run. That state covers the fixed battle
 * level and startup options, the rented party, the current opponent and its NPC, the active
 * battle, an original party snapshot, a streak and several pending-step flags. Callers drive it
 * through paired set/clear and mark/clear methods, and nothing here enforces an order between
 * them, so each field holds whatever was last written. Lists are returned as read-only views, and
 * the snapshot is copied both in and out. Of this state, the checkpoint store reads only
 * battleLevel, streak and rentedParty.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.nbt.CompoundTag;

public final class BattleFactorySession {
    private final UUID playerId;
    /**
     * Replaced as a whole by setInitialParty; this is the party the checkpoint store saves.
     */
    private final List<BattleFactoryRentalEntry> rentedParty = new ArrayList<>();
    private final List<BattleFactoryRentalEntry> currentOpponentParty = new ArrayList<>();
    /**
     * Replaced as a whole by setActiveRentalPokemonIds and emptied by clearActiveRentalPokemonIds.
     */
    private final List<UUID> activeRentalPokemonIds = new ArrayList<>();
    private final int battleLevel;
    private final String preferredArenaSlotId;
    private final boolean quickStartup;
    /**
     * Null until setOriginalPartySnapshot runs, then held as a private copy so later edits to the
     * caller's tag cannot reach it.
     */
    private CompoundTag originalPartySnapshot;
    private UUID activeBattleId;
    private UUID starterNpcId;
    private UUID counterNpcId;
    private UUID opponentNpcId;
    private String currentOpponentName;
    private boolean bossBattlePending;
    /**
     * Set to true only by setOriginalPartySnapshot and reset by no method here, so
     * hasOriginalParty stays true once a snapshot is captured.
     */
    private boolean originalPartyCaptured;
    private boolean rentalPartyApplied;
    private boolean exchangePending;
    private boolean awaitingCounterDecision;
    private boolean forcedLossPending;
    private int streak;

    public BattleFactorySession(UUID playerId, int battleLevel) {
        // No preferred arena slot (null) and quick startup off.
        this(playerId, battleLevel, null, false);
    }

    public BattleFactorySession(UUID playerId, int battleLevel, String preferredArenaSlotId, boolean quickStartup) {
        this.playerId = playerId;
        this.battleLevel = battleLevel;
        this.preferredArenaSlotId = preferredArenaSlotId;
        this.quickStartup = quickStartup;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public int battleLevel() {
        return this.battleLevel;
    }

    public String preferredArenaSlotId() {
        return this.preferredArenaSlotId;
    }

    public boolean isQuickStartup() {
        return this.quickStartup;
    }

    public List<BattleFactoryRentalEntry> rentedParty() {
        return Collections.unmodifiableList(this.rentedParty);
    }

    public int streak() {
        return this.streak;
    }

    public void setStreak(int streak) {
        // Negative values clamp to 0, so setStreak(-3) stores 0 while setStreak(4) stores 4.
        this.streak = Math.max(0, streak);
    }

    public List<BattleFactoryRentalEntry> currentOpponentParty() {
        return Collections.unmodifiableList(this.currentOpponentParty);
    }

    public List<UUID> activeRentalPokemonIds() {
        return Collections.unmodifiableList(this.activeRentalPokemonIds);
    }

    public UUID activeBattleId() {
        return this.activeBattleId;
    }

    public String currentOpponentName() {
        return this.currentOpponentName;
    }

    public UUID counterNpcId() {
        return this.counterNpcId;
    }

    public UUID starterNpcId() {
        return this.starterNpcId;
    }

    public UUID opponentNpcId() {
        return this.opponentNpcId;
    }

    public CompoundTag originalPartySnapshot() {
        // Returns a fresh copy on each call, so callers can edit the result without touching the
        // stored snapshot; returns null if none was captured.
        return this.originalPartySnapshot == null ? null : this.originalPartySnapshot.copy();
    }

    public void setInitialParty(List<BattleFactoryRentalEntry> selectedEntries) {
        // Clearing first makes repeated calls replace the party instead of appending to it.
        this.rentedParty.clear();
        this.rentedParty.addAll(selectedEntries);
    }

    public void setActiveRentalPokemonIds(List<UUID> pokemonIds) {
        this.activeRentalPokemonIds.clear();
        this.activeRentalPokemonIds.addAll(pokemonIds);
    }

    public void clearActiveRentalPokemonIds() {
        this.activeRentalPokemonIds.clear();
    }

    public void setOriginalPartySnapshot(CompoundTag originalPartySnapshot) {
        // Copies the tag before setting the flag, so a null argument throws with the captured flag
        // still unset.
        this.originalPartySnapshot = originalPartySnapshot.copy();
        this.originalPartyCaptured = true;
    }

    /**
     * Replaces the opponent's name and party but not opponentNpcId, which only setOpponentNpcId
     * writes.
     */
    public void setCurrentOpponent(String currentOpponentName, List<BattleFactoryRentalEntry> opponentEntries) {
        this.currentOpponentName = currentOpponentName;
        this.currentOpponentParty.clear();
        this.currentOpponentParty.addAll(opponentEntries);
    }

    public void setCounterNpcId(UUID counterNpcId) {
        this.counterNpcId = counterNpcId;
    }

    public void setStarterNpcId(UUID starterNpcId) {
        this.starterNpcId = starterNpcId;
    }

    public void setOpponentNpcId(UUID opponentNpcId) {
        this.opponentNpcId = opponentNpcId;
    }

    public boolean isBossBattlePending() {
        return this.bossBattlePending;
    }

    public void setBossBattlePending(boolean bossBattlePending) {
        this.bossBattlePending = bossBattlePending;
    }

    /**
     * Resets name, NPC id and party together, but leaves bossBattlePending, activeBattleId and
     * counterNpcId unchanged.
     */
    public void clearCurrentOpponent() {
        this.currentOpponentName = null;
        this.opponentNpcId = null;
        this.currentOpponentParty.clear();
    }

    public void setActiveBattleId(UUID activeBattleId) {
        this.activeBattleId = activeBattleId;
    }

    public void clearActiveBattleId() {
        this.activeBattleId = null;
    }

    public boolean hasOriginalParty() {
        return this.originalPartyCaptured;
    }

    /**
     * Derived from activeBattleId instead of a separate flag, so clearActiveBattleId alone ends
     * it.
     */
    public boolean hasActiveBattle() {
        return this.activeBattleId != null;
    }

    public boolean isRentalPartyApplied() {
        return this.rentalPartyApplied;
    }

    public boolean isExchangePending() {
        return this.exchangePending;
    }

    public boolean isAwaitingCounterDecision() {
        return this.awaitingCounterDecision;
    }

    public boolean isForcedLossPending() {
        return this.forcedLossPending;
    }

    public void markRentalPartyApplied() {
        this.rentalPartyApplied = true;
    }

    public void clearRentalPartyApplied() {
        this.rentalPartyApplied = false;
    }

    public void markExchangePending() {
        this.exchangePending = true;
    }

    public void clearExchangePending() {
        this.exchangePending = false;
    }

    public void markAwaitingCounterDecision() {
        this.awaitingCounterDecision = true;
    }

    public void clearAwaitingCounterDecision() {
        this.awaitingCounterDecision = false;
    }

    public void markForcedLossPending() {
        this.forcedLossPending = true;
    }

    public void clearForcedLossPending() {
        this.forcedLossPending = false;
    }

    /**
     * Unlike setStreak, this applies no bound; each call adds one, so a streak of 6 becomes 7.
     */
    public void incrementStreak() {
        this.streak++;
    }
}
