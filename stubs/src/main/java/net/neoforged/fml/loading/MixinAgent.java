// Stand-in for NeoForge's Mixin hookup (boots Mixin and applies it as a class-file transformer), not its API.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

/**
 * Boots the real Mixin library over the mixin configs named in every META-INF/neoforge.mods.toml ([[mixins]] config),
 * then transforms classes as the JVM loads them (an Instrumentation from ByteBuddyAgent).
 */
final class MixinAgent {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandIn/Mixin");
    // Classes that never hold mixin targets: the JDK, Mixin itself and this glue.
    private static final List<String> SKIPPED_PREFIXES = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/", "net/bytebuddy/", "org/slf4j/", "com/google/", "net/neoforged/fml/loading/");

    private static volatile boolean booted;
    private static IMixinTransformer transformer;
    private static Method defineClass;
    /** Failures inside the transformer: the JVM would drop them silently and load the class unmixed. */
    static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    // Classes Mixin generated (e.g. a mixin's nested records, moved next to the target), by internal name.
    private static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();

    private MixinAgent() {
    }

    static synchronized void boot() {
        if (booted) {
            return;
        }
        MixinBootstrap.init();
        List<String> configs = mixinConfigs();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        gotoDefaultPhase();
        IMixinTransformerFactory factory = StandInMixinService.transformerFactory();
        if (factory == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory; is StandInMixinService the active service?");
        }
        transformer = factory.createTransformer();
        // NeoForge applies mixins in its own loading path. Here a self-attached agent transforms
        // classes from any non-bootstrap class loader instead.
        Instrumentation instrumentation = ByteBuddyAgent.install();
        openJavaLang(instrumentation);
        instrumentation.addTransformer(new Transformer(), false);
        booted = true;
        reportTargetsLoadedTooEarly(instrumentation, configs);
        LOGGER.info("Mixin booted with configs {}", configs);
    }

    /** The [[mixins]] config names of every neoforge.mods.toml on the class path. */
    private static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> tomls = MixinAgent.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            for (URL toml : Collections.list(tomls)) {
                // NeoForge reads neoforge.mods.toml as TOML. Here it is scanned line by line, so
                // only a config = "..." line under a [[mixins]] header counts, and any later line
                // starting with "[" ends that table. For example, config = "mymod.mixins.json"
                // yields mymod.mixins.json.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                    boolean inMixins = false;
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.strip();
                        if (line.startsWith("[")) {
                            inMixins = line.equals("[[mixins]]");
                        } else if (inMixins && line.startsWith("config") && line.contains("=")) {
                            configs.add(line.substring(line.indexOf('=') + 1).strip().replace("\"", ""));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read META-INF/neoforge.mods.toml", e);
        }
        if (configs.isEmpty()) {
            LOGGER.warn("No [[mixins]] config in any META-INF/neoforge.mods.toml on the class path: no mixins apply");
        }
        return configs;
    }

    // A target class that was loaded before boot stays unmixed for good: say so instead of failing later in odd ways.
    private static void reportTargetsLoadedTooEarly(Instrumentation instrumentation, List<String> configs) {
        Set<String> targets = mixinTargets(configs);
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (targets.contains(loaded.getName())) {
                ERRORS.add(new IllegalStateException(loaded.getName() + " was loaded before Mixin booted; its mixins are not applied"));
                LOGGER.error("{} was loaded before Mixin booted; its mixins are not applied", loaded.getName());
            }
        }
    }

    /** The classes named by @Mixin on the common and server mixins of the configs (read from bytes, not loaded). */
    private static Set<String> mixinTargets(List<String> configs) {
        Set<String> targets = new HashSet<>();
        ClassLoader loader = MixinAgent.class.getClassLoader();
        for (String config : configs) {
            try (InputStream in = loader.getResourceAsStream(config)) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                String pkg = json.get("package").getAsString();
                for (String side : List.of("mixins", "server")) {
                    if (!json.has(side)) {
                        continue;
                    }
                    for (JsonElement mixin : json.getAsJsonArray(side)) {
                        String resource = (pkg + "." + mixin.getAsString()).replace('.', '/') + ".class";
                        try (InputStream bytes = loader.getResourceAsStream(resource)) {
                            ClassNode node = new ClassNode();
                            new ClassReader(bytes.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                            for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                                if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && annotation.values != null) {
                                    // Name/value pairs: "value" lists classes, "targets" names; others (priority...) are skipped.
                                    for (int i = 0; i < annotation.values.size(); i += 2) {
                                        Object key = annotation.values.get(i);
                                        if (key.equals("value") || key.equals("targets")) {
                                            for (Object target : (List<?>) annotation.values.get(i + 1)) {
                                                targets.add(target instanceof Type type ? type.getClassName() : target.toString().replace('/', '.'));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Cannot list the targets of {}", config, e);
            }
        }
        return targets;
    }

    // Mixin only selects and applies configs once the environment reaches DEFAULT; gotoPhase is package-private.
    private static void gotoDefaultPhase() {
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to the DEFAULT phase", e);
        }
    }

    // Generated classes must be defined in the target's own class loader, before the target first uses them.
    private static void openJavaLang(Instrumentation instrumentation) {
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
            Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        try {
            defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
                int.class, ProtectionDomain.class);
            defineClass.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach ClassLoader.defineClass", e);
        }
    }

    /** Defines every class Mixin generates that {@code bytes} refers to (and, in turn, those they refer to). */
    private static void defineGeneratedClasses(ClassLoader loader, ProtectionDomain domain, byte[] bytes) throws Exception {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            // Tag 7 is CONSTANT_Class; its item holds the index of the class's internal name.
            if (offset <= 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            String name = reader.readUTF8(offset, buffer);
            if (name == null || name.startsWith("[") || GENERATED.contains(name)) {
                continue;
            }
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
            if (generated == null) {
                continue;
            }
            GENERATED.add(name);
            defineClass.invoke(loader, name.replace('/', '.'), generated, 0, generated.length, domain);
            LOGGER.debug("Defined Mixin-generated class {}", name);
            defineGeneratedClasses(loader, domain, generated);
        }
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || classBeingRedefined != null || GENERATED.contains(className)) {
                return null;
            }
            for (String prefix : SKIPPED_PREFIXES) {
                if (className.startsWith(prefix)) {
                    return null;
                }
            }
            String name = className.replace('/', '.');
            try {
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                if (transformed == null || transformed == bytes) {
                    return null;
                }
                defineGeneratedClasses(loader, domain, transformed);
                return transformed;
            } catch (Throwable t) {
                // NeoForge stops loading when a required mixin fails. Here the class still loads
                // unmixed, and the failure is only logged and kept in ERRORS.
                ERRORS.add(new IllegalStateException("Mixin failed on " + name + ": " + t, t));
                LOGGER.error("Mixin failed on {}; the class loads without its mixins", name, t);
                return null;
            }
        }
    }
}
