/*
 * Bundles a battle level, a list of offered rental entries, an optional preferred arena slot id
 * and a quick-startup flag. The list is copied in and returned as a read-only view, so it cannot
 * change through this class after construction.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

public final class BattleFactorySelection {
    private final int battleLevel;
    private final List<BattleFactoryRentalEntry> offeredRentals = new ArrayList<>();
    private final String preferredArenaSlotId;
    private final boolean quickStartup;

    public BattleFactorySelection(int battleLevel, List<BattleFactoryRentalEntry> offeredRentals) {
        // Without an arena preference or quick startup, the slot id is null and the flag is false.
        this(battleLevel, offeredRentals, null, false);
    }

    public BattleFactorySelection(
        int battleLevel,
        List<BattleFactoryRentalEntry> offeredRentals,
        String preferredArenaSlotId,
        boolean quickStartup
    ) {
        this.battleLevel = battleLevel;
        // Copies the entries so later changes to the caller's list do not alter the offer.
        this.offeredRentals.addAll(offeredRentals);
        this.preferredArenaSlotId = preferredArenaSlotId;
        this.quickStartup = quickStartup;
    }

    public int battleLevel() {
        return this.battleLevel;
    }

    public List<BattleFactoryRentalEntry> offeredRentals() {
        // Read-only view over the internal copy; any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(this.offeredRentals);
    }

    /**
     * May be null, as after the two-argument constructor.
     */
    public String preferredArenaSlotId() {
        return this.preferredArenaSlotId;
    }

    public boolean isQuickStartup() {
        return this.quickStartup;
    }
}
