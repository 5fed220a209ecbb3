// Stand-in for RCT API (trainers), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.gitlab.srcmc.rctapi.api.models.TrainerModel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** NPC trainers by id. init(server) binds the registry to the running server and drops old entries. */
public class TrainerRegistry {
    private final Map<String, TrainerNPC> npcs = new LinkedHashMap<>();
    private MinecraftServer server;

    public TrainerRegistry() {
    }

    public synchronized void init(MinecraftServer server) {
        // Trainers registered for an earlier server are stale (their entities are gone).
        this.npcs.clear();
        this.server = server;
    }

    public synchronized MinecraftServer getServer() {
        return this.server;
    }

    /** Registers (or replaces) the trainer under the id and returns it. */
    public synchronized TrainerNPC registerNPC(String id, TrainerModel model) {
        TrainerNPC trainer = new TrainerNPC(id, model);
        this.npcs.put(id, trainer);
        return trainer;
    }

    /** Returns the removed trainer, or null when the id was not registered. */
    public synchronized TrainerNPC unregisterById(String id) {
        return this.npcs.remove(id);
    }

    public synchronized TrainerNPC getById(String id) {
        return this.npcs.get(id);
    }
}
