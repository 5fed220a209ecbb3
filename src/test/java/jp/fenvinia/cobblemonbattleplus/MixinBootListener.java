package jp.fenvinia.cobblemonbattleplus;

import net.neoforged.fml.loading.StandInLauncher;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Applies the mod's mixins before JUnit discovery loads any test signature's types, as the host
 * would before the mod loads.
 */
public final class MixinBootListener implements LauncherSessionListener {
    /**
     * JUnit calls this once per launcher session, before any test class is loaded.
     */
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        StandInLauncher.bootMixins();
    }
}
