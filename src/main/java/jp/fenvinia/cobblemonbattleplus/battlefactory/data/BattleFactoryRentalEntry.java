/*
 * Immutable description of one Battle Factory rental Pokémon, its species, level and battle build,
 * which both pools produce; displayLabel renders it as one line.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record BattleFactoryRentalEntry(
        ResourceLocation species,
        int level,
        String role,
        String form,
        Set<String> aspects,
        List<String> moves,
        String ability,
        String item,
        String nature,
        Map<String, Integer> ivs,
        Map<String, Integer> evs,
        String teraType
) {

    /**
     * Form and role are added only when non-blank: species ns:foo at level 50 with form x and role
     * rental gives ns:foo Lv.50 {x} [rental].
     */
    public String displayLabel() {
        StringBuilder sb = new StringBuilder();
        sb.append(species).append(" Lv.").append(level);
        if (form != null && !form.isBlank()) {
            sb.append(" {").append(form).append('}');
        }
        if (role != null && !role.isBlank()) {
            sb.append(" [").append(role).append(']');
        }
        return sb.toString();
    }
}
