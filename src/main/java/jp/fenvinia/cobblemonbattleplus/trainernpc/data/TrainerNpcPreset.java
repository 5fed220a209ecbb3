/*
 * Immutable, fully resolved trainer NPC settings built by TrainerNpcPresetLoader after defaults
 * and clamping are applied.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.data;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.resources.ResourceLocation;

/**
 * The three list components are immutable copies when built by the loader. ctbTeamId, texturePath
 * and battleMusic may be null.
 */
public record TrainerNpcPreset(
        ResourceLocation id,
        String displayName,
        String texturePath,
        ResourceLocation ctbTeamId,
        int level,
        String forcedResourceIdentifier,
        boolean nameVisible,
        boolean noAi,
        boolean invulnerable,
        boolean silent,
        boolean movable,
        String levelMode,
        int flatLevel,
        int opponentLevelBonus,
        String battleFormat,
        String battleMusic,
        int cooldownSeconds,
        boolean removeAfterBattle,
        boolean applyBattleDamage,
        List<BattleFactoryRentalEntry> party,
        List<String> playerWinCommands,
        List<String> playerLossCommands
) {
}
