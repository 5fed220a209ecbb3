// Stand-in for Cobblemon (events), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedPreEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class CobblemonEvents {
    /** Posted by the battle end for each winning Pokemon before it gains experience. */
    public static final EventObservable<ExperienceGainedPreEvent> EXPERIENCE_GAINED_EVENT_PRE = new EventObservable<>();

    private CobblemonEvents() {
    }
}
