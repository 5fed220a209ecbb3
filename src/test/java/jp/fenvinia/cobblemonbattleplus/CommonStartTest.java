/*
 * Boots the mod once through TestHost and checks three start-up outcomes on the shared server.
 * First, what gets registered. Second, that a trainer NPC's texture is set at spawn and kept
 * across an NBT save and load. Third, that display-text overrides are written out and that an edit
 * to them is picked up again. Each test that touches a config file puts it back in a finally
 * block, because every test in the JVM shares the server and its config folder.
 */
package jp.fenvinia.cobblemonbattleplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.gitlab.srcmc.rctapi.api.RCTApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import jp.fenvinia.cobblemonbattleplus.neoforge.CobblemonBattlePlusNeoForge;
import jp.fenvinia.cobblemonbattleplus.npc.TrainerNpcTextureHolder;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import dev.architectury.platform.Platform;

import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

class CommonStartTest {
    @Test
    void modStartsOnceWithItemsTabCommandsAndTrainerRegistry() {
        // The first launcher() call starts the server; later calls reuse the same one.
        MinecraftServer server = TestHost.launcher().server();
        // The message supplier is only evaluated on failure, so the collected mixin errors show in
        // the report.
        assertTrue(StandInLauncher.mixinErrors().isEmpty(), () -> "mixin errors: " + StandInLauncher.mixinErrors());
        // Exactly one instance of the NeoForge entry class may be among the loaded mods.
        assertEquals(1, TestHost.launcher().mods().stream().filter(CobblemonBattlePlusNeoForge.class::isInstance).count());
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("battle_plus_manager")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("trainer_npc_remover")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id("main")));
        // Both battlepoint and its short alias bp must exist as top-level command nodes.
        for (String root : new String[] {"battlefactory", "battletower", "battlerogue", "trainernpc", "battlepoint", "bp"}) {
            assertNotNull(server.getCommands().getDispatcher().getRoot().getChild(root), root);
        }
        // The trainer registry obtained under the mod's id must be bound to this very server
        // instance.
        assertEquals(server, RCTApi.getInstance(CobblemonBattlePlus.MOD_ID).getTrainerRegistry().getServer());
    }

    @Test
    void trainerTextureIsSetOnSpawnAndSurvivesEntitySaveAndLoad() throws Exception {
        ServerPlayer player = TestHost.join("Texture");
        // Moves far from the spots other tests use, so nearest() finds this test's NPC.
        player.teleportTo(-3000, 64, -3000);
        Path preset = Platform.getConfigFolder().resolve("cobblemonbattleplus/trainer_npc/presets/texturetest/ace.json");
        Files.createDirectories(preset.getParent());
        // A minimal preset with a display name, the texture path under test and a one-Pokémon
        // party; the spawn command names it as texturetest:ace after its folder and file name.
        Files.writeString(preset, "{\"display_name\": \"Ace\", \"texture_path\": \"cobblemonbattleplus:textures/npc/ace.png\","
            + " \"party\": [{\"species\": \"cobblemon:eevee\", \"level\": 10}]}");
        try {
            // The chat log is the failure message, so a refused spawn shows why.
            assertEquals(1, TestHost.run(player, "/trainernpc spawn texturetest:ace"), TestHost.chat(player));
        } finally {
            // The preset is deleted even if the spawn fails; the checks below need only the
            // spawned entity, not the file.
            Files.delete(preset);
        }
        NPCEntity npc = (NPCEntity) TestHost.nearest(player, TrainerNpcController::isTrainerNpc);
        // The cast works because the NPC class carries the mod's texture holder interface.
        assertEquals("cobblemonbattleplus:textures/npc/ace.png", ((TrainerNpcTextureHolder) npc).cbp$getTrainerTextureResource());

        // Rendering the tag to text and parsing it back checks that the texture also survives the
        // tag's text form.
        CompoundTag saved = TagParser.parseTag(npc.saveWithoutId(new CompoundTag()).toString());
        // The original is discarded so the loaded copy is the only entity holding the value.
        npc.discard();
        NPCEntity loaded = new NPCEntity(player.serverLevel());
        // Loading into a fresh entity shows the texture is read back from the tag, not left over
        // in memory.
        loaded.load(saved);
        assertEquals("cobblemonbattleplus:textures/npc/ace.png", ((TrainerNpcTextureHolder) loaded).cbp$getTrainerTextureResource());
    }

    @Test
    void displayTextOverridesAreWrittenAndAnEditShowsOnTheNextMessage() throws Exception {
        // Only makes sure the server is up before the config folder is used.
        TestHost.launcher();
        Path file = Platform.getConfigFolder().resolve("cobblemonbattleplus/display_text_overrides.json");
        // After load() the overrides file exists and already lists the tower starter key among its
        // defaults.
        DisplayTextConfig.load();
        assertTrue(Files.readString(file).contains("battle_tower.npc.starter"));

        String defaults = Files.readString(file);
        try {
            Files.writeString(file, "{\"overrides\": {\"battle_tower.npc.starter\": \"Tower Desk %s\"}}");
            // Each write gets a modification time later than the last (+5 s, +7 s, +10 s), so
            // every change is newer than what was read before.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            // The override's %s is filled with the argument: "Tower Desk %s" with 7 gives "Tower
            // Desk 7".
            assertEquals("Tower Desk 7", DisplayTextConfig.text("battle_tower.npc.starter", 7).getString());
            // A syntax error falls back to the default overrides until the file is fixed.
            Files.writeString(file, "{\"overrides\": {");
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 7000));
            assertEquals("バトルタワー 受付", DisplayTextConfig.text("battle_tower.npc.starter").getString());
        } finally {
            // Putting the defaults back with the latest timestamp leaves later tests reading the
            // default text.
            Files.writeString(file, defaults);
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 10000));
        }
    }

    private static ResourceLocation id(String path) {
        // Builds an id in the mod's namespace, e.g. id("main") for the creative tab.
        return ResourceLocation.fromNamespaceAndPath(CobblemonBattlePlus.MOD_ID, path);
    }
}
