/*
 * Holds the mutable state of one player's Battle Factory run: offered rentals, the chosen rental
 * party, the current opponent and its party, the NPC ids involved, the captured original party and
 * a set of progress flags. The session owns its lists and exposes them only as unmodifiable views,
 * while setters replace their contents in place. BattleFactoryCheckpointStore writes out only
 * battleLevel, streak and rentedParty; everything else lasts only as long as the object. playerId
 * and battleLevel are fixed at construction.
 */
package jp.fenvinia.testmod.battlefactory.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.class_2487;

public final class BattleFactorySession {
    private final UUID playerId;
    /**
     * These four lists are never reassigned, and every setter clears and refills them, so a view
     * returned earlier reflects later changes.
     */
    private final List<BattleFactoryRentalEntry> offeredRentals = new ArrayList<>();
    private final List<BattleFactoryRentalEntry> rentedParty = new ArrayList<>();
    private final List<BattleFactoryRentalEntry> currentOpponentParty = new ArrayList<>();
    private final List<UUID> activeRentalPokemonIds = new ArrayList<>();
    private final int battleLevel;
    /**
     * Null until setOriginalPartySnapshot is called; originalPartyCaptured records that call
     * separately.
     */
    private class_2487 originalPartySnapshot;
    private UUID activeBattleId;
    private UUID starterNpcId;
    private UUID counterNpcId;
    private UUID opponentNpcId;
    private String currentOpponentName;
    private boolean bossBattlePending;
    private boolean originalPartyCaptured;
    private boolean rentalPartyApplied;
    private boolean exchangePending;
    private boolean awaitingCounterDecision;
    private boolean forcedLossPending;
    private int streak;

    public BattleFactorySession(UUID playerId, int battleLevel) {
        this.playerId = playerId;
        this.battleLevel = battleLevel;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public List<BattleFactoryRentalEntry> offeredRentals() {
        return Collections.unmodifiableList(this.offeredRentals);
    }

    public int battleLevel() {
        return this.battleLevel;
    }

    public List<BattleFactoryRentalEntry> rentedParty() {
        return Collections.unmodifiableList(this.rentedParty);
    }

    public int streak() {
        return this.streak;
    }

    /**
     * Clamps negatives to 0, so setStreak(-3) stores 0; incrementStreak has no upper bound.
     */
    public void setStreak(int streak) {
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

    /**
     * Returns the result of method_10553 on the stored value instead of the field itself, or null
     * when no snapshot was captured.
     */
    public class_2487 originalPartySnapshot() {
        return this.originalPartySnapshot == null ? null : this.originalPartySnapshot.method_10553();
    }

    /**
     * Replaces the whole rented party with the given entries; this is the list a checkpoint save
     * stores.
     */
    public void setInitialParty(List<BattleFactoryRentalEntry> selectedEntries) {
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

    public void setOfferedRentals(List<BattleFactoryRentalEntry> offeredEntries) {
        this.offeredRentals.clear();
        this.offeredRentals.addAll(offeredEntries);
    }

    /**
     * The argument must not be null, because method_10553 is called on it before it is stored.
     * After this call hasOriginalParty stays true, since nothing resets originalPartyCaptured.
     */
    public void setOriginalPartySnapshot(class_2487 originalPartySnapshot) {
        this.originalPartySnapshot = originalPartySnapshot.method_10553();
        this.originalPartyCaptured = true;
    }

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
     * Resets the opponent name, its NPC id and its party together, but leaves bossBattlePending
     * and the counter and starter NPC ids unchanged.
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
     * A non-null activeBattleId is what counts as an active battle; clearActiveBattleId ends it.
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

    /**
     * Each flag below has a mark method and a clear method that only set it true or false; none of
     * them touches any other field, so callers must keep the flags consistent with each other.
     */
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

    public void incrementStreak() {
        this.streak++;
    }
}
