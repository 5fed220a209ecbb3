/*
 * Loads one tier's trainer opponents from JSON with Gson; each file holds a mob_pool and a
 * boss_pool of parties. load builds the resource path from the tier number, parses it into
 * TrainerPoolsFile, and converts both lists through toParties. toParties turns each party into a
 * TrainerParty of BattleFactoryRentalEntry members. The level override is passed down to every
 * member, and members follow the same level and default rules as rental entries. Missing or
 * unreadable files and empty pools throw IllegalStateException, while bad parties or members throw
 * JsonParseException.
 */
package jp.fenvinia.testmod.battlefactory.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

public final class BattleFactoryTrainerPools {
	private static final Gson GSON = new Gson();

	private BattleFactoryTrainerPools() {
	}

	public static TrainerPools load(class_3300 resourceManager, int levelOverride, int tier) {
		// Tier 3, for example, resolves to battle_factory/trainer_pools/tier_3.json. The tier
		// value is not range-checked, so an unknown tier fails only when the resource lookup comes
		// back empty.
		class_2960 poolId = class_2960.method_60655("cobblemonbattleplus", "battle_factory/trainer_pools/tier_" + tier + ".json");
		class_3298 resource = resourceManager.method_14486(poolId)
				.orElseThrow(() -> new IllegalStateException("Missing trainer pools resource: " + poolId));

		try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
			TrainerPoolsFile file = GSON.fromJson(reader, TrainerPoolsFile.class);
			if (file == null) {
				throw new IllegalStateException("Trainer pools resource is empty: " + poolId);
			}
			return new TrainerPools(
					toParties(file.mobPool, levelOverride, poolId),
					toParties(file.bossPool, levelOverride, poolId)
			);
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to read trainer pools: " + poolId, exception);
		}
	}

	private static List<TrainerParty> toParties(List<TrainerPartyJson> source, int levelOverride, class_2960 poolId) {
		// Both pools must be non-empty, so a file with a mob_pool but no boss_pool is rejected as
		// a whole.
		if (source == null || source.isEmpty()) {
			throw new IllegalStateException("Trainer pool is empty: " + poolId);
		}
		List<TrainerParty> entries = new ArrayList<>();
		for (TrainerPartyJson entry : source) {
			entries.add(entry.toParty(levelOverride));
		}
		return entries;
	}

	public record TrainerPools(
		List<TrainerParty> mobPool,
		List<TrainerParty> bossPool
	) {
	}

	public record TrainerParty(
		List<BattleFactoryRentalEntry> members
	) {
		/**
		 * The compact constructor swaps in an unmodifiable copy, so later changes to the list
		 * built in toParty cannot reach the record, and a null member throws.
		 */
		public TrainerParty {
			members = List.copyOf(members);
		}
	}

	private static final class TrainerPoolsFile {
		@SerializedName("mob_pool")
		List<TrainerPartyJson> mobPool;
		@SerializedName("boss_pool")
		List<TrainerPartyJson> bossPool;
	}

	private static final class TrainerPartyJson {
		List<TrainerPoolEntryJson> party;

		TrainerParty toParty(int levelOverride) {
			if (party == null || party.isEmpty()) {
				throw new JsonParseException("Battle Factory trainer party is empty");
			}
			List<BattleFactoryRentalEntry> members = new ArrayList<>();
			for (TrainerPoolEntryJson entry : party) {
				members.add(entry.toEntry(levelOverride));
			}
			return new TrainerParty(members);
		}
	}

	private static final class TrainerPoolEntryJson {
		String species;
		Integer level;
		String role;
		List<String> moves;
		String ability;
		String item;
		String nature;
		Map<String, Integer> ivs;
		Map<String, Integer> evs;
		@SerializedName("tera_type")
		String teraType;

		/**
		 * Level resolution matches rental entries: a positive override wins, and otherwise the
		 * entry's own level must be positive.
		 */
		BattleFactoryRentalEntry toEntry(int levelOverride) {
			if (species == null || species.isBlank()) {
				throw new JsonParseException("Battle Factory trainer pool entry is missing species");
			}
			if ((level == null || level <= 0) && levelOverride <= 0) {
				throw new JsonParseException("Battle Factory trainer pool entry has invalid level for species " + species);
			}

			int resolvedLevel = levelOverride > 0 ? levelOverride : level;

			return new BattleFactoryRentalEntry(
					class_2960.method_60654(species),
					resolvedLevel,
					role == null ? "general" : role,
					moves == null ? List.of() : List.copyOf(moves),
					ability,
					item,
					nature,
					ivs == null ? Map.of() : Map.copyOf(ivs),
					evs == null ? Map.of() : Map.copyOf(evs),
					teraType
			);
		}
	}
}
