/*
 * Pairs a facility id with an optional slot id; only a non-blank slot id marks a quick-startup
 * binding.
 */
package jp.fenvinia.cobblemonbattleplus.quickstartup;

public record QuickStartupBinding(String facilityId, String slotId) {
    public boolean isQuickStartup() {
        return slotId != null && !slotId.isBlank();
    }

    public static QuickStartupBinding none(String facilityId) {
        return new QuickStartupBinding(facilityId, null);
    }
}
