package jp.fenvinia.cobblemonbattleplus.battlefactory.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static access to config/cobblemonbattleplus/battle_factory_shop.json; the class cannot be
 * instantiated.
 */
public final class BattlePointShopConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattlePointShopConfig.class);
    /**
     * Pretty printing keeps the rewritten file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path is resolved once, when the class loads.
     */
    private static final Path CONFIG_PATH = Platform.getConfigFolder()
            .resolve("cobblemonbattleplus")
            .resolve("battle_factory_shop.json");
    /**
     * The shop menu is a 9x6 chest, so every layout slot must be a container index from 0 to 53.
     */
    private static final int MENU_SIZE = 54;

    private BattlePointShopConfig() {
    }

    /**
     * Reads the shop config on every call (each shop open), so edits show without a restart. A
     * missing, empty or unparseable file is replaced by defaults and a valid one is rewritten
     * sanitized.
     */
    public static ShopValues load() {
        // Built first, so every fallback path returns exactly the values it saves.
        ShopValues defaults = ShopValues.defaults();
        if (!Files.exists(CONFIG_PATH)) {
            save(defaults);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            ShopValues loaded = GSON.fromJson(reader, ShopValues.class);
            if (loaded == null) {
                save(defaults);
                return defaults;
            }
            ShopValues sanitized = loaded.sanitized();
            // The file is rewritten with what is actually used, including a layout that was
            // replaced by the defaults.
            save(sanitized);
            return sanitized;
        } catch (JsonParseException | IllegalStateException exception) {
            LOGGER.warn("Invalid Battle Point shop config at {}, rewriting defaults", CONFIG_PATH, exception);
            save(defaults);
            return defaults;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Point shop config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * Nothing is cached, so reloading is a fresh read; it lets the reload command check and
     * rewrite the file at once rather than on the next shop open.
     */
    public static ShopValues reload() {
        return load();
    }

    /**
     * Creates the parent folders and truncates any existing file. A write failure surfaces as
     * IllegalStateException, including from load's fallback paths.
     */
    private static void save(ShopValues values) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(values, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Point shop config: " + CONFIG_PATH, exception);
        }
    }

    /**
     * Components missing from the file come back null from Gson, so sanitized() puts the default
     * entries or layout in their place.
     */
    public record ShopValues(List<ShopEntry> entries, Layout layout) {
        public static ShopValues defaults() {
            return new ShopValues(List.of(
                    new ShopEntry("minecraft:diamond", 1, 10),
                    new ShopEntry("minecraft:emerald", 4, 5),
                    new ShopEntry("minecraft:golden_apple", 1, 8),
                    new ShopEntry("minecraft:experience_bottle", 16, 6),
                    new ShopEntry("minecraft:ender_pearl", 4, 4)
            ), Layout.defaults());
        }

        /**
         * Null or id-less entries are dropped, counts are raised to at least 1 and costs to at least
         * 0. An unknown item id is kept: the menu shows it as a barrier and refuses to sell it.
         */
        public ShopValues sanitized() {
            List<ShopEntry> sanitizedEntries = new ArrayList<>();
            // A missing "entries" key gives the default products. An explicitly empty list stays
            // empty, and the shop then lists no products.
            List<ShopEntry> source = entries == null ? defaults().entries() : entries;
            for (ShopEntry entry : source) {
                if (entry == null || entry.item() == null || entry.item().isBlank()) {
                    continue;
                }
                // Example: {"item": " minecraft:diamond ", "count": 0, "cost": -5} becomes
                // ("minecraft:diamond", 1, 0).
                sanitizedEntries.add(new ShopEntry(entry.item().trim(), Math.max(1, entry.count()), Math.max(0, entry.cost())));
            }
            Layout sanitizedLayout = layout == null ? Layout.defaults() : layout.sanitized();
            // The returned lists are unmodifiable copies.
            return new ShopValues(List.copyOf(sanitizedEntries), sanitizedLayout);
        }
    }

    /**
     * One product: count items of the given id (e.g. "minecraft:diamond") for cost battle points
     * per bundle.
     */
    public record ShopEntry(String item, int count, int cost) {
    }

    /**
     * Container slot indices of the 9x6 shop. Products fill productSlots in order, one page at a
     * time.
     */
    public record Layout(
            int closeSlot,
            int previousPageSlot,
            int nextPageSlot,
            int pageInfoSlot,
            int battlePointsSlot,
            List<Integer> productSlots
    ) {
        /**
         * Points on the top row, products in rows 1 to 3 (columns 1 to 7, from 0) and the
         * controls on the bottom row.
         */
        public static Layout defaults() {
            // Slot index is row * 9 + column. 4 is the top row's middle. 45, 47, 49 and 53 are
            // bottom-row columns 0, 2, 4 and 8. The 21 product slots give 3 rows of 7 products per
            // page.
            return new Layout(49, 45, 53, 47, 4, List.of(
                    10, 11, 12, 13, 14, 15, 16,
                    19, 20, 21, 22, 23, 24, 25,
                    28, 29, 30, 31, 32, 33, 34
            ));
        }

        /**
         * A layout with a slot outside the menu or no product slots would break the menu (it
         * divides by the product slot count), so such a layout is replaced by the defaults.
         */
        public Layout sanitized() {
            // Only the range is checked. Duplicate slots, or a control slot that is also a product
            // slot, pass.
            boolean valid = inMenu(closeSlot) && inMenu(previousPageSlot) && inMenu(nextPageSlot)
                    && inMenu(pageInfoSlot) && inMenu(battlePointsSlot)
                    && productSlots != null && !productSlots.isEmpty();
            if (valid) {
                for (Integer slot : productSlots) {
                    // A null element comes from a JSON null inside the productSlots array.
                    if (slot == null || !inMenu(slot)) {
                        valid = false;
                        break;
                    }
                }
            }
            if (!valid) {
                LOGGER.warn("Invalid Battle Point shop layout in {}, using the default layout", CONFIG_PATH);
                return defaults();
            }
            return new Layout(closeSlot, previousPageSlot, nextPageSlot, pageInfoSlot, battlePointsSlot, List.copyOf(productSlots));
        }

        private static boolean inMenu(int slot) {
            return slot >= 0 && slot < MENU_SIZE;
        }
    }
}
