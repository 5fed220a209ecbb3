// Stand-in for Cobblemon (NPC classes), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The known NPC classes by identifier: cobblemon:standard, plus the cobblemon:dummy fallback. */
public final class NPCClasses {
    public static final NPCClasses INSTANCE = new NPCClasses();

    private final Map<ResourceLocation, NPCClass> classes = new LinkedHashMap<>();
    private final NPCClass dummy;

    private NPCClasses() {
        register(new NPCClass(ResourceLocation.fromNamespaceAndPath("cobblemon", "standard")));
        this.dummy = register(new NPCClass(ResourceLocation.fromNamespaceAndPath("cobblemon", "dummy")));
    }

    public synchronized NPCClass register(NPCClass npcClass) {
        this.classes.put(npcClass.getResourceIdentifier(), npcClass);
        return npcClass;
    }

    public synchronized NPCClass getByIdentifier(ResourceLocation identifier) {
        return this.classes.get(identifier);
    }

    /** A bare name is looked up in the cobblemon namespace; "ns:path" as given. Null when unknown. */
    public NPCClass getByName(String name) {
        ResourceLocation identifier = name.contains(":")
                ? ResourceLocation.parse(name)
                : ResourceLocation.fromNamespaceAndPath("cobblemon", name);
        return getByIdentifier(identifier);
    }

    /** The fallback class for NPCs whose class is unknown. */
    public NPCClass dummy() {
        return this.dummy;
    }
}
