// Stand-in for Cobblemon (abilities), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.abilities;

public class AbilityTemplate {
    private final String name;
    private final String displayName;

    public AbilityTemplate(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /** Lowercase id, for example "intimidate". */
    public String getName() {
        return name;
    }

    /** Readable name ("Intimidate"); the mod passes it to Component.translatable, which shows it as is. */
    public String getDisplayName() {
        // Cobblemon returns a translation key here.
        return displayName;
    }

    public Ability create() {
        return new Ability(this);
    }
}
