// Stand-in for NeoForge's loader (boots Mixin, constructs @Mod classes, runs the server stand-in), not its API.
package net.neoforged.fml.loading;

import com.cobblemon.mod.common.Cobblemon;
import com.mojang.authlib.GameProfile;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.platform.Platform;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's start, used by the example console and the tests: {@link #start(Path)} boots Mixin, constructs
 * Cobblemon and the {@code @Mod} classes, and starts a server; players then join, tick and quit through it.
 */
public final class StandInLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandIn/Launcher");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    // A mod is constructed once per JVM, as in a real game process; servers may be started several times.
    private static List<Object> mods;

    private final MinecraftServer server;

    private StandInLauncher(MinecraftServer server) {
        this.server = server;
    }

    /** Applies the mods' common mixins to every class loaded from now on. Call before any target class loads. */
    public static void bootMixins() {
        MixinAgent.boot();
    }

    /** Mixin failures (a class that loaded without its mixins) since boot; empty when all went well. */
    public static List<Throwable> mixinErrors() {
        return List.copyOf(MixinAgent.ERRORS);
    }

    /** Boots mixins, uses {@code gameDir} as the game folder, constructs the mods and starts a server. */
    public static synchronized StandInLauncher start(Path gameDir) {
        bootMixins();
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create game directory " + gameDir, e);
        }
        System.setProperty(Platform.GAME_DIR_PROPERTY, gameDir.toAbsolutePath().toString());
        Cobblemon.initialize();
        if (mods == null) {
            mods = constructMods();
        }
        MinecraftServer server = new MinecraftServer(gameDir);
        CommandRegistrationEvent.EVENT.invoker().register(server.getCommands().getDispatcher(),
            new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server);
        LOGGER.info("Server started in {} with mods {}", gameDir, mods);
        return new StandInLauncher(server);
    }

    public MinecraftServer server() {
        return server;
    }

    /** The constructed {@code @Mod} instances. */
    public List<Object> mods() {
        return Collections.unmodifiableList(mods);
    }

    /** A player joins (offline-mode UUID from the name, so it is the same after a restart); op means level 4. */
    public ServerPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.setPermissionLevel(op ? 4 : 0);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public void quit(ServerPlayer player) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        server.getPlayerList().remove(player);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    // Finds @Mod classes under every class-path root holding a neoforge.mods.toml (read with ASM, not loaded),
    // then constructs each with its no-argument constructor, in name order.
    private static List<Object> constructMods() {
        TreeSet<String> modClasses = new TreeSet<>();
        try {
            for (URL toml : Collections.list(StandInLauncher.class.getClassLoader().getResources(MODS_TOML))) {
                scanRoot(toml, modClasses);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan for @Mod classes", e);
        }
        List<Object> constructed = new ArrayList<>();
        for (String name : modClasses) {
            try {
                // Only a no-argument constructor is used here, while NeoForge's own loader can
                // also hand a mod's constructor its mod event bus, mod container and dist.
                constructed.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct mod class " + name, e);
            }
        }
        return constructed;
    }

    private static void scanRoot(URL toml, TreeSet<String> found) throws IOException {
        if (toml.getProtocol().equals("jar")) {
            String path = toml.getPath();
            try (JarFile jar = new JarFile(Path.of(new URL(path.substring(0, path.indexOf("!/"))).toURI()).toFile())) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (isCandidate(entry.getName())) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            check(in.readAllBytes(), found);
                        }
                    }
                }
            } catch (URISyntaxException e) {
                throw new IOException("Bad jar location " + toml, e);
            }
            return;
        }
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException("Bad location " + toml, e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (isCandidate(root.relativize(file).toString().replace('\\', '/'))) {
                    check(Files.readAllBytes(file), found);
                }
            }
        }
    }

    // Mixin classes must never be loaded directly, and are not mods.
    private static boolean isCandidate(String path) {
        return path.endsWith(".class") && !path.contains("/mixin/");
    }

    private static void check(byte[] bytes, TreeSet<String> found) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (node.visibleAnnotations != null) {
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (annotation.desc.equals(MOD_ANNOTATION)) {
                    found.add(node.name.replace('/', '.'));
                }
            }
        }
    }
}
