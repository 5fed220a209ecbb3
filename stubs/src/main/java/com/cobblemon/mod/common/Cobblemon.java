// Stand-in for Cobblemon (mod entry), not its API: only what the mod and the launcher call.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.command.PcCommand;
import com.cobblemon.mod.common.command.PcSearchCommand;
import com.cobblemon.mod.common.command.PcTakeCommand;
import com.cobblemon.mod.common.command.PokeGiveCommand;
import com.cobblemon.mod.common.command.PokeboxCommand;
import com.cobblemon.mod.common.config.CobblemonConfig;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon");
    public static CobblemonConfig config = new CobblemonConfig();

    // Registries and events are JVM-wide, so they are filled only once
    private static boolean registered;

    private PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {
    }

    public PokemonStoreManager getStorage() {
        return storage;
    }

    /**
     * Called by the launcher for each server start: a fresh config and storage; the first call also
     * registers Cobblemon's items and sounds and its commands on CommandRegistrationEvent.
     */
    public static synchronized void initialize() {
        config = new CobblemonConfig();
        INSTANCE.storage = new PokemonStoreManager();
        if (registered) {
            return;
        }
        registered = true;
        CobblemonItems.register();
        CobblemonSounds.register();
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, environment) -> {
            PcCommand.INSTANCE.register(dispatcher);
            PcSearchCommand.INSTANCE.register(dispatcher);
            PcTakeCommand.INSTANCE.register(dispatcher);
            PokeboxCommand.INSTANCE.register(dispatcher);
            PokeGiveCommand.INSTANCE.register(dispatcher);
        });
        LOGGER.info("Cobblemon stand-in initialized");
    }
}
