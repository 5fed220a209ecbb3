// Stand-in for Minecraft (the server), not its API: only what the mod, the launcher and the other stand-ins call.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dev.architectury.event.events.common.TickEvent;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * One overworld, the online players, the command dispatcher and the built-in data pack. Ticks are
 * driven by the caller (tick()); tasks handed to execute() from any thread run on the next tick.
 */
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final Path gameDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final ResourceManager resourceManager;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        // Only the overworld exists here, so getLevel gives null for the nether and the end,
        // unlike the game, which always creates all three.
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.playerList = new PlayerList();
        this.commands = new Commands();
        this.resourceManager = new ClasspathResourceManager("data");
    }

    /**
     * One server tick: the tick count and each level's time advance, the queued tasks run, then
     * TickEvent.SERVER_POST fires.
     */
    public void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        // Only the tasks queued before this point run now; ones they queue wait for the next tick.
        for (int pending = pendingTasks.size(); pending > 0; pending--) {
            Runnable task = pendingTasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task on the server thread", exception);
            }
        }
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    /** Queues the task for the server thread (the next tick); safe from any thread. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level of that dimension, or null if this server has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** A place in the world folder; LevelResource.ROOT is <game dir>/world. */
    public Path getWorldPath(LevelResource resource) {
        return gameDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    /** The console: op level 4, no entity, at the world origin in the overworld; output goes to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), 4, "Server", this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
