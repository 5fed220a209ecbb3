// Stand-in for Architectury (platform folders), not its API: only what the mod calls.
package dev.architectury.platform;

import java.nio.file.Path;

public final class Platform {
    /** Set by the launcher; falls back to the working directory. */
    public static final String GAME_DIR_PROPERTY = "cobblemonbattleplus.gameDir";

    private Platform() {
    }

    public static Path getGameFolder() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, System.getProperty("user.dir"))).toAbsolutePath();
    }

    public static Path getConfigFolder() {
        return getGameFolder().resolve("config");
    }
}
