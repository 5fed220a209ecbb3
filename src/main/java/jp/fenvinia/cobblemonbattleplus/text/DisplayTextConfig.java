/*
 * Resolves display text by checking a JSON override file in the platform config folder before
 * falling back to the translation key. `text` calls `load`, which reuses the cached overrides
 * until the file's modification time changes, then rereads it through `loadFromDisk`. A non-blank
 * override is used as a `String.format` template filled with the call's arguments. When the file
 * is absent it is created holding the defaults. An empty or syntactically broken file yields the
 * defaults, and an I/O failure surfaces from `text` as `IllegalStateException`.
 */
package jp.fenvinia.cobblemonbattleplus.text;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class DisplayTextConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Holds the overrides last read, with the file's modification time at that read; the null
	 * check in `load` forces the first read.
	 */
	private static TextOverrides cached;
	private static long cachedModifiedAt = Long.MIN_VALUE;

	private DisplayTextConfig() {
	}

	/**
	 * A blank or absent override falls through to a translatable component with the same
	 * arguments, so the override file only needs the keys it changes.
	 */
	public static Component text(String key, Object... args) {
		TextOverrides overrides = load();
		String override = overrides.overrides().get(key);
		if (override != null && !override.isBlank()) {
			return Component.literal(formatOverride(override, args));
		}
		return Component.translatable(key, args);
	}

	public static TextOverrides load() {
		Path path = configPath();
		long modifiedAt = lastModified(path);
		if (cached == null || modifiedAt != cachedModifiedAt) {
			cached = loadFromDisk();
			// The time is read again after loading because `loadFromDisk` may just have created
			// the file; keeping the earlier missing-file value would make the next call reload.
			cachedModifiedAt = lastModified(path);
		}
		return cached;
	}

	/**
	 * Always rereads the file, ignoring whether its modification time changed.
	 */
	public static TextOverrides reload() {
		cached = loadFromDisk();
		cachedModifiedAt = lastModified(configPath());
		return cached;
	}

	/**
	 * Creates the file with the default overrides when absent; an empty JSON file parses to null
	 * and also yields the defaults, as does a file with a syntax error until it is fixed.
	 */
	private static TextOverrides loadFromDisk() {
		Path path = configPath();
		TextOverrides defaults = TextOverrides.defaults();
		try {
			Files.createDirectories(path.getParent());
			if (!Files.exists(path)) {
				try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
					GSON.toJson(defaults, writer);
				}
				return defaults;
			}

			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				TextOverrides loaded = GSON.fromJson(reader, TextOverrides.class);
				if (loaded == null) {
					return defaults;
				}
				return loaded.sanitized();
			}
		} catch (JsonSyntaxException exception) {
			return defaults;
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to load display text overrides", exception);
		}
	}

	/**
	 * Component arguments become their plain string and others go through `String.valueOf`, so "Hi
	 * %s" with a component reading "Ash" gives "Hi Ash"; a template that `String.format` rejects,
	 * such as "%d" with a string argument or too few arguments, is returned unformatted.
	 */
	private static String formatOverride(String template, Object... args) {
		Object[] normalized = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			normalized[i] = arg instanceof Component component
					? component.getString()
					: String.valueOf(arg);
		}
		try {
			return String.format(template, normalized);
		} catch (Exception ignored) {
			return template;
		}
	}

	/**
	 * A missing file and an unreadable timestamp both give `Long.MIN_VALUE`, so they compare equal
	 * to each other but differ from any real file time.
	 */
	private static long lastModified(Path path) {
		try {
			return Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : Long.MIN_VALUE;
		} catch (IOException ignored) {
			return Long.MIN_VALUE;
		}
	}

	private static Path configPath() {
		return Platform.getConfigFolder().resolve("cobblemonbattleplus").resolve("display_text_overrides.json");
	}

	public record TextOverrides(Map<String, String> overrides) {
		static TextOverrides defaults() {
			Map<String, String> values = new LinkedHashMap<>();
			values.put("battle_factory.npc.starter", "バトルファクトリー 受付");
			values.put("battle_factory.npc.counter", "バトルファクトリー カウンター");
			values.put("battle_factory.npc.shop", "BP 交換員");
			values.put("battle_tower.npc.starter", "バトルタワー 受付");
			values.put("battle_tower.npc.counter", "バトルタワー カウンター");
			return new TextOverrides(values);
		}

		/**
		 * Drops entries with a null or blank key or a null value and turns a null map into an
		 * empty one; empty-string values are kept but `text` treats them as absent.
		 */
		TextOverrides sanitized() {
			Map<String, String> values = new LinkedHashMap<>();
			if (overrides != null) {
				overrides.forEach((key, value) -> {
					if (key == null || key.isBlank() || value == null) {
						return;
					}
					values.put(key, value);
				});
			}
			return new TextOverrides(values);
		}
	}
}
