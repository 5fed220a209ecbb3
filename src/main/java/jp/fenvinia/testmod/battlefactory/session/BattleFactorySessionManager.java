/*
 * Keeps one Battle Factory session per player UUID and drives it from start to end. A run offers
 * six random rentals and takes a choice of three. It then swaps the player's real party for
 * freshly generated rental Pokemon and decides what each battle result means. A win ends the
 * challenge at the final battle number, or saves a checkpoint and suspends on every seventh win,
 * or else leaves an exchange pending and sends the player to the counter NPC. endSession is the
 * shared exit: when rentals are applied it restores the saved party, then removes the session from
 * the map.
 */
package jp.fenvinia.testmod.battlefactory.session;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import jp.fenvinia.testmod.battlefactory.battle.BattleFactoryBattleService;
import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalPool;
import jp.fenvinia.testmod.battlefactory.gui.BattleFactoryExchangeMenu;
import jp.fenvinia.testmod.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.testmod.battlefactory.pokemon.BattleFactoryPokemonFactory;
import jp.fenvinia.testmod.battlefactory.reward.BattlePointConfig;
import jp.fenvinia.testmod.battlefactory.reward.BattlePointStore;

import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_747;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each manager owns its own checkpoint and battle-point stores, created together with the session
 * map.
 */
