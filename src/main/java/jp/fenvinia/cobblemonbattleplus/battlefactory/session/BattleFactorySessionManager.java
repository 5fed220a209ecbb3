/*
 * Runs each player's Battle Factory challenge: picking rentals, swapping the real party for
 * rentals, reacting to battle results, checkpoints and Battle Point rewards. A player first gets a
 * selection of six offered rentals from createSelection. Choosing three of them turns the
 * selection into a session, held in a map keyed by player UUID. applyRentalParty snapshots the
 * player's own party and puts the rentals in its place. handleBattleFinished then moves the
 * session on to an exchange, a checkpoint suspension, a clear or a loss. endSession is the single
 * teardown path: it restores the snapshot, releases the arena reservation and drops the session.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.session;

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

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.FacilitySessionGuard;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaConfig;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSupport;
import jp.fenvinia.cobblemonbattleplus.battlefactory.battle.BattleFactoryBattleService;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalPool;
import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryExchangeMenu;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.cobblemonbattleplus.battlefactory.reward.BattleFactoryRewardCommands;
import jp.fenvinia.cobblemonbattleplus.battlefactory.reward.BattlePointConfig;
import jp.fenvinia.cobblemonbattleplus.battlefactory.reward.BattlePointStore;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattleFactorySessionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BattleFactorySessionManager.class);
    /**
     * Wins between checkpoints. When a non-quick-startup streak reaches a multiple of this, for
     * example 7 or 14, the run is saved and suspended. This only happens when the final-battle
     * check has not already ended the run.
     */
    private static final int CHECKPOINT_INTERVAL = 7;
    /**
     * Active challenges keyed by player UUID. A player normally moves from an entry in selections
     * to an entry here: createSelection ends any session, and choosing rentals removes the
     * selection.
     */
    private final Map<UUID, BattleFactorySession> sessions = new ConcurrentHashMap<>();
    /**
     * Pending rental offers keyed by player UUID, each living until the player picks three rentals
     * or starts over.
     */
    private final Map<UUID, BattleFactorySelection> selections = new ConcurrentHashMap<>();
    private final BattleFactoryCheckpointStore checkpointStore = new BattleFactoryCheckpointStore();
    private final BattlePointStore battlePointStore = new BattlePointStore();

    /**
     * Order matters here. The quick-startup binding is read before anything is cleared, because
     * its slot id and flag are copied into the selection. endSession then tears down any running
     * run and restores that player's party. A normal start also wipes any saved checkpoint, while
     * a quick startup leaves it alone.
     */
    public BattleFactorySelection createSelection(ServerPlayer player, int battleLevel) {
        FacilitySessionGuard.ensureNoOtherFacilitySession(player, "battle_factory");
        var quickStartup = CobblemonBattlePlus.QUICK_STARTUPS.peekBinding(player, "battle_factory");
        endSession(player);
        if (!quickStartup.isQuickStartup()) {
            this.checkpointStore.clear(player);
        }
        CobblemonBattlePlus.QUICK_STARTUPS.clearBinding(player, "battle_factory");
        if (player.getServer() == null) {
            throw new IllegalStateException("Battle Factory requires an active server");
        }
        BattleFactorySelection selection = new BattleFactorySelection(
                battleLevel,
                this.createOfferList(player, battleLevel),
                quickStartup.slotId(),
                quickStartup.isQuickStartup()
        );
        this.selections.put(player.getUUID(), selection);
        return selection;
    }

    public BattleFactorySelection createSelection(ServerPlayer player) {
        return createSelection(player, 50);
    }

    /**
     * Shuffles a copy of the level's pool and takes the first six, so the offer is six pool
     * entries in random order. A pool of fewer than six fails fast instead of offering a short
     * list.
     */
    private List<BattleFactoryRentalEntry> createOfferList(ServerPlayer player, int battleLevel) {
        var pool = BattleFactoryRentalPool.load(player.getServer().getResourceManager(), battleLevel);
        if (pool.size() < 6) {
            throw new IllegalStateException("Battle Factory rental pool must contain at least 6 entries");
        }
        List<BattleFactoryRentalEntry> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());
        return List.copyOf(shuffled.subList(0, 6));
    }

    public BattleFactorySession getSession(ServerPlayer player) {
        return this.sessions.get(player.getUUID());
    }

    public BattleFactorySelection getSelection(ServerPlayer player) {
        return this.selections.get(player.getUUID());
    }

    public Collection<BattleFactorySession> activeSessions() {
        return List.copyOf(this.sessions.values());
    }

    /**
     * Slot ids are compared without regard to case. A selection with no preferred slot id never
     * matches, because equalsIgnoreCase returns false for null.
     */
    public boolean hasQuickStartupSelection(String slotId) {
        return this.selections.values().stream()
                .anyMatch(selection -> selection.isQuickStartup() && slotId.equalsIgnoreCase(selection.preferredArenaSlotId()));
    }

    public boolean hasCheckpoint(ServerPlayer player) {
        return this.checkpointStore.hasCheckpoint(player);
    }

    public int getBattlePoints(ServerPlayer player) {
        return this.battlePointStore.getPoints(player);
    }

    public boolean spendBattlePoints(ServerPlayer player, int cost) {
        return this.battlePointStore.spendPoints(player, cost);
    }

    public int addBattlePoints(ServerPlayer player, int amount) {
        return this.battlePointStore.addPoints(player, amount);
    }

    public int setBattlePoints(ServerPlayer player, int amount) {
        return this.battlePointStore.setPoints(player, amount);
    }

    /**
     * Rebuilds a session from the saved checkpoint's level, rental entries and streak, and leaves
     * it waiting at the counter. It does not put the rentals into the player's party;
     * applyRentalParty does that. The checkpoint is cleared only after the session is registered,
     * so a failed load leaves the checkpoint in place. NPC tracking runs after the put because the
     * setters require a session.
     */
    public BattleFactorySession resumeSession(ServerPlayer player) {
        FacilitySessionGuard.ensureNoOtherFacilitySession(player, "battle_factory");
        endSession(player);
        clearSelection(player);
        var checkpoint = this.checkpointStore.load(player)
                .orElseThrow(() -> new IllegalStateException("No Battle Factory checkpoint is available"));
        BattleFactorySession session = new BattleFactorySession(player.getUUID(), checkpoint.battleLevel());
        session.setInitialParty(checkpoint.rentedParty());
        session.setStreak(checkpoint.streak());
        session.markAwaitingCounterDecision();
        this.sessions.put(player.getUUID(), session);
        this.trackNearestStarterNpc(player, 64.0);
        this.trackNearestCounterNpc(player, 64.0);
        this.checkpointStore.clear(player);
        return session;
    }

    /**
     * Indexes are 1-based as the player sees them. For example, [1, 4, 6] picks offered entries 0,
     * 3 and 5. Each index is range-checked against the offer size, and picking an entry equal to
     * one already chosen is rejected before the entries are passed on.
     */
    public void chooseInitialParty(ServerPlayer player, List<Integer> rentalIndexes) {
        BattleFactorySelection selection = requireSelection(player);
        if (rentalIndexes.size() != 3) {
            throw new IllegalArgumentException("Exactly 3 rentals must be selected");
        }
        List<BattleFactoryRentalEntry> selected = new ArrayList<>();
        for (int rentalIndex : rentalIndexes) {
            if (rentalIndex < 1 || rentalIndex > selection.offeredRentals().size()) {
                throw new IllegalArgumentException("Rental slot must be between 1 and " + selection.offeredRentals().size());
            }
            var entry = selection.offeredRentals().get(rentalIndex - 1);
            if (selected.contains(entry)) {
                throw new IllegalArgumentException("Duplicate rental selection is not allowed");
            }
            selected.add(entry);
        }
        chooseInitialPartyEntries(player, selected);
    }

    /**
     * Each entry must be in the current offer. The new session inherits the selection's level,
     * preferred arena slot and quick-startup flag, and the selection is dropped once the session
     * exists. Nearby start and options NPCs, within 64 blocks, are remembered for later teleports.
     */
    public void chooseInitialPartyEntries(ServerPlayer player, List<BattleFactoryRentalEntry> selectedEntries) {
        BattleFactorySelection selection = requireSelection(player);
        if (selectedEntries.size() != 3) {
            throw new IllegalArgumentException("Exactly 3 rentals must be selected");
        }
        for (BattleFactoryRentalEntry entry : selectedEntries) {
            if (!selection.offeredRentals().contains(entry)) {
                throw new IllegalArgumentException("Selected rental is not part of the current offer list");
            }
        }
        BattleFactorySession session = new BattleFactorySession(
                player.getUUID(),
                selection.battleLevel(),
                selection.preferredArenaSlotId(),
                selection.isQuickStartup()
        );
        session.setInitialParty(selectedEntries);
        this.sessions.put(player.getUUID(), session);
        clearSelection(player);
        this.trackNearestStarterNpc(player, 64.0);
        this.trackNearestCounterNpc(player, 64.0);
    }

    public void applyRentalParty(ServerPlayer player) {
        BattleFactorySession session = requireSession(player);
        // The rental party must hold exactly three entries before it can be applied.
        if (session.rentedParty().size() != 3) {
            throw new IllegalStateException("Initial rental party has not been selected");
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        LOGGER.info("Battle Factory apply start for {} currentParty={}", player.getScoreboardName(), describeParty(party));
        // The snapshot is taken only once per session. Exchanges call this method again, and
        // re-snapshotting then would overwrite the player's real party with rentals.
        if (!session.hasOriginalParty()) {
            CompoundTag snapshot = new CompoundTag();
            party.saveToNBT(snapshot, player.registryAccess());
            session.setOriginalPartySnapshot(snapshot);
            LOGGER.info("Battle Factory captured original snapshot for {} snapshotKeys={}", player.getScoreboardName(), snapshot.getAllKeys());
        }
        try {
            // All rentals are generated before the live party is touched. The generated UUIDs are
            // kept so isBattleFactoryRentalPokemon can later recognise these exact Pokémon.
            List<Pokemon> generatedPokemon = new ArrayList<>();
            List<UUID> rentalPokemonIds = new ArrayList<>();
            for (BattleFactoryRentalEntry rental : session.rentedParty()) {
                Pokemon pokemon = ConfiguredPokemonFactory.createPokemon(rental, player);
                generatedPokemon.add(pokemon);
                rentalPokemonIds.add(pokemon.getUuid());
            }
            // Recalls any sent-out Pokémon before the party is emptied, then fills slots 0 to 2
            // and heals them.
            recallDeployedPartyPokemon(party);
            party.clearParty();
            for (int i = 0; i < generatedPokemon.size(); i++) {
                party.set(new PartyPosition(i), generatedPokemon.get(i));
            }
            party.heal();
            syncPlayerParty(player, party);
            session.setActiveRentalPokemonIds(rentalPokemonIds);
            session.markRentalPartyApplied();
        } catch (RuntimeException exception) {
            restoreOriginalParty(player);
            throw exception;
        }
        LOGGER.info("Battle Factory apply end for {} currentParty={}", player.getScoreboardName(), describeParty(party));
    }

    /**
     * Loads the snapshot into a temporary store and copies clones back slot by slot. Slot
     * positions are kept, and null slots stay empty. The snapshot itself is kept, so
     * hasOriginalParty stays true, but the rental ids and the applied flag are cleared. endSession
     * relies on that flag to skip a second restore.
     */
    public void restoreOriginalParty(ServerPlayer player) {
        BattleFactorySession session = requireSession(player);
        if (!session.hasOriginalParty()) {
            return;
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        LOGGER.info("Battle Factory restore start for {} currentParty={}", player.getScoreboardName(), describeParty(party));
        recallDeployedPartyPokemon(party);
        party.clearParty();
        CompoundTag snapshot = session.originalPartySnapshot();
        if (snapshot != null) {
            LOGGER.info("Battle Factory restore snapshot for {} snapshotKeys={}", player.getScoreboardName(), snapshot.getAllKeys());
            PlayerPartyStore restoredParty = new PlayerPartyStore(player.getUUID());
            restoredParty.loadFromNBT(snapshot, player.registryAccess());
            restoredParty.initialize();
            LOGGER.info("Battle Factory restored temp party for {} tempParty={}", player.getScoreboardName(), describeParty(restoredParty));
            for (int i = 0; i < restoredParty.size(); i++) {
                Pokemon restoredPokemon = restoredParty.get(i);
                if (restoredPokemon != null) {
                    party.set(new PartyPosition(i), restoredPokemon.clone(false, player.registryAccess()));
                }
            }
        }
        syncPlayerParty(player, party);
        session.clearActiveRentalPokemonIds();
        session.clearRentalPartyApplied();
        LOGGER.info("Battle Factory restore end for {} currentParty={}", player.getScoreboardName(), describeParty(party));
    }

    /**
     * Only removes the map entry. It does not restore the party or release the arena; endSession
     * does those.
     */
    public void clear(ServerPlayer player) {
        this.sessions.remove(player.getUUID());
    }

    public void clearSelection(ServerPlayer player) {
        this.selections.remove(player.getUUID());
    }

    public void setCurrentOpponent(
            ServerPlayer player,
            String opponentName,
            List<BattleFactoryRentalEntry> opponentEntries
    ) {
        BattleFactorySession session = requireSession(player);
        session.setCurrentOpponent(opponentName, opponentEntries);
    }

    /**
     * A new battle resets the counter-wait and any earlier forced-loss mark, so an old forfeit
     * cannot turn this battle into a loss.
     */
    public void markBattleStarted(ServerPlayer player, UUID battleId, UUID opponentNpcId) {
        BattleFactorySession session = requireSession(player);
        session.setActiveBattleId(battleId);
        session.setOpponentNpcId(opponentNpcId);
        session.clearAwaitingCounterDecision();
        session.clearForcedLossPending();
    }

    /**
     * A pending forced loss overrides the reported result. The battle number is taken before the
     * streak is incremented, so tier and boss status describe the battle just won. Quick-startup
     * runs earn no Battle Points, run no clear commands and never checkpoint.
     */
    public void handleBattleFinished(ServerPlayer player, boolean victory) {
        BattleFactorySession session = getSession(player);
        if (session == null) {
            return;
        }
        session.clearActiveBattleId();
        session.setOpponentNpcId(null);
        if (session.isForcedLossPending()) {
            session.clearForcedLossPending();
            victory = false;
        }
        if (victory) {
            int wonBattleNumber = BattleFactoryBattleService.nextBattleNumber(session);
            int tier = BattleFactoryBattleService.tierForBattleNumber(wonBattleNumber);
            boolean bossBattle = BattleFactoryBattleService.isBossBattle(wonBattleNumber);
            session.incrementStreak();
            if (!session.isQuickStartup()) {
                awardBattlePoints(player, tier, bossBattle, session.streak() >= BattleFactoryBattleService.FINAL_BATTLE_NUMBER);
            }
            // Reaching the final battle number ends the run as a clear. The player is teleported
            // before endSession, because endSession restores the party and drops the session the
            // teleport looks up.
            if (session.streak() >= BattleFactoryBattleService.FINAL_BATTLE_NUMBER) {
                session.clearCurrentOpponent();
                session.clearExchangePending();
                session.clearAwaitingCounterDecision();
                teleportToStarterNpc(player, session);
                if (!session.isQuickStartup()) {
                    BattleFactoryRewardCommands.executeClear(player, session);
                }
                endSession(player);
                player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.cleared"));
                return;
            }
            // Save a checkpoint and suspend the challenge every CHECKPOINT_INTERVAL wins
            if (!session.isQuickStartup() && session.streak() % CHECKPOINT_INTERVAL == 0) {
                this.checkpointStore.save(player, session);
                session.clearCurrentOpponent();
                session.clearExchangePending();
                session.clearAwaitingCounterDecision();
                teleportToStarterNpc(player, session);
                endSession(player);
                player.sendSystemMessage(DisplayTextConfig.text(
                        "battle_factory.message.suspended",
                        session.streak()
                ));
                return;
            }
            // On an ordinary win the opponent's party stays stored for the exchange menu, and the
            // player is sent to the waiting room.
            session.markExchangePending();
            session.markAwaitingCounterDecision();
            teleportToWaitingRoom(player, session);
            player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_won"));
            return;
        }
        session.clearCurrentOpponent();
        session.clearExchangePending();
        session.clearAwaitingCounterDecision();
        // The teleport must come before endSession, because the failure spawn is read from the
        // arena reservation that endSession releases.
        teleportToFailureSpawn(player, session);
        endSession(player);
        player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.battle_lost"));
    }

    /**
     * Both indexes here are 0-based, unlike the 1-based indexes in chooseInitialParty. For
     * example, opponentIndex 2 and rentalSlotIndex 0 replace the first rental with the opponent's
     * third Pokémon. applyRentalParty then regenerates all three rentals fresh and keeps the first
     * snapshot.
     */
    public void applyExchange(ServerPlayer player, int opponentIndex, int rentalSlotIndex) {
        BattleFactorySession session = requireSession(player);
        if (!session.isExchangePending()) {
            throw new IllegalStateException("No Battle Factory exchange is pending");
        }
        if (opponentIndex < 0 || opponentIndex >= session.currentOpponentParty().size()) {
            throw new IllegalArgumentException("Opponent slot is out of range");
        }
        if (rentalSlotIndex < 0 || rentalSlotIndex >= session.rentedParty().size()) {
            throw new IllegalArgumentException("Rental slot is out of range");
        }

        List<BattleFactoryRentalEntry> updatedParty = new ArrayList<>(session.rentedParty());
        BattleFactoryRentalEntry chosenOpponent = session.currentOpponentParty().get(opponentIndex);
        updatedParty.set(rentalSlotIndex, chosenOpponent);
        session.setInitialParty(updatedParty);
        applyRentalParty(player);
        session.clearCurrentOpponent();
        session.clearExchangePending();
        session.markAwaitingCounterDecision();
        player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.party_updated"));
    }

    /**
     * Self-correcting: if the stored battle id is no longer in the battle registry, the id is
     * dropped and false is returned.
     */
    public boolean hasActiveBattle(ServerPlayer player) {
        BattleFactorySession session = getSession(player);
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
     * Scans every active session, so the cost grows with the number of concurrent challengers.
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
     * Returns quietly when there is no session, which lets start-up paths call it unconditionally.
     * The party is restored only if rentals are currently in place and a snapshot exists.
     * Releasing the arena reservation happens here, so anything that needs the reservation must
     * run first.
     */
    public void endSession(ServerPlayer player) {
        BattleFactorySession session = getSession(player);
        if (session == null) {
            return;
        }
        if (session.isRentalPartyApplied() && session.hasOriginalParty()) {
            restoreOriginalParty(player);
        }
        session.clearActiveBattleId();
        session.clearCurrentOpponent();
        session.clearExchangePending();
        session.clearAwaitingCounterDecision();
        session.clearForcedLossPending();
        CobblemonBattlePlus.BATTLE_ARENAS.releaseReservation("battle_factory", player.getUUID());
        clear(player);
    }

    /**
     * The forced-loss flag stops repeated forfeits and makes the next handleBattleFinished call a
     * loss whatever result it is given. A live battle is stopped rather than finished here. If the
     * registry no longer knows the battle, the loss is applied at once.
     */
    public void forfeitActiveBattle(ServerPlayer player, Component message) {
        BattleFactorySession session = getSession(player);
        if (session == null || !session.hasActiveBattle() || session.isForcedLossPending()) {
            return;
        }
        session.markForcedLossPending();
        player.sendSystemMessage(message);
        PokemonBattle battle = BattleRegistry.getBattle(session.activeBattleId());
        if (battle != null) {
            battle.stop();
            return;
        }
        handleBattleFinished(player, false);
    }

    /**
     * Unlike a lost battle, this skips clearing the opponent and exchange state itself and leaves
     * that to endSession. The player is still teleported while the reservation is held.
     */
    public void failChallenge(ServerPlayer player, Component message) {
        BattleFactorySession session = getSession(player);
        if (session == null) {
            return;
        }
        teleportToFailureSpawn(player, session);
        endSession(player);
        player.sendSystemMessage(message);
    }

    public void setTrackedCounterNpc(ServerPlayer player, UUID counterNpcId) {
        requireSession(player).setCounterNpcId(counterNpcId);
    }

    public void setTrackedStarterNpc(ServerPlayer player, UUID starterNpcId) {
        requireSession(player).setStarterNpcId(starterNpcId);
    }

    /**
     * Searches the given radius for an options NPC and records it only if one is found. Recording
     * it throws if the player has no session.
     */
    public void trackNearestCounterNpc(ServerPlayer player, double radius) {
        BattleFactoryNpcController.findNearestOptionsNpc(player, radius)
                .ifPresent(entity -> setTrackedCounterNpc(player, entity.getUUID()));
    }

    public void trackNearestStarterNpc(ServerPlayer player, double radius) {
        BattleFactoryNpcController.findNearestStartNpc(player, radius)
                .ifPresent(entity -> setTrackedStarterNpc(player, entity.getUUID()));
    }

    private BattleFactorySession requireSession(ServerPlayer player) {
        BattleFactorySession session = getSession(player);
        if (session == null) {
            throw new IllegalStateException("No Battle Factory session is active");
        }
        return session;
    }

    private BattleFactorySelection requireSelection(ServerPlayer player) {
        BattleFactorySelection selection = getSelection(player);
        if (selection == null) {
            throw new IllegalStateException("No Battle Factory rental selection is active");
        }
        return selection;
    }

    /**
     * Builds a log string such as "[0:empty, 1:<species>]" covering every slot of the store.
     */
    private String describeParty(PlayerPartyStore party) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            entries.add(i + ":" + (pokemon == null ? "empty" : pokemon.getSpecies().getName()));
        }
        return entries.toString();
    }

    /**
     * The initialize packet resets the client's view of the party to the store's size. Then each
     * occupied slot is sent individually, so empty slots reach the client as empty without a
     * packet of their own.
     */
    private void syncPlayerParty(ServerPlayer player, PlayerPartyStore party) {
        new InitializePartyPacket(true, player.getUUID(), party.size()).sendToPlayer(player);
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon != null) {
                new SetPartyPokemonPacket(player.getUUID(), new PartyPosition(i), registryAccess -> pokemon).sendToPlayer(player);
            }
        }
    }

    /**
     * Heals only when rentals are in place, so this call never heals the player's own party.
     */
    public void healActiveRentalParty(ServerPlayer player) {
        BattleFactorySession session = requireSession(player);
        if (!session.isRentalPartyApplied()) {
            return;
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        party.heal();
        syncPlayerParty(player, party);
    }

    /**
     * Only Pokémon with a live entity in the world are recalled.
     */
    private void recallDeployedPartyPokemon(PlayerPartyStore party) {
        for (int i = 0; i < party.size(); i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon != null && pokemon.getEntity() != null) {
                pokemon.recall();
            }
        }
    }

    /**
     * The menu is given both the session and this manager so it can act on the player's choice.
     */
    public void openExchangeMenu(ServerPlayer player, BattleFactorySession session) {
        MenuProvider provider = new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleFactoryExchangeMenu(syncId, inventory, session, this),
                DisplayTextConfig.text("battle_factory.title.exchange")
        );
        player.openMenu(provider);
    }

    public void teleportPlayerToCounter(ServerPlayer player) {
        BattleFactorySession session = requireSession(player);
        teleportToWaitingRoom(player, session);
    }

    /**
     * The reward config is loaded afresh on every award. The returned total is the player's
     * balance after the reward is added.
     */
    private void awardBattlePoints(ServerPlayer player, int tier, boolean bossBattle, boolean finalBattle) {
        int reward = BattlePointConfig.load().rewardFor(tier, bossBattle, finalBattle);
        int total = this.battlePointStore.addPoints(player, reward);
        player.sendSystemMessage(DisplayTextConfig.text("battle_factory.message.bp_received", reward, total));
    }

    private void teleportToCounterNpc(ServerPlayer player, BattleFactorySession session) {
        var counter = resolveTrackedNpc(player, session.counterNpcId(), true);
        if (counter != null) {
            teleportInFrontOfNpc(player, counter);
        }
    }

    /**
     * Prefers the reserved arena's waiting-room spawn and falls back to the counter NPC. If
     * neither is available the player is not moved.
     */
    private void teleportToWaitingRoom(ServerPlayer player, BattleFactorySession session) {
        var reservation = CobblemonBattlePlus.BATTLE_ARENAS.getReservedSlot("battle_factory", player.getUUID()).orElse(null);
        if (reservation != null && reservation.waitingRoomSpawn() != null) {
            BattleArenaSupport.teleportPlayerToSpawn(player, reservation.waitingRoomSpawn(), "Battle Factory waiting room");
            return;
        }
        teleportToCounterNpc(player, session);
    }

    /**
     * Checks three fallbacks in turn: the reservation's failure spawn, then the arena config's
     * failure spawn, then the starter NPC.
     */
    private void teleportToFailureSpawn(ServerPlayer player, BattleFactorySession session) {
        var reservation = CobblemonBattlePlus.BATTLE_ARENAS.getReservedSlot("battle_factory", player.getUUID()).orElse(null);
        var failureSpawn = reservation != null && reservation.failureSpawn() != null
                ? reservation.failureSpawn()
                : BattleArenaConfig.loadFailureSpawn("battle_factory");
        if (failureSpawn != null) {
            BattleArenaSupport.teleportPlayerToSpawn(player, failureSpawn, "Battle Factory failure return");
            return;
        }
        teleportToStarterNpc(player, session);
    }

    private void teleportToStarterNpc(ServerPlayer player, BattleFactorySession session) {
        var starter = resolveTrackedNpc(player, session.starterNpcId(), false);
        if (starter != null) {
            teleportInFrontOfNpc(player, starter);
        }
    }

    /**
     * Looks the tracked id up only in the player's current level. If that fails, it takes the
     * nearest matching NPC within 64 blocks and stores its id for next time. The stored-id path
     * requires an active session, so callers use this before endSession.
     */
    private Entity resolveTrackedNpc(ServerPlayer player, UUID trackedId, boolean counter) {
        Entity tracked = trackedId == null ? null : player.serverLevel().getEntity(trackedId);
        if (tracked != null) {
            return tracked;
        }
        if (counter) {
            Optional<Entity> fallback = BattleFactoryNpcController.findNearestOptionsNpc(player, 64.0);
            fallback.ifPresent(entity -> requireSession(player).setCounterNpcId(entity.getUUID()));
            return fallback.orElse(null);
        }
        Optional<Entity> fallback = BattleFactoryNpcController.findNearestStartNpc(player, 64.0);
        fallback.ifPresent(entity -> requireSession(player).setStarterNpcId(entity.getUUID()));
        return fallback.orElse(null);
    }

    /**
     * Places the player beside the NPC, keeping the player's own facing. For example, an NPC at
     * (10, 64, 20) puts the player at (11.5, 64, 20.5).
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
}
