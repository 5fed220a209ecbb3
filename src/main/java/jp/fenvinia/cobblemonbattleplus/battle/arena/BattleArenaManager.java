/*
 * Tracks in memory which player holds each configured arena slot per facility, checking the slot
 * list read from BattleArenaConfig against a concurrent reservation map. reserveSlot first returns
 * a player's existing reservation, otherwise claims a free slot with an atomic putIfAbsent.
 * Reservations are never written to disk and end only through releaseReservation.
 */
package jp.fenvinia.cobblemonbattleplus.battle.arena;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BattleArenaManager {
    /**
     * Facility id to slot id to holder UUID; slot keys use the id casing stored in the config.
     */
    private final Map<String, Map<String, UUID>> reservations = new ConcurrentHashMap<>();

    public boolean hasConfiguredSlots(String facilityId) {
        return !BattleArenaConfig.loadFacilitySlots(facilityId).isEmpty();
    }

    /**
     * Only slots still present and complete in the config are matched, so a reservation for a
     * removed slot is not returned here, though it stays in the map until released.
     */
    public Optional<BattleArenaSlot> getReservedSlot(String facilityId, UUID playerId) {
        List<BattleArenaSlot> slots = BattleArenaConfig.loadFacilitySlots(facilityId);
        Map<String, UUID> facilityReservations = reservations.get(facilityId);
        if (facilityReservations == null) {
            return Optional.empty();
        }

        for (BattleArenaSlot slot : slots) {
            if (playerId.equals(facilityReservations.get(slot.id()))) {
                return Optional.of(slot);
            }
        }

        return Optional.empty();
    }

    /**
     * Claims the first free slot in config order. Example: slots A and B with A held by someone
     * else, so putIfAbsent on A returns that UUID and the loop claims B.
     */
    public Optional<BattleArenaSlot> reserveSlot(String facilityId, ServerPlayer player) {
        Optional<BattleArenaSlot> existing = getReservedSlot(facilityId, player.getUUID());
        if (existing.isPresent()) {
            return existing;
        }

        List<BattleArenaSlot> slots = BattleArenaConfig.loadFacilitySlots(facilityId);
        if (slots.isEmpty()) {
            return Optional.empty();
        }

        Map<String, UUID> facilityReservations = reservations.computeIfAbsent(facilityId, ignored -> new ConcurrentHashMap<>());
        for (BattleArenaSlot slot : slots) {
            UUID reservedBy = facilityReservations.putIfAbsent(slot.id(), player.getUUID());
            if (reservedBy == null || reservedBy.equals(player.getUUID())) {
                return Optional.of(slot);
            }
        }

        return Optional.empty();
    }

    /**
     * If the player already holds a different slot, this returns empty instead of switching. The
     * claim uses the id stored in the config, so a request typed in other casing still reserves
     * under the stored key.
     */
    public Optional<BattleArenaSlot> reserveSlot(String facilityId, String slotId, ServerPlayer player) {
        Optional<BattleArenaSlot> existing = getReservedSlot(facilityId, player.getUUID());
        if (existing.isPresent()) {
            return existing.get().id().equalsIgnoreCase(slotId) ? existing : Optional.empty();
        }

        BattleArenaSlot slot = BattleArenaConfig.loadFacilitySlot(facilityId, slotId);
        if (slot == null) {
            return Optional.empty();
        }

        Map<String, UUID> facilityReservations = reservations.computeIfAbsent(facilityId, ignored -> new ConcurrentHashMap<>());
        UUID reservedBy = facilityReservations.putIfAbsent(slot.id(), player.getUUID());
        if (reservedBy == null || reservedBy.equals(player.getUUID())) {
            return Optional.of(slot);
        }

        return Optional.empty();
    }

    /**
     * Exact-case lookup, unlike the config methods, so callers must pass the id as stored.
     */
    public boolean isSlotReserved(String facilityId, String slotId) {
        Map<String, UUID> facilityReservations = reservations.get(facilityId);
        return facilityReservations != null && facilityReservations.containsKey(slotId);
    }

    /**
     * Drops every slot the player holds in this facility and removes the facility map once it is
     * empty.
     */
    public void releaseReservation(String facilityId, UUID playerId) {
        Map<String, UUID> facilityReservations = reservations.get(facilityId);
        if (facilityReservations == null) {
            return;
        }

        facilityReservations.entrySet().removeIf(entry -> playerId.equals(entry.getValue()));
        if (facilityReservations.isEmpty()) {
            reservations.remove(facilityId);
        }
    }
}
