// Stand-in for Cobblemon (NPC entities), not its API: only what the mod calls.
package com.cobblemon.mod.common.entity.npc;

public enum NPCPlayerModelType {
    DEFAULT,
    SLIM,
    NONE
}
