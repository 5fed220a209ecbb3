/*
 * Keeps each player's Battle Point balance in its own JSON file under the world's data folder,
 * named by UUID. Every operation reads the file fresh, and each change writes it straight back.
 * There is no in-memory cache, and a missing or empty file reads as zero. A corrupt file is
 * logged, deleted and treated as zero. I/O failures surface as IllegalStateException.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BattlePointStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(BattlePointStore.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public int getPoints(ServerPlayer player) {
        return load(player).points;
    }

    /**
     * Amounts of zero or less change nothing and just report the current balance.
     */
    public int addPoints(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return getPoints(player);
        }
        PointsJson points = load(player);
        points.points += amount;
        save(player, points);
        return points.points;
    }

    /**
     * Non-positive amounts succeed without touching the file. With a balance of 5, spending 7
     * returns false and leaves 5. Spending 5 saves 0 and returns true.
     */
    public boolean spendPoints(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return true;
        }
        PointsJson points = load(player);
        if (points.points < amount) {
            return false;
        }
        points.points -= amount;
        save(player, points);
        return true;
    }

    /**
     * Negative targets are clamped, so setting -3 stores 0. The file is always written, which
     * creates it if needed.
     */
    public int setPoints(ServerPlayer player, int amount) {
        PointsJson points = load(player);
        points.points = Math.max(0, amount);
        save(player, points);
        return points.points;
    }

    private PointsJson load(ServerPlayer player) {
        Path path = pointsPath(player);
        if (!Files.exists(path)) {
            return new PointsJson();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            PointsJson points = GSON.fromJson(reader, PointsJson.class);
            return points == null ? new PointsJson() : points;
        } catch (JsonParseException | IllegalStateException exception) {
            LOGGER.warn("Ignoring invalid Battle Points file for {} at {}", player.getUUID(), path, exception);
            deleteInvalidFile(path, "Battle Points", player);
            return new PointsJson();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Points for " + player.getUUID(), exception);
        }
    }

    private void save(ServerPlayer player, PointsJson points) {
        Path path = pointsPath(player);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(points, writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Points for " + player.getUUID(), exception);
        }
    }

    /**
     * Resolves to <world>/data/cobblemonbattleplus/battle_points/<uuid>.json.
     */
    private Path pointsPath(ServerPlayer player) {
        Path root = player.getServer().getWorldPath(LevelResource.ROOT);
        return root.resolve("data")
                .resolve("cobblemonbattleplus")
                .resolve("battle_points")
                .resolve(player.getUUID() + ".json");
    }

    /**
     * A failed delete is only logged, so the load still returns a zero balance.
     */
    private void deleteInvalidFile(Path path, String label, ServerPlayer player) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException deleteException) {
            LOGGER.warn("Failed to delete invalid {} file for {} at {}", label, player.getUUID(), path, deleteException);
        }
    }

    /**
     * Gson shape of the file. A missing "points" key leaves the default of 0.
     */
    private static final class PointsJson {
        int points;
    }
}
