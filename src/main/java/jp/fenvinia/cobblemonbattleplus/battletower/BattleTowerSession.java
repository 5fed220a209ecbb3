/*
 * Holds the mutable state of one player's Battle Tower run. The player, mode, level, preferred
 * arena slot and quick-startup flag are fixed at construction, while the streak, party snapshots,
 * the current opponent and its NPC, the active battle id and the active Pokémon ids change as
 * battles begin and end. Party snapshots are copied both when stored and when returned, so callers
 * never share the stored tag. The list getters return read-only views, so they reflect later
 * changes made through the setters.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.nbt.CompoundTag;

public final class BattleTowerSession {
    private final UUID playerId;
    private final BattleTowerMode mode;
    private final int battleLevel;
    private final String preferredArenaSlotId;
    private final boolean quickStartup;
    private final List<BattleFactoryRentalEntry> currentOpponentParty = new ArrayList<>();
    private final List<UUID> activePokemonIds = new ArrayList<>();
    /**
     * Snapshot of the player's own party; it stays null until setOriginalPartySnapshot is called.
     */
    private CompoundTag originalPartySnapshot;
    private CompoundTag selectedPartySnapshot;
    private UUID activeBattleId;
    private UUID opponentNpcId;
    private String currentOpponentName;
    /**
     * Stays true once the original party has been captured; no method resets it.
     */
    private boolean originalPartyCaptured;
    private boolean selectedPartyApplied;
    private boolean canSuspend;
    private int streak;

    public BattleTowerSession(UUID playerId, BattleTowerMode mode, int battleLevel) {
        // Short form with no preferred arena slot and quick startup off.
        this(playerId, mode, battleLevel, null, false);
    }

    public BattleTowerSession(UUID playerId, BattleTowerMode mode, int battleLevel, String preferredArenaSlotId, boolean quickStartup) {
        this.playerId = playerId;
        this.mode = mode;
        this.battleLevel = battleLevel;
        this.preferredArenaSlotId = preferredArenaSlotId;
        this.quickStartup = quickStartup;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public BattleTowerMode mode() {
        return this.mode;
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

    public int streak() {
        return this.streak;
    }

    public void setStreak(int streak) {
        // Clamps negative values to 0, so setStreak(-3) stores 0. incrementStreak applies no clamp
        // or upper bound.
        this.streak = Math.max(0, streak);
    }

    public void incrementStreak() {
        this.streak++;
    }

    public CompoundTag originalPartySnapshot() {
        // Returns a copy, so changes the caller makes do not affect the stored snapshot; returns
        // null before any capture.
        return this.originalPartySnapshot == null ? null : this.originalPartySnapshot.copy();
    }

    public void setOriginalPartySnapshot(CompoundTag snapshot) {
        // Needs a non-null tag, because copy() is called on it. Calling it again replaces the
        // stored snapshot, and the captured flag stays true.
        this.originalPartySnapshot = snapshot.copy();
        this.originalPartyCaptured = true;
    }

    public boolean hasOriginalPartySnapshot() {
        return this.originalPartyCaptured;
    }

    public CompoundTag selectedPartySnapshot() {
        return this.selectedPartySnapshot == null ? null : this.selectedPartySnapshot.copy();
    }

    public void setSelectedPartySnapshot(CompoundTag snapshot) {
        // Stores a copy, so later changes to the caller's tag are not seen. It does not touch
        // selectedPartyApplied, which callers set on their own.
        this.selectedPartySnapshot = snapshot.copy();
    }

    public boolean isSelectedPartyApplied() {
        return this.selectedPartyApplied;
    }

    public void markSelectedPartyApplied() {
        this.selectedPartyApplied = true;
    }

    public void clearSelectedPartyApplied() {
        this.selectedPartyApplied = false;
    }

    public List<BattleFactoryRentalEntry> currentOpponentParty() {
        return Collections.unmodifiableList(this.currentOpponentParty);
    }

    /**
     * Replaces the whole party list with a copy of the given entries, but leaves opponentNpcId as
     * it was.
     */
    public void setCurrentOpponent(String currentOpponentName, List<BattleFactoryRentalEntry> opponentEntries) {
        this.currentOpponentName = currentOpponentName;
        this.currentOpponentParty.clear();
        this.currentOpponentParty.addAll(opponentEntries);
    }

    /**
     * Unlike setCurrentOpponent, this also forgets the opponent NPC id, so the next opponent
     * starts with none.
     */
    public void clearCurrentOpponent() {
        this.currentOpponentName = null;
        this.currentOpponentParty.clear();
        this.opponentNpcId = null;
    }

    public String currentOpponentName() {
        return this.currentOpponentName;
    }

    public UUID activeBattleId() {
        return this.activeBattleId;
    }

    public void setActiveBattleId(UUID activeBattleId) {
        this.activeBattleId = activeBattleId;
    }

    public void clearActiveBattleId() {
        this.activeBattleId = null;
    }

    /**
     * A battle counts as active exactly while an id is set; clearActiveBattleId ends it.
     */
    public boolean hasActiveBattle() {
        return this.activeBattleId != null;
    }

    public UUID opponentNpcId() {
        return this.opponentNpcId;
    }

    public void setOpponentNpcId(UUID opponentNpcId) {
        this.opponentNpcId = opponentNpcId;
    }

    public boolean canSuspend() {
        return this.canSuspend;
    }

    public void setCanSuspend(boolean canSuspend) {
        this.canSuspend = canSuspend;
    }

    public List<UUID> activePokemonIds() {
        return Collections.unmodifiableList(this.activePokemonIds);
    }

    /**
     * Replaces the list rather than adding to it, so the views already handed out show the new
     * ids.
     */
    public void setActivePokemonIds(List<UUID> pokemonIds) {
        this.activePokemonIds.clear();
        this.activePokemonIds.addAll(pokemonIds);
    }

    public void clearActivePokemonIds() {
        this.activePokemonIds.clear();
    }
}
