/*
 * Holds one party member's species, level, role, moves, ability, item, nature, IVs, EVs and tera
 * type; displayLabel shows species, level and an optional role.
 */
package jp.fenvinia.testmod.battlefactory.data;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public record BattleFactoryRentalEntry(
	class_2960 species,
	int level,
	String role,
	List<String> moves,
	String ability,
	String item,
	String nature,
	Map<String, Integer> ivs,
	Map<String, Integer> evs,
	String teraType
) {
	public String displayLabel() {
		return species + " Lv." + level + (role == null || role.isBlank() ? "" : " [" + role + "]");
	}
}
