// Stand-in for Cobblemon (abilities), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.abilities;

/** The ability a Pokemon holds, made from its template. */
public class Ability {
    private final AbilityTemplate template;

    public Ability(AbilityTemplate template) {
        this.template = template;
    }

    public String getName() {
        return template.getName();
    }

    public String getDisplayName() {
        return template.getDisplayName();
    }
}
