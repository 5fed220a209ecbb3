/*
 * Starts a battle between a player and a Cobblemon NPC through the RCT API and cleans up after it
 * ends. `startBattle` refuses when the player is already battling, the player-NPC cooldown is
 * active or the NPC is busy. Otherwise it marks the NPC busy in `TrainerNpcBattleTracker`, builds
 * the opponent's party from the preset, registers a temporary trainer and starts the battle. An
 * end handler applies results and schedules cleanup back on the server thread. That cleanup frees
 * the NPC, sets the cooldown in `TrainerNpcCooldownTracker`, stops the preset music, runs the win
 * or loss commands and may discard the NPC.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctapi.api.util.JTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.fenvinia.cobblemonbattleplus.battle.BattleLevelMode;
import jp.fenvinia.cobblemonbattleplus.battle.BattleLevelService;
import jp.fenvinia.cobblemonbattleplus.battle.BattlePartyRecallSupport;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPreset;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import kotlin.Unit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class TrainerNpcBattleService {
	/**
	 * Gap between the end handler and the cleanup; the NPC stays marked busy and no cooldown
	 * exists until it passes.
	 */
	private static final long BATTLE_END_CLEANUP_DELAY_SECONDS = 2L;

	private TrainerNpcBattleService() {
	}

	/**
	 * Returns false after messaging the player when refused or when the battle cannot be started
	 * or found, and true once it is running. The format and level mode are resolved before the NPC
	 * is marked busy, so an unknown format throws without leaving the NPC stuck.
	 */
	public static boolean startBattle(ServerPlayer player, NPCEntity npc, TrainerNpcPreset preset) {
		if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
			player.sendSystemMessage(Component.translatable("trainer_npc.message.player_in_battle"));
			return false;
		}

		long remainingSeconds = TrainerNpcCooldownTracker.getRemainingSeconds(player.getUUID(), npc.getUUID());
		if (remainingSeconds > 0L) {
			player.sendSystemMessage(Component.translatable("trainer_npc.message.cooldown_active", remainingSeconds));
			return false;
		}

		BattleFormat battleFormat = resolveBattleFormat(preset.battleFormat());
		BattleLevelMode levelMode = BattleLevelMode.fromString(preset.levelMode());
		BattleLevelService.BattleLevelConfiguration levelConfiguration = BattleLevelService.configure(battleFormat, levelMode, preset.flatLevel());

		// The add is atomic, so a second player reaching the same NPC gets the busy message; from
		// here every failure path must clear the mark.
		if (!TrainerNpcBattleTracker.tryMarkBattling(npc.getUUID())) {
			player.sendSystemMessage(Component.translatable("trainer_npc.message.npc_busy"));
			return false;
		}

		TrainerNpcController.facePlayer(npc, player);
		TrainerRegistry trainerRegistry = RCTApi.getInstance("cobblemonbattleplus").getTrainerRegistry();
		BattleManager battleManager = RCTApi.getInstance("cobblemonbattleplus").getBattleManager();
		// The nanosecond suffix keeps ids distinct across repeated battles with the same NPC,
		// since the previous trainer may still await its delayed unregistration.
		String trainerId = "trainer_npc_" + npc.getUUID() + "_" + System.nanoTime();
		try {
			List<BattleFactoryRentalEntry> opponentParty = resolveOpponentParty(preset, levelMode);
			List<Pokemon> opponentPokemon = applyNpcParty(npc, opponentParty, player);

			TrainerNPC opponentTrainer = trainerRegistry.registerNPC(trainerId, createTrainerModel(preset.displayName(), opponentPokemon));
			opponentTrainer.setEntity(npc);

			UUID battleId = battleManager.startBattle(
					List.of(new TrainerPlayer(player)),
					List.of(opponentTrainer),
					levelConfiguration.formatProvider(),
					levelConfiguration.rules()
			);

			if (battleId == null) {
				trainerRegistry.unregisterById(trainerId);
				TrainerNpcBattleTracker.clearBattling(npc.getUUID());
				player.sendSystemMessage(Component.translatable("trainer_npc.message.battle_start_failed"));
				return false;
			}

			PokemonBattle battle = BattleRegistry.getBattle(battleId);
			if (battle == null) {
				trainerRegistry.unregisterById(trainerId);
				TrainerNpcBattleTracker.clearBattling(npc.getUUID());
				player.sendSystemMessage(Component.translatable("trainer_npc.message.battle_resolve_failed"));
				return false;
			}

			// The winner check runs here while the ended battle is at hand. Battle damage is
			// copied back only when the preset asks for it and the level mode is NORMAL. Recall
			// animations start at once, before the delay.
			battle.getOnEndHandlers().add(endedBattle -> {
				boolean won = playerWon(endedBattle, player);
				if (preset.applyBattleDamage() && levelMode == BattleLevelMode.NORMAL) {
					BattlePartyRecallSupport.applyPlayerBattleResults(endedBattle, player);
				}
				BattlePartyRecallSupport.startNpcRecallAnimationsIfNeeded(endedBattle, npc);
				// The delayed executor runs off the server thread, so `server.execute` moves the
				// registry, entity and command work back onto it.
				CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(BATTLE_END_CLEANUP_DELAY_SECONDS, TimeUnit.SECONDS))
						.thenRun(() -> player.server.execute(() -> {
							trainerRegistry.unregisterById(trainerId);
							TrainerNpcBattleTracker.clearBattling(npc.getUUID());
							// The cooldown therefore starts about two seconds after the battle
							// ends, not when it began.
							TrainerNpcCooldownTracker.setCooldown(player.getUUID(), npc.getUUID(), preset.cooldownSeconds());
							stopBattleMusic(player, preset);
							executeResultCommands(player, npc, preset, won);
							if (preset.removeAfterBattle() && npc.isAlive()) {
								npc.discard();
							}
						}));
				return Unit.INSTANCE;
			});

			playBattleMusic(player, preset);
			player.sendSystemMessage(Component.translatable("trainer_npc.message.battle_started", preset.displayName()));
			return true;
		} catch (RuntimeException exception) {
			trainerRegistry.unregisterById(trainerId);
			TrainerNpcBattleTracker.clearBattling(npc.getUUID());
			throw exception;
		}
	}

	/**
	 * Matches winners by UUID rather than by actor object.
	 */
	private static boolean playerWon(PokemonBattle battle, ServerPlayer player) {
		return battle.getWinners().stream().anyMatch(actor -> actor.getUuid().equals(player.getUUID()));
	}

	private static TrainerModel createTrainerModel(String opponentName, List<Pokemon> pokemon) {
		List<PokemonModel> team = new ArrayList<>();
		for (Pokemon entry : pokemon) {
			team.add(new PokemonModel(entry));
		}
		return new TrainerModel(opponentName, JTO.of(RCTBattleAI::new), List.of(), team);
	}

	/**
	 * Fills party slots from 0 in entry order, creating each Pokémon with the challenging player
	 * passed to the factory. It installs the party on the NPC and returns the same Pokémon as an
	 * unmodifiable list for the trainer model.
	 */
	private static List<Pokemon> applyNpcParty(NPCEntity npc, List<BattleFactoryRentalEntry> entries, ServerPlayer player) {
		NPCPartyStore party = new NPCPartyStore(npc);
		List<Pokemon> pokemon = new ArrayList<>();
		int index = 0;
		for (BattleFactoryRentalEntry entry : entries) {
			Pokemon created = ConfiguredPokemonFactory.createPokemon(entry, player);
			party.set(index++, created);
			pokemon.add(created);
		}
		party.initialize();
		npc.setParty(party);
		return List.copyOf(pokemon);
	}

	/**
	 * Only FLAT_PLUS rewrites levels, to flatLevel plus the bonus clamped to 1..max level. For
	 * example, 50+5 gives 55, 98+5 with a maximum of 100 gives 100, and 1-3 gives 1.
	 */
	private static List<BattleFactoryRentalEntry> resolveOpponentParty(TrainerNpcPreset preset, BattleLevelMode levelMode) {
		if (levelMode != BattleLevelMode.FLAT_PLUS) {
			return preset.party();
		}

		int opponentLevel = Math.min(Cobblemon.config.getMaxPokemonLevel(), Math.max(1, preset.flatLevel() + preset.opponentLevelBonus()));
		return preset.party().stream()
				.map(entry -> withLevel(entry, opponentLevel))
				.toList();
	}

	/**
	 * Copies every field except the level, which is replaced.
	 */
	private static BattleFactoryRentalEntry withLevel(BattleFactoryRentalEntry entry, int level) {
		return new BattleFactoryRentalEntry(
				entry.species(),
				level,
				entry.role(),
				entry.form(),
				entry.aspects(),
				entry.moves(),
				entry.ability(),
				entry.item(),
				entry.nature(),
				entry.ivs(),
				entry.evs(),
				entry.teraType()
		);
	}

	/**
	 * Trimming and upper-casing let " x " match constant X. An unknown name is rethrown with the
	 * configured text in the message.
	 */
	private static BattleFormat resolveBattleFormat(String configuredFormat) {
		try {
			return BattleFormat.valueOf(configuredFormat.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			throw new IllegalArgumentException("Unknown trainer NPC battle format: " + configuredFormat, exception);
		}
	}

	private static void executeResultCommands(ServerPlayer player, NPCEntity npc, TrainerNpcPreset preset, boolean playerWon) {
		var commands = playerWon ? preset.playerWinCommands() : preset.playerLossCommands();
		executeCommands(player, npc, preset, commands);
	}

	/**
	 * Commands run with permission level 4 and suppressed output, at the player's level and
	 * position. Blank results after substitution are skipped and a leading slash is dropped, so
	 * "/say %player%" runs as "say PlayerOne".
	 */
	private static void executeCommands(ServerPlayer player, NPCEntity npc, TrainerNpcPreset preset, List<String> commands) {
		if (commands.isEmpty()) {
			return;
		}
		var source = player.getServer().createCommandSourceStack()
				.withSuppressedOutput()
				.withPermission(4)
				.withLevel(player.serverLevel())
				.withPosition(player.position());
		for (String command : commands) {
			String resolved = applyPlaceholders(command, player, npc, preset);
			if (resolved.isBlank()) {
				continue;
			}
			player.getServer().getCommands().performPrefixedCommand(source, stripLeadingSlash(resolved));
		}
	}

	/**
	 * "%player_uuid%" is not matched by the earlier "%player%" replacement because the underscore
	 * follows "player" where that pattern needs "%".
	 */
	private static String applyPlaceholders(String command, ServerPlayer player, NPCEntity npc, TrainerNpcPreset preset) {
		return command
				.replace("%player%", player.getScoreboardName())
				.replace("%player_uuid%", player.getUUID().toString())
				.replace("%npc_uuid%", npc.getUUID().toString())
				.replace("%npc_name%", preset.displayName())
				.replace("%preset%", preset.id().toString());
	}

	private static String stripLeadingSlash(String command) {
		return command.startsWith("/") ? command.substring(1) : command;
	}

	private static void playBattleMusic(ServerPlayer player, TrainerNpcPreset preset) {
		SoundEvent sound = resolveBattleMusic(preset);
		if (sound == null) {
			return;
		}
		// A stop with a null id silences every RECORDS sound first, so earlier music does not
		// overlap the battle track.
		player.connection.send(new ClientboundStopSoundPacket(null, SoundSource.RECORDS));
		player.playNotifySound(sound, SoundSource.RECORDS, 4.0F, 1.0F);
	}

	private static void stopBattleMusic(ServerPlayer player, TrainerNpcPreset preset) {
		var soundId = resolveBattleMusicId(preset);
		if (soundId == null) {
			return;
		}

		// Stops only this preset's track, leaving other records sounds untouched.
		player.connection.send(new ClientboundStopSoundPacket(soundId, SoundSource.RECORDS));
	}

	private static SoundEvent resolveBattleMusic(TrainerNpcPreset preset) {
		var soundId = resolveBattleMusicId(preset);
		if (soundId == null) {
			return null;
		}
		// An id absent from the sound registry yields null, so `playBattleMusic` plays nothing.
		return BuiltInRegistries.SOUND_EVENT.getOptional(soundId).orElse(null);
	}

	private static ResourceLocation resolveBattleMusicId(TrainerNpcPreset preset) {
		if (preset.battleMusic() != null && !preset.battleMusic().isBlank()) {
			// A malformed id plays nothing, like an unregistered one, and never fails a started battle.
			return ResourceLocation.tryParse(preset.battleMusic());
		}
		return null;
	}
}
