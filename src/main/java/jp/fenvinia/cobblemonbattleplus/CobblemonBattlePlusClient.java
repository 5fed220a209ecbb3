/*
 * Provides an empty client init hook, which does nothing when called.
 */
package jp.fenvinia.cobblemonbattleplus;

public final class CobblemonBattlePlusClient {
    private CobblemonBattlePlusClient() {
    }

    public static void init() {
    }
}
