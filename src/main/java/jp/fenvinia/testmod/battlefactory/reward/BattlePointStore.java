/*
 * Keeps a running Battle Points total for each player in its own JSON file, under the directory
 * that player.method_5682().method_27050(class_5218.field_24188) returns. Each call reads the file
 * again and addPoints writes it back, so nothing is cached between calls, and a missing or empty
 * file counts as zero points.
 */
package jp.fenvinia.testmod.battlefactory.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3222;
import net.minecraft.class_5218;

public final class BattlePointStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public int getPoints(class_3222 player) {
        return load(player).points;
    }

    /**
     * Amounts of zero or less are ignored and leave the file untouched, so this method never
     * lowers the total; the return value is the total after the call.
     */
    public int addPoints(class_3222 player, int amount) {
        if (amount <= 0) {
            return getPoints(player);
        }

        PointsJson points = load(player);
        points.points += amount;
        save(player, points);
        return points.points;
    }

    private PointsJson load(class_3222 player) {
        Path path = pointsPath(player);
        if (!Files.exists(path)) {
            // When there is no file yet, a fresh PointsJson with points 0 is returned, and nothing
            // is written until a positive add.
            return new PointsJson();
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            PointsJson points = GSON.fromJson(reader, PointsJson.class);
            return points == null ? new PointsJson() : points;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Points for " + player.method_5667(), exception);
        }
    }

    private void save(class_3222 player, PointsJson points) {
        Path path = pointsPath(player);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(points, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Points for " + player.method_5667(), exception);
        }
    }

    private Path pointsPath(class_3222 player) {
        Path root = player.method_5682().method_27050(class_5218.field_24188);
        return root
                .resolve("data")
                .resolve("cobblemonbattleplus")
                .resolve("battle_points")
                .resolve(player.method_5667() + ".json");
    }

    private static final class PointsJson {
        int points;
    }
}
