// Stand-in for Cobblemon (data tables), not its API: reads the small JSON tables in stubs/src/main/resources/cobblemon.
package com.cobblemon.mod.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CobblemonTables {
    private CobblemonTables() {
    }

    /** Reads /cobblemon/<file> from the classpath as a JSON array of objects. */
    public static List<JsonObject> read(String file) {
        String path = "/cobblemon/" + file;
        try (InputStream in = CobblemonTables.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing Cobblemon table " + path);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement element : array) {
                    rows.add(element.getAsJsonObject());
                }
                return rows;
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read Cobblemon table " + path, exception);
        }
    }

    /**
     * Table key of a name: namespace dropped, lowercased, only letters and digits kept, so
     * "cobblemon:Adamant" -> "adamant" and "Close Combat" -> "closecombat".
     */
    public static String key(String name) {
        if (name == null) {
            return "";
        }
        String key = name.trim().toLowerCase();
        int colon = key.indexOf(':');
        return (colon >= 0 ? key.substring(colon + 1) : key).replaceAll("[^a-z0-9]", "");
    }
}
