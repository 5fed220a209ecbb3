/*
 * Stores each player's Battle Tower progress as one pretty-printed JSON file per player UUID under
 * the world's data folder, and builds leaderboards from those files. The public ServerPlayer
 * methods find the world root and UUID, then do a read-modify-write through the private load and
 * save. Each update returns the record it wrote. PlayerTowerRecord is immutable and changes only
 * through its with-copies, while RecordJson is the mutable shape Gson reads and writes. Nothing is
 * cached, so every call rereads the file and a later update sees any earlier save.
 */
package jp.fenvinia.cobblemonbattleplus.battletower;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class BattleTowerRecordStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Uses the current scoreboard name as the fallback, and load also stamps that name over
     * whatever name the file holds.
     */
    public PlayerTowerRecord load(ServerPlayer player) {
        return load(player.getServer().getWorldPath(LevelResource.ROOT), player.getUUID(), player.getScoreboardName());
    }

    /**
     * Stamps the current scoreboard name before writing, so the file keeps the name from the last
     * save; the leaderboard shows that name.
     */
    public void save(ServerPlayer player, PlayerTowerRecord record) {
        save(player.getServer().getWorldPath(LevelResource.ROOT), player.getUUID(), record.withPlayerName(player.getScoreboardName()));
    }

    /**
     * Any battleLevel other than 100 updates the level-50 field. Math.max keeps the best from
     * shrinking: with a stored best of 12 and a streak of 5, the record stays at 12.
     */
    public PlayerTowerRecord updateUnlimitedBest(ServerPlayer player, int battleLevel, int streak) {
        PlayerTowerRecord record = load(player);
        PlayerTowerRecord updated = battleLevel == 100
                ? record.withBestUnlimitedLevel100(Math.max(record.bestUnlimitedLevel100(), streak))
                : record.withBestUnlimitedLevel50(Math.max(record.bestUnlimitedLevel50(), streak));
        save(player, updated);
        return updated;
    }

    public PlayerTowerRecord updateNormalProgress(ServerPlayer player, int battleLevel, int streak, boolean cleared) {
        PlayerTowerRecord record = load(player);
        // The cleared flag is sticky because of the OR. Once it is true, a later call with
        // cleared=false leaves it true, while the best streak still only rises.
        PlayerTowerRecord updated = battleLevel == 100
                ? record.withBestNormalLevel100(Math.max(record.bestNormalLevel100(), streak)).withNormalLevel100Cleared(record.normalLevel100Cleared() || cleared)
                : record.withBestNormalLevel50(Math.max(record.bestNormalLevel50(), streak)).withNormalLevel50Cleared(record.normalLevel50Cleared() || cleared);
        save(player, updated);
        return updated;
    }

    /**
     * Unlimited mode at a level opens only after the normal mode at that same level has been
     * cleared. Any level other than 100 checks the level-50 flag.
     */
    public boolean isUnlimitedUnlocked(ServerPlayer player, int battleLevel) {
        PlayerTowerRecord record = load(player);
        return battleLevel == 100 ? record.normalLevel100Cleared() : record.normalLevel50Cleared();
    }

    /**
     * Reads every record file in the directory rather than going through load, so each entry keeps
     * the name stored in the file; a blank name appears as "Unknown".
     */
    public List<LeaderboardEntry> leaderboard(Path worldRoot, int battleLevel, int limit) {
        Path directory = recordsDirectory(worldRoot);
        if (!Files.exists(directory)) {
            return List.of();
        }

        List<LeaderboardEntry> entries = new ArrayList<>();
        // Files.list must be closed to release the directory handle, which is why it sits in
        // try-with-resources. Failing to list the directory turns into an IllegalStateException.
        try (Stream<Path> stream = Files.list(directory)) {
            // Only .json files count, so other files in the folder are ignored.
            stream.filter(path -> path.toString().endsWith(".json"))
                    .forEach(path -> {
                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            RecordJson json = GSON.fromJson(reader, RecordJson.class);
                            if (json == null) {
                                return;
                            }
                            PlayerTowerRecord record = json.toRecord();
                            int best = battleLevel == 100 ? record.bestUnlimitedLevel100() : record.bestUnlimitedLevel50();
                            // Players with no Unlimited run at this level (best 0 or less) are
                            // left off the board.
                            if (best <= 0) {
                                return;
                            }
                            entries.add(new LeaderboardEntry(record.playerName(), best));
                        } catch (IOException | JsonParseException ignored) {
                            // A truncated or malformed record leaves only that player off the board.
                        }
                    });
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load Battle Tower leaderboard", exception);
        }

        // Sorts by streak from highest to lowest and breaks ties by player name in ascending
        // order. A limit of 0 or less still returns up to one entry, because Math.max(0, 1) is 1.
        return entries.stream()
                .sorted(Comparator.comparingInt(LeaderboardEntry::streak).reversed().thenComparing(LeaderboardEntry::playerName))
                .limit(Math.max(limit, 1))
                .toList();
    }

    /**
     * A missing file or an empty one (Gson returns null) gives an all-zero record with nothing
     * cleared. A read failure becomes an IllegalStateException. Parse errors are not caught here,
     * unlike in the leaderboard.
     */
    private PlayerTowerRecord load(Path worldRoot, UUID playerId, String fallbackName) {
        Path path = recordPath(worldRoot, playerId);
        if (!Files.exists(path)) {
            return PlayerTowerRecord.empty(fallbackName);
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            RecordJson json = GSON.fromJson(reader, RecordJson.class);
            if (json == null) {
                return PlayerTowerRecord.empty(fallbackName);
            }
            return json.toRecord().withPlayerName(fallbackName);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read Battle Tower record for " + playerId, exception);
        }
    }

    private void save(Path worldRoot, UUID playerId, PlayerTowerRecord record) {
        Path path = recordPath(worldRoot, playerId);
        try {
            // Creates the records folder on the first save for a world. Without it, the writer
            // would fail because the parent directory does not exist.
            Files.createDirectories(path.getParent());
            // newBufferedWriter truncates any existing file, so each save replaces the whole
            // record.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(RecordJson.fromRecord(record), writer);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Battle Tower record for " + playerId, exception);
        }
    }

    /**
     * The file name is the UUID's string form plus ".json", which ties each player to exactly one
     * file.
     */
    private Path recordPath(Path worldRoot, UUID playerId) {
        return recordsDirectory(worldRoot).resolve(playerId + ".json");
    }

    private Path recordsDirectory(Path worldRoot) {
        return worldRoot.resolve("data").resolve("cobblemonbattleplus").resolve("battle_tower_records");
    }

    public record PlayerTowerRecord(
            String playerName,
            boolean normalLevel50Cleared,
            boolean normalLevel100Cleared,
            int bestNormalLevel50,
            int bestNormalLevel100,
            int bestUnlimitedLevel50,
            int bestUnlimitedLevel100
    ) {
        /**
         * The starting state for a player with no file: nothing cleared and all four bests at 0.
         */
        static PlayerTowerRecord empty(String playerName) {
            return new PlayerTowerRecord(playerName, false, false, 0, 0, 0, 0);
        }

        PlayerTowerRecord withPlayerName(String playerName) {
            return new PlayerTowerRecord(playerName, normalLevel50Cleared, normalLevel100Cleared, bestNormalLevel50, bestNormalLevel100, bestUnlimitedLevel50, bestUnlimitedLevel100);
        }

        PlayerTowerRecord withNormalLevel50Cleared(boolean value) {
            return new PlayerTowerRecord(playerName, value, normalLevel100Cleared, bestNormalLevel50, bestNormalLevel100, bestUnlimitedLevel50, bestUnlimitedLevel100);
        }

        PlayerTowerRecord withNormalLevel100Cleared(boolean value) {
            return new PlayerTowerRecord(playerName, normalLevel50Cleared, value, bestNormalLevel50, bestNormalLevel100, bestUnlimitedLevel50, bestUnlimitedLevel100);
        }

        PlayerTowerRecord withBestNormalLevel50(int value) {
            return new PlayerTowerRecord(playerName, normalLevel50Cleared, normalLevel100Cleared, value, bestNormalLevel100, bestUnlimitedLevel50, bestUnlimitedLevel100);
        }

        PlayerTowerRecord withBestNormalLevel100(int value) {
            return new PlayerTowerRecord(playerName, normalLevel50Cleared, normalLevel100Cleared, bestNormalLevel50, value, bestUnlimitedLevel50, bestUnlimitedLevel100);
        }

        PlayerTowerRecord withBestUnlimitedLevel50(int value) {
            return new PlayerTowerRecord(playerName, normalLevel50Cleared, normalLevel100Cleared, bestNormalLevel50, bestNormalLevel100, value, bestUnlimitedLevel100);
        }

        PlayerTowerRecord withBestUnlimitedLevel100(int value) {
            return new PlayerTowerRecord(playerName, normalLevel50Cleared, normalLevel100Cleared, bestNormalLevel50, bestNormalLevel100, bestUnlimitedLevel50, value);
        }
    }

    public record LeaderboardEntry(String playerName, int streak) {
    }

    /**
     * Gson fills these fields by reflection. Keys missing from the file keep Java's defaults of
     * false and 0, and a missing name is left null.
     */
    private static final class RecordJson {
        String playerName;
        boolean normalLevel50Cleared;
        boolean normalLevel100Cleared;
        int bestNormalLevel50;
        int bestNormalLevel100;
        int bestUnlimitedLevel50;
        int bestUnlimitedLevel100;

        static RecordJson fromRecord(PlayerTowerRecord record) {
            RecordJson json = new RecordJson();
            json.playerName = record.playerName();
            json.normalLevel50Cleared = record.normalLevel50Cleared();
            json.normalLevel100Cleared = record.normalLevel100Cleared();
            json.bestNormalLevel50 = record.bestNormalLevel50();
            json.bestNormalLevel100 = record.bestNormalLevel100();
            json.bestUnlimitedLevel50 = record.bestUnlimitedLevel50();
            json.bestUnlimitedLevel100 = record.bestUnlimitedLevel100();
            return json;
        }

        /**
         * Replaces a null or blank name with "Unknown". load then overwrites it, so this fallback
         * shows only on the leaderboard.
         */
        PlayerTowerRecord toRecord() {
            return new PlayerTowerRecord(
                    playerName == null || playerName.isBlank() ? "Unknown" : playerName,
                    normalLevel50Cleared,
                    normalLevel100Cleared,
                    bestNormalLevel50,
                    bestNormalLevel100,
                    bestUnlimitedLevel50,
                    bestUnlimitedLevel100
            );
        }
    }
}
