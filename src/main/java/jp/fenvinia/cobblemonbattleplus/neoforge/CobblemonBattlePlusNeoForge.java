/*
 * NeoForge entry point whose constructor, invoked by the loader for this mod id, runs the shared
 * initialization.
 */
package jp.fenvinia.cobblemonbattleplus.neoforge;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;

import net.neoforged.fml.common.Mod;

@Mod("cobblemonbattleplus")
public final class CobblemonBattlePlusNeoForge {
    public CobblemonBattlePlusNeoForge() {
        CobblemonBattlePlus.init();
    }
}
