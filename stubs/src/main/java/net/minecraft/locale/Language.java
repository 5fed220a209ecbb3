// Stand-in for Minecraft (the en_us translation table), not its API: only what the mod calls.
package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;

/** Every assets/<namespace>/lang/en_us.json on the classpath, merged (namespaces in id order). */
public final class Language {
    private static volatile Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                language = instance;
            }
        }
        return language;
    }

    private static Language load() {
        Map<String, String> translations = new LinkedHashMap<>();
        Map<net.minecraft.resources.ResourceLocation, Resource> files = new ClasspathResourceManager("assets")
            .listResources("lang", id -> id.getPath().equals("lang/en_us.json"));
        for (Map.Entry<net.minecraft.resources.ResourceLocation, Resource> file : files.entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    // Values that are not primitives are skipped here, where the game's loader
                    // rejects the file. Strings are also kept as written, without the game's
                    // rewrite of unsupported specifiers such as %d into %s.
                    if (entry.getValue().isJsonPrimitive()) {
                        translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Failed to read " + file.getKey(), exception);
            } catch (RuntimeException exception) {
                throw new IllegalStateException("Malformed language file " + file.getKey(), exception);
            }
        }
        return new Language(translations);
    }

    /** The translation, or the key itself when no file has it. */
    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
