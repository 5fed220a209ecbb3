/*
 * Loads the rental list from one fixed JSON resource with Gson and turns each raw entry into an
 * immutable BattleFactoryRentalEntry. load finds the resource, parses it into RentalPoolFile, and
 * converts the entries in file order, passing the caller's level override down to toEntry. Every
 * failure is an unchecked exception: IllegalStateException for a missing, empty or unreadable
 * resource, and JsonParseException, which passes through uncaught, for a bad entry.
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

public final class BattleFactoryRentalPool {
	private static final Gson GSON = new Gson();
	private static final class_2960 POOL_ID = class_2960.method_60655("cobblemonbattleplus", "battle_factory/rental_pool.json");

	private BattleFactoryRentalPool() {
	}

	public static List<BattleFactoryRentalEntry> load(class_3300 resourceManager, int levelOverride) {
		class_3298 resource = resourceManager.method_14486(POOL_ID)
				.orElseThrow(() -> new IllegalStateException("Missing rental pool resource: " + POOL_ID));

		try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
			RentalPoolFile file = GSON.fromJson(reader, RentalPoolFile.class);
			if (file == null || file.entries == null || file.entries.isEmpty()) {
				throw new IllegalStateException("Rental pool is empty: " + POOL_ID);
			}

			List<BattleFactoryRentalEntry> entries = new ArrayList<>();
			for (RentalPoolEntryJson entry : file.entries) {
				entries.add(entry.toEntry(levelOverride));
			}
			return entries;
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to read rental pool: " + POOL_ID, exception);
		}
	}

	private static final class RentalPoolFile {
		List<RentalPoolEntryJson> entries;
	}

	private static final class RentalPoolEntryJson {
		String species;
		Integer level;
		@SerializedName("role")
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
		 * A positive levelOverride replaces every entry's own level; for example, an override of
		 * 50 turns a level-100 entry into level 50. With an override of 0 or less, the entry's own
		 * level must be positive, or this throws.
		 */
		BattleFactoryRentalEntry toEntry(int levelOverride) {
			if (species == null || species.isBlank()) {
				throw new JsonParseException("Battle Factory entry is missing species");
			}
			if ((level == null || level <= 0) && levelOverride <= 0) {
				throw new JsonParseException("Battle Factory entry has invalid level for species " + species);
			}

			int resolvedLevel = levelOverride > 0 ? levelOverride : level;

			// A null role becomes "general", but a blank role is kept as is and later left out by
			// displayLabel. Null lists and maps become empty, and the others are copied with
			// List.copyOf and Map.copyOf, which throw on null elements.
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
