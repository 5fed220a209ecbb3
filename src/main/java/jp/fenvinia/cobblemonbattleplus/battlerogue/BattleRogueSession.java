/*
 * Holds the mutable state of one player's Battle Rogue run: the mode, the floors cleared, a copy
 * of the party the player had before the run, and the battle, opponent and reward flags that the
 * session manager sets and clears as the run moves between battles and rewards. Both lists are
 * replaced whole through their setters and exposed only as read-only views. The NBT snapshot is
 * copied on the way in and on the way out, so callers never share the stored tag.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.nbt.CompoundTag;

public final class BattleRogueSession {
    private final UUID playerId;
    private final BattleRogueMode mode;
    private final List<UUID> activePokemonIds = new ArrayList<>();
    private final List<BattleFactoryRentalEntry> currentOpponentParty = new ArrayList<>();
    /**
     * Null until the manager stores the pre-run party; hasOriginalPartySnapshot reports whether a
     * restore is possible.
     */
    private CompoundTag originalPartySnapshot;
    private UUID activeBattleId;
    private UUID opponentNpcId;
    private boolean roguePartyApplied;
    private boolean rewardPending;
    /**
     * Forces the next finished battle to count as a loss, whatever result the battle reports.
     */
    private boolean forcedLossPending;
    /**
     * Extra recruit chance earned by failed attempts, kept between 0.0 and 0.3.
     */
    private double recruitFailureBonus;
    private int clearedFloors;

    public BattleRogueSession(UUID playerId, BattleRogueMode mode) {
        this.playerId = playerId;
        this.mode = mode;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public BattleRogueMode mode() {
        return this.mode;
    }

    public int clearedFloors() {
        return this.clearedFloors;
    }

    /**
     * The floor about to be fought, for example 1 when nothing has been cleared yet.
     */
    public int nextFloor() {
        return this.clearedFloors + 1;
    }

    public void incrementFloor() {
        this.clearedFloors++;
    }

    public CompoundTag originalPartySnapshot() {
        // Returns a fresh copy, so editing the result cannot change the stored snapshot.
        return this.originalPartySnapshot == null ? null : this.originalPartySnapshot.copy();
    }

    public void setOriginalPartySnapshot(CompoundTag originalPartySnapshot) {
        // Copies the argument, so a null snapshot throws here rather than clearing the field.
        this.originalPartySnapshot = originalPartySnapshot.copy();
    }

    public boolean hasOriginalPartySnapshot() {
        return this.originalPartySnapshot != null;
    }

    public boolean isRoguePartyApplied() {
        return this.roguePartyApplied;
    }

    public void markRoguePartyApplied() {
        this.roguePartyApplied = true;
    }

    public void clearRoguePartyApplied() {
        this.roguePartyApplied = false;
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

    public boolean hasActiveBattle() {
        return this.activeBattleId != null;
    }

    public UUID opponentNpcId() {
        return this.opponentNpcId;
    }

    public void setOpponentNpcId(UUID opponentNpcId) {
        this.opponentNpcId = opponentNpcId;
    }

    /**
     * Read-only view of the live list, so it reflects later set or clear calls.
     */
    public List<UUID> activePokemonIds() {
        return Collections.unmodifiableList(this.activePokemonIds);
    }

    /**
     * Replaces the contents rather than keeping the caller's list, so later changes to the
     * argument are not seen.
     */
    public void setActivePokemonIds(List<UUID> pokemonIds) {
        this.activePokemonIds.clear();
        this.activePokemonIds.addAll(pokemonIds);
    }

    public void clearActivePokemonIds() {
        this.activePokemonIds.clear();
    }

    public List<BattleFactoryRentalEntry> currentOpponentParty() {
        return Collections.unmodifiableList(this.currentOpponentParty);
    }

    public void setCurrentOpponentParty(List<BattleFactoryRentalEntry> entries) {
        this.currentOpponentParty.clear();
        this.currentOpponentParty.addAll(entries);
    }

    public void clearCurrentOpponentParty() {
        this.currentOpponentParty.clear();
    }

    public boolean isRewardPending() {
        return this.rewardPending;
    }

    public void markRewardPending() {
        this.rewardPending = true;
    }

    public void clearRewardPending() {
        this.rewardPending = false;
    }

    public double recruitFailureBonus() {
        return this.recruitFailureBonus;
    }

    public void addRecruitFailureBonus() {
        // Grows by 0.1 per failure: 0.0, 0.1, 0.2, then 0.3, where it stays. The min also absorbs
        // floating-point drift such as 0.1+0.1+0.1 slightly exceeding 0.3.
        this.recruitFailureBonus = Math.min(0.3, this.recruitFailureBonus + 0.1);
    }

    public void resetRecruitFailureBonus() {
        this.recruitFailureBonus = 0.0;
    }

    public boolean isForcedLossPending() {
        return this.forcedLossPending;
    }

    public void markForcedLossPending() {
        this.forcedLossPending = true;
    }

    public void clearForcedLossPending() {
        this.forcedLossPending = false;
    }
}