public final class BattleFactorySessionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattleFactorySessionManager.class);
    /**
     * Streaks of 7, 14, 21 and so on trigger a checkpoint, but the final-battle check in
     * handleBattleFinished runs first, so a final win never checkpoints.
     */
    private static final int CHECKPOINT_INTERVAL = 7;

    /**
     * Keyed by the player's UUID, so a player has at most one session; a new put replaces any
     * older entry.
     */
    private final Map<UUID, BattleFactorySession> sessions = new ConcurrentHashMap<>();
    private final BattleFactoryCheckpointStore checkpointStore = new BattleFactoryCheckpointStore();
    private final BattlePointStore battlePointStore = new BattlePointStore();

    /**
     * Ending any current session first restores a rented party before the map entry is replaced.
     * Clearing the checkpoint means a fresh start discards any suspended run.
     */
    public BattleFactorySession createSession(class_3222 player, int battleLevel) {
        this.endSession(player);
        this.checkpointStore.clear(player);
        if (player.method_5682() == null) {
            throw new IllegalStateException("Battle Factory requires an active server");
        }
        BattleFactorySession session = new BattleFactorySession(player.method_5667(), battleLevel);
        session.setOfferedRentals(this.createOfferList(player, battleLevel));
        this.sessions.put(player.method_5667(), session);
        // NPC tracking runs after the put because setTrackedStarterNpc goes through
        // requireSession, which throws when no session is registered.
        this.trackNearestStarterNpc(player, 64.0);
        return session;
    }

    public BattleFactorySession createSession(class_3222 player) {
        // Defaults the battle level to 50.
        return this.createSession(player, 50);
    }

    /**
     * Shuffles a copy so the loaded pool is left untouched, then keeps the first six. For example,
     * a pool of 20 yields six entries from distinct pool positions. The result from List.copyOf
     * cannot be modified.
     */
    private List<BattleFactoryRentalEntry> createOfferList(class_3222 player, int battleLevel) {
        List<BattleFactoryRentalEntry> pool = BattleFactoryRentalPool.load(player.method_5682().method_34864(), battleLevel);
        // Rejecting pools under six up front avoids an IndexOutOfBoundsException from subList(0,
        // 6) below.
        if (pool.size() < 6) {
            throw new IllegalStateException("Battle Factory rental pool must contain at least 6 entries");
        }
        List<BattleFactoryRentalEntry> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());
        return List.copyOf(shuffled.subList(0, 6));
    }

    public BattleFactorySession getSession(class_3222 player) {
        return this.sessions.get(player.method_5667());
    }

    /**
     * Returns a snapshot copy, so callers can iterate while sessions are added or removed, and
     * cannot change the map.
     */
    public Collection<BattleFactorySession> activeSessions() {
        return List.copyOf(this.sessions.values());
    }

    public boolean hasCheckpoint(class_3222 player) {
        return this.checkpointStore.hasCheckpoint(player);
    }

    public int getBattlePoints(class_3222 player) {
        return this.battlePointStore.getPoints(player);
    }

    /**
     * Rebuilds a session from the stored checkpoint and places it straight at the counter
     * decision, skipping the offer and selection steps. If there is no checkpoint, load throws
     * before anything is changed apart from ending the old session.
     */
    public BattleFactorySession resumeSession(class_3222 player) {
        this.endSession(player);
        BattleFactoryCheckpointStore.StoredCheckpoint checkpoint = this.checkpointStore.load(player)
                .orElseThrow(() -> new IllegalStateException("No Battle Factory checkpoint is available"));

        BattleFactorySession session = new BattleFactorySession(player.method_5667(), checkpoint.battleLevel());
        session.setInitialParty(checkpoint.rentedParty());
        session.setStreak(checkpoint.streak());
        session.markAwaitingCounterDecision();
        this.sessions.put(player.method_5667(), session);
        this.trackNearestStarterNpc(player, 64.0);
        this.trackNearestCounterNpc(player, 64.0);
        // The checkpoint is cleared only after the new session is registered, so each checkpoint
        // can be resumed once.
        this.checkpointStore.clear(player);
        return session;
    }

    /**
     * Indexes are 1-based. For example, [1, 3, 6] picks offeredRentals positions 0, 2 and 5. The
     * duplicate test uses equals on the entries, so two equal entries in different slots are also
     * rejected. The entries path below validates them again.
     */
    public void chooseInitialParty(class_3222 player, List<Integer> indexes) {
        BattleFactorySession session = this.requireSession(player);
        if (indexes.size() != 3) {
            throw new IllegalArgumentException("Exactly 3 rentals must be selected");
        }

        List<BattleFactoryRentalEntry> selected = new ArrayList<>();
        for (int index : indexes) {
            if (index < 1 || index > session.offeredRentals().size()) {
                throw new IllegalArgumentException("Rental slot must be between 1 and " + session.offeredRentals().size());
            }
            BattleFactoryRentalEntry entry = session.offeredRentals().get(index - 1);
            if (selected.contains(entry)) {
                throw new IllegalArgumentException("Duplicate rental selection is not allowed");
            }
            selected.add(entry);
        }
        this.chooseInitialPartyEntries(player, selected);
    }

    /**
     * Accepts only entries that appear in the current offer list. The counter NPC is tracked once
     * the party is set, ready for the next step.
     */
    public void chooseInitialPartyEntries(class_3222 player, List<BattleFactoryRentalEntry> selectedEntries) {
        BattleFactorySession session = this.requireSession(player);
        if (selectedEntries.size() != 3) {
            throw new IllegalArgumentException("Exactly 3 rentals must be selected");
        }
        for (BattleFactoryRentalEntry entry : selectedEntries) {
            if (!session.offeredRentals().contains(entry)) {
                throw new IllegalArgumentException("Selected rental is not part of the current offer list");
            }
        }
        session.setInitialParty(selectedEntries);
        this.trackNearestCounterNpc(player, 64.0);
    }

    /**
     * Replaces the live party with new Pokemon built from the three rentals. It is called both on
     * the first apply and after each exchange.
     */
    public void applyRentalParty(class_3222 player) {
        BattleFactorySession session = this.requireSession(player);
        if (session.rentedParty().size() != 3) {
            throw new IllegalStateException("Initial rental party has not been selected");
        }

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        LOGGER.info("Battle Factory apply start for {} currentParty={}", player.method_5820(), this.describeParty(party));
        // The snapshot is taken only once per session. Re-applying after an exchange must not
        // overwrite the real party with the rentals now in it.
        if (!session.hasOriginalParty()) {
            class_2487 snapshot = new class_2487();
            party.saveToNBT(snapshot, player.method_56673());
            session.setOriginalPartySnapshot(snapshot);
            LOGGER.info("Battle Factory captured original snapshot for {} snapshotKeys={}", player.method_5820(), snapshot.method_10541());
        }

        // Clearing first ensures slots beyond the three rentals are empty, whatever the original
        // party held.
        party.clearParty();
        List<UUID> rentalPokemonIds = new ArrayList<>();
        for (int index = 0; index < session.rentedParty().size(); index++) {
            BattleFactoryRentalEntry rental = session.rentedParty().get(index);
            // A new Pokemon with its own UUID is built on every apply, so even rentals kept
            // through an exchange become new instances.
            Pokemon pokemon = BattleFactoryPokemonFactory.createPokemon(rental, player);
            rentalPokemonIds.add(pokemon.getUuid());
            party.set(new PartyPosition(index), pokemon);
        }
        // Heal and client sync follow the placement, so the player sees the full rental party at
        // full health.
        party.heal();
        this.syncPlayerParty(player, party);
        // Replaces the tracked IDs, so isBattleFactoryRentalPokemon matches only the Pokemon
        // currently in the party.
        session.setActiveRentalPokemonIds(rentalPokemonIds);
        session.markRentalPartyApplied();
        LOGGER.info("Battle Factory apply end for {} currentParty={}", player.method_5820(), this.describeParty(party));
    }

    /**
     * Does nothing when no snapshot was captured. Otherwise it loads the snapshot into a temporary
     * store keyed by the player's UUID and copies clones into the live party.
     */
    public void restoreOriginalParty(class_3222 player) {
        BattleFactorySession session = this.requireSession(player);
        if (!session.hasOriginalParty()) {
            return;
        }

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        LOGGER.info("Battle Factory restore start for {} currentParty={}", player.method_5820(), this.describeParty(party));
        // The live party is cleared first, so slots empty in the snapshot stay empty after the
        // copy.
        party.clearParty();
        class_2487 snapshot = session.originalPartySnapshot();
        if (snapshot != null) {
            LOGGER.info("Battle Factory restore snapshot for {} snapshotKeys={}", player.method_5820(), snapshot.method_10541());
            PlayerPartyStore restoredParty = new PlayerPartyStore(player.method_5667());
            restoredParty.loadFromNBT(snapshot, player.method_56673());
            restoredParty.initialize();
            LOGGER.info("Battle Factory restored temp party for {} tempParty={}", player.method_5820(), this.describeParty(restoredParty));
            for (int index = 0; index < restoredParty.size(); index++) {
                Pokemon restoredPokemon = restoredParty.get(index);
                if (restoredPokemon != null) {
                    // Each Pokemon keeps its original slot index; only non-null slots are written.
                    party.set(new PartyPosition(index), restoredPokemon.clone(false, player.method_56673()));
                }
            }
        }
        this.syncPlayerParty(player, party);
        session.clearActiveRentalPokemonIds();
        session.clearRentalPartyApplied();
        LOGGER.info("Battle Factory restore end for {} currentParty={}", player.method_5820(), this.describeParty(party));
    }

    /**
     * Only drops the map entry and does not restore the party; endSession does both.
     */
    public void clear(class_3222 player) {
        this.sessions.remove(player.method_5667());
    }

    public void setCurrentOpponent(class_3222 player, String opponentName, List<BattleFactoryRentalEntry> opponentEntries) {
        BattleFactorySession session = this.requireSession(player);
        session.setCurrentOpponent(opponentName, opponentEntries);
    }

    /**
     * Clearing the forced-loss flag here stops a stale flag from turning this battle's win into a
     * loss.
     */
    public void markBattleStarted(class_3222 player, UUID battleId, UUID opponentNpcId) {
        BattleFactorySession session = this.requireSession(player);
        session.setActiveBattleId(battleId);
        session.setOpponentNpcId(opponentNpcId);
        session.clearAwaitingCounterDecision();
        session.clearForcedLossPending();
    }

    /**
     * Returns quietly when the session is already gone. A pending forced loss overrides the
     * reported result.
     */
    public void handleBattleFinished(class_3222 player, boolean playerWon) {
        BattleFactorySession session = this.getSession(player);
        if (session == null) {
            return;
        }

        session.clearActiveBattleId();
        session.setOpponentNpcId(null);
        if (session.isForcedLossPending()) {
            session.clearForcedLossPending();
            playerWon = false;
        }
        if (playerWon) {
            // The battle number is computed before incrementStreak, so tier and boss status
            // describe the battle just won.
            int completedBattleNumber = BattleFactoryBattleService.nextBattleNumber(session);
            int completedBattleTier = BattleFactoryBattleService.tierForBattleNumber(completedBattleNumber);
            boolean bossBattle = BattleFactoryBattleService.isBossBattle(completedBattleNumber);
            session.incrementStreak();
            // The final-clear flag is evaluated after the increment. A win that brings the streak
            // to FINAL_BATTLE_NUMBER pays the final-clear reward.
            this.awardBattlePoints(player, completedBattleTier, bossBattle, session.streak() >= BattleFactoryBattleService.FINAL_BATTLE_NUMBER);
            if (session.streak() >= BattleFactoryBattleService.FINAL_BATTLE_NUMBER) {
                session.clearCurrentOpponent();
                session.clearExchangePending();
                session.clearAwaitingCounterDecision();
                // endSession restores the original party and removes the session; the message is
                // sent afterwards.
                this.endSession(player);
                player.method_43496(class_2561.method_43470("Battle Factory cleared. You defeated the final boss and your original party was restored."));
                return;
            }
            // Example: a streak of 6 becomes 7 on this win, 7 % 7 is 0, so progress is saved and
            // the session ends.
            if (session.streak() % CHECKPOINT_INTERVAL == 0) {
                this.checkpointStore.save(player, session);
                session.clearCurrentOpponent();
                session.clearExchangePending();
                session.clearAwaitingCounterDecision();
                // The teleport must come before endSession. When the tracked NPC is missing,
                // resolveTrackedNpc calls requireSession, which would throw once the session is
                // removed.
                this.teleportToStarterNpc(player, session);
                this.endSession(player);
                // The local session object is still readable after removal, so the saved streak
                // can be quoted.
                player.method_43496(class_2561.method_43470("Battle Factory progress has been suspended at " + session.streak() + " wins. Talk to the Battle Factory Starter to resume."));
                return;
            }
            // An ordinary win keeps the session and rentals in place and opens the exchange step
            // at the counter.
            session.markExchangePending();
            session.markAwaitingCounterDecision();
            this.teleportToCounterNpc(player, session);
            player.method_43496(class_2561.method_43470("Battle won. Talk to the Battle Factory Counter to continue, swap a rental Pokemon, or end the challenge."));
            return;
        }

        // Any loss, forced or reported, ends the challenge and restores the party.
        session.clearCurrentOpponent();
        session.clearExchangePending();
        session.clearAwaitingCounterDecision();
        this.endSession(player);
        player.method_43496(class_2561.method_43470("Battle lost. Battle Factory challenge ended and your original party was restored."));
    }

    /**
     * Indexes here are 0-based, unlike chooseInitialParty. Example: opponentIndex 2 and
     * rentalIndex 0 put the opponent's third entry into the first rental slot.
     */
    public void applyExchange(class_3222 player, int opponentIndex, int rentalIndex) {
        BattleFactorySession session = this.requireSession(player);
        if (!session.isExchangePending()) {
            throw new IllegalStateException("No Battle Factory exchange is pending");
        }
        if (opponentIndex < 0 || opponentIndex >= session.currentOpponentParty().size()) {
            throw new IllegalArgumentException("Opponent slot is out of range");
        }
        if (rentalIndex < 0 || rentalIndex >= session.rentedParty().size()) {
            throw new IllegalArgumentException("Rental slot is out of range");
        }

        List<BattleFactoryRentalEntry> updatedParty = new ArrayList<>(session.rentedParty());
        BattleFactoryRentalEntry chosenOpponent = session.currentOpponentParty().get(opponentIndex);
        updatedParty.set(rentalIndex, chosenOpponent);

        // The whole party is rebuilt through applyRentalParty. The snapshot already exists, so the
        // real party stays saved.
        session.setInitialParty(updatedParty);
        this.applyRentalParty(player);
        session.clearCurrentOpponent();
        session.clearExchangePending();
        session.markAwaitingCounterDecision();
        player.method_43496(class_2561.method_43470("Rental party updated. Talk to the attendant or run /battlefactory next_battle to continue."));
    }

    /**
     * Reports an active battle only while the registry still knows the stored battle ID. A stale
     * ID is cleared as a side effect.
     */
    public boolean hasActiveBattle(class_3222 player) {
        BattleFactorySession session = this.getSession(player);
        if (session == null || !session.hasActiveBattle()) {
            return false;
        }
        if (BattleRegistry.getBattle(session.activeBattleId()) == null) {
            session.clearActiveBattleId();
            return false;
        }
        return true;
    }

    /**
     * Scans every session's tracked rental IDs, so the cost grows with the number of active
     * sessions.
     */
    public boolean isBattleFactoryRentalPokemon(Pokemon pokemon) {
        UUID pokemonId = pokemon.getUuid();
        for (BattleFactorySession session : this.sessions.values()) {
            if (session.activeRentalPokemonIds().contains(pokemonId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The party is restored only when rentals are applied and a snapshot exists. All transient
     * flags are then cleared before the session is removed.
     */
    public void endSession(class_3222 player) {
        BattleFactorySession session = this.getSession(player);
        if (session == null) {
            return;
        }
        if (session.isRentalPartyApplied() && session.hasOriginalParty()) {
            this.restoreOriginalParty(player);
        }
        session.clearActiveBattleId();
        session.clearCurrentOpponent();
        session.clearExchangePending();
        session.clearAwaitingCounterDecision();
        session.clearForcedLossPending();
        this.clear(player);
    }

    /**
     * The forced-loss flag guards against a second forfeit while the first is still in progress.
     */
    public void forfeitActiveBattle(class_3222 player, String reason) {
        BattleFactorySession session = this.getSession(player);
        if (session == null || !session.hasActiveBattle() || session.isForcedLossPending()) {
            return;
        }

        session.markForcedLossPending();
        player.method_43496(class_2561.method_43470(reason));

        // If the battle is still registered, it is stopped and the method returns. The pending
        // flag makes handleBattleFinished record a loss whenever it next runs for this player.
        PokemonBattle battle = BattleRegistry.getBattle(session.activeBattleId());
        if (battle != null) {
            battle.stop();
            return;
        }

        // With no registered battle, the loss is recorded directly.
        this.handleBattleFinished(player, false);
    }

    /**
     * Returns silently when there is no session. Otherwise the session ends before the reason is
     * sent.
     */
    public void failChallenge(class_3222 player, String reason) {
        if (this.getSession(player) == null) {
            return;
        }
        this.endSession(player);
        player.method_43496(class_2561.method_43470(reason));
    }

    public void setTrackedCounterNpc(class_3222 player, UUID counterNpcId) {
        this.requireSession(player).setCounterNpcId(counterNpcId);
    }

    public void setTrackedStarterNpc(class_3222 player, UUID starterNpcId) {
        this.requireSession(player).setStarterNpcId(starterNpcId);
    }

    /**
     * When no NPC is found within the radius, the previously tracked ID is kept.
     */
    public void trackNearestCounterNpc(class_3222 player, double radius) {
        BattleFactoryNpcController.findNearestOptionsNpc(player, radius)
                .ifPresent(entity -> this.setTrackedCounterNpc(player, entity.method_5667()));
    }

    public void trackNearestStarterNpc(class_3222 player, double radius) {
        BattleFactoryNpcController.findNearestStartNpc(player, radius)
                .ifPresent(entity -> this.setTrackedStarterNpc(player, entity.method_5667()));
    }

    private BattleFactorySession requireSession(class_3222 player) {
        BattleFactorySession session = this.getSession(player);
        if (session == null) {
            throw new IllegalStateException("No Battle Factory session is active");
        }
        return session;
    }

    /**
     * Builds log text such as "[0:<species>, 1:empty, ...]" covering every slot in the party
     * store.
     */
    private String describeParty(PlayerPartyStore party) {
        List<String> entries = new ArrayList<>();
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            entries.add(index + ":" + (pokemon == null ? "empty" : pokemon.getSpecies().getName()));
        }
        return entries.toString();
    }

    /**
     * Sends one initialize packet sized to the party, then one packet per occupied slot. Empty
     * slots get no packet.
     */
    private void syncPlayerParty(class_3222 player, PlayerPartyStore party) {
        new InitializePartyPacket(true, player.method_5667(), party.size()).sendToPlayer(player);
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon != null) {
                // The supplier ignores its registry argument and always returns the captured
                // Pokemon.
                new SetPartyPokemonPacket(player.method_5667(), new PartyPosition(index), registryAccess -> pokemon).sendToPlayer(player);
            }
        }
    }

    /**
     * The menu receives this session and this manager; the factory lambda runs only when the menu
     * is actually opened.
     */
    public void openExchangeMenu(class_3222 player, BattleFactorySession session) {
        player.method_43496(class_2561.method_43470("Battle won. Choose one opposing Pokemon to swap into your rental party."));
        class_3908 provider = new class_747(
                (syncId, inventory, menuPlayer) -> new BattleFactoryExchangeMenu(syncId, inventory, session, this),
                class_2561.method_43470("Battle Factory Exchange")
        );
        player.method_17355(provider);
    }

    /**
     * Loads the point config on every call, adds the reward, and reports the resulting total to
     * the player.
     */
    private void awardBattlePoints(class_3222 player, int tier, boolean bossBattle, boolean finalClear) {
        int reward = BattlePointConfig.load().rewardFor(tier, bossBattle, finalClear);
        int total = this.battlePointStore.addPoints(player, reward);
        player.method_43496(class_2561.method_43470("Received " + reward + " BP. Current Battle Points: " + total));
    }

    /**
     * Leaves the player in place when no counter NPC can be resolved.
     */
    private void teleportToCounterNpc(class_3222 player, BattleFactorySession session) {
        class_1297 counterNpc = this.resolveTrackedNpc(player, session.counterNpcId(), true);
        if (counterNpc != null) {
            this.teleportInFrontOfNpc(player, counterNpc);
        }
    }

    private void teleportToStarterNpc(class_3222 player, BattleFactorySession session) {
        class_1297 starterNpc = this.resolveTrackedNpc(player, session.starterNpcId(), false);
        if (starterNpc != null) {
            this.teleportInFrontOfNpc(player, starterNpc);
        }
    }

    /**
     * Looks up the tracked UUID in the player's current world first. If that fails, it falls back
     * to the nearest matching NPC within 64.0 and stores its UUID, so later lookups find it
     * directly. The fallback needs a registered session, because requireSession throws otherwise.
     */
    private class_1297 resolveTrackedNpc(class_3222 player, UUID trackedId, boolean counterNpc) {
        class_1297 entity = trackedId == null ? null : player.method_51469().method_14190(trackedId);
        if (entity != null) {
            return entity;
        }
        if (counterNpc) {
            Optional<class_1297> optional = BattleFactoryNpcController.findNearestOptionsNpc(player, 64.0);
            optional.ifPresent(found -> this.requireSession(player).setCounterNpcId(found.method_5667()));
            return optional.orElse(null);
        }
        Optional<class_1297> optional = BattleFactoryNpcController.findNearestStartNpc(player, 64.0);
        optional.ifPresent(found -> this.requireSession(player).setStarterNpcId(found.method_5667()));
        return optional.orElse(null);
    }

    /**
     * Places the player 1.5 and 0.5 away from the NPC on the first and third coordinates at the
     * same middle coordinate. The player's own method_36454 and method_36455 values pass through
     * unchanged.
     */
    private void teleportInFrontOfNpc(class_3222 player, class_1297 npc) {
        player.method_14251(
                player.method_51469(),
                npc.method_23317() + 1.5,
                npc.method_23318(),
                npc.method_23321() + 0.5,
                player.method_36454(),
                player.method_36455()
        );
    }
}
