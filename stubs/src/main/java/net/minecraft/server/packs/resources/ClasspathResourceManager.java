// Stand-in for Minecraft (packs read from the classpath: the built-in data pack and resources), not its API.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads <top>/<namespace>/<path> ("data" for the server, "assets" for the client) from every
 * classpath root that has a <top> folder: directories (target/classes) and jars alike.
 */
public class ClasspathResourceManager implements ResourceManager {
    private static final Map<Path, FileSystem> JAR_FILE_SYSTEMS = new LinkedHashMap<>();

    private final String top;
    private final ClassLoader classLoader;

    public ClasspathResourceManager(String top) {
        this(top, ClasspathResourceManager.class.getClassLoader());
    }

    public ClasspathResourceManager(String top, ClassLoader classLoader) {
        this.top = top;
        this.classLoader = classLoader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String name = top + "/" + location.getNamespace() + "/" + location.getPath();
        // The class loader returns its first match in classpath order; Minecraft's resource
        // manager instead returns the file from the highest pack that has it.
        URL url = classLoader.getResource(name);
        if (url == null) {
            return Optional.empty();
        }
        // This stub's resource only knows how to open its bytes; Minecraft's Resource also records
        // the pack it came from and can read its metadata.
        return Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        // Sorted by id so the listing does not depend on file system order; the first root wins,
        // as getResource does.
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path root : roots()) {
            Path topDir = root.resolve(top);
            if (!Files.isDirectory(topDir)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(topDir)) {
                for (Path namespaceDir : namespaces.toList()) {
                    String namespace = trimSlash(namespaceDir.getFileName().toString());
                    Path start = namespaceDir.resolve(path);
                    if (!ResourceLocation.isValidNamespace(namespace) || !Files.isDirectory(start)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(start)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                            if (!ResourceLocation.isValidPath(relative)) {
                                continue;
                            }
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, relative);
                            if (filter.test(id) && !found.containsKey(id)) {
                                found.put(id, new Resource(() -> Files.newInputStream(file)));
                            }
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Failed to list " + top + "/*/" + path + " in " + root, exception);
            }
        }
        return found;
    }

    /** Classpath roots holding a <top> folder, in classpath order. */
    private List<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = classLoader.getResources(top);
            while (urls.hasMoreElements()) {
                Path root = rootOf(urls.nextElement());
                if (root != null) {
                    roots.add(root);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Failed to find " + top + " folders on the classpath", exception);
        }
        // Jars without directory entries are not found by getResources(top); look at the plain
        // classpath entries too.
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (entry.isBlank()) {
                continue;
            }
            Path path = Paths.get(entry);
            if (Files.isDirectory(path.resolve(top))) {
                roots.add(path.toAbsolutePath().normalize());
            } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                Path jarRoot = jarRoot(path);
                if (jarRoot != null && Files.isDirectory(jarRoot.resolve(top))) {
                    roots.add(jarRoot);
                }
            }
        }
        return new ArrayList<>(roots);
    }

    private Path rootOf(URL url) {
        try {
            if ("file".equals(url.getProtocol())) {
                return Paths.get(url.toURI()).getParent().toAbsolutePath().normalize();
            }
            if ("jar".equals(url.getProtocol())) {
                String spec = url.getPath();
                int separator = spec.indexOf("!/");
                if (separator < 0) {
                    return null;
                }
                return jarRoot(Paths.get(new URL(spec.substring(0, separator)).toURI()));
            }
        } catch (URISyntaxException | IOException exception) {
            throw new IllegalStateException("Unreadable classpath location " + url, exception);
        }
        return null;
    }

    private static synchronized Path jarRoot(Path jar) {
        Path key = jar.toAbsolutePath().normalize();
        FileSystem fileSystem = JAR_FILE_SYSTEMS.get(key);
        if (fileSystem == null) {
            try {
                fileSystem = FileSystems.newFileSystem(key, (ClassLoader) null);
            } catch (FileSystemAlreadyExistsException exception) {
                fileSystem = FileSystems.getFileSystem(java.net.URI.create("jar:" + key.toUri()));
            } catch (IOException exception) {
                return null;
            }
            JAR_FILE_SYSTEMS.put(key, fileSystem);
        }
        return fileSystem.getPath("/");
    }

    private static String trimSlash(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
