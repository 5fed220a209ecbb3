/*
 * Builds, reports on and removes small test facilities (a lobby joined to an arena hall) for the
 * Battle Factory and Battle Tower, placed around the calling player's position. Creation resolves
 * a slot id, derives a fixed layout from the player's block position, checks that the whole box is
 * air inside loaded chunks, then places blocks while remembering what each replaced, registers the
 * slot in BattleArenaConfig, spawns two NPCs carrying a facility- and slot-specific entity tag,
 * and teleports the player into the lobby. A runtime failure during that sequence removes the
 * tagged NPCs, the slot registration and the player's binding for the facility, and puts the
 * recorded blocks back. Talking to a tagged NPC stores a per-player binding in a static map shared
 * by every instance. Cleanup refuses while the slot is reserved, bound or referenced by a session,
 * and leaves the blocks standing.
 */
package jp.fenvinia.cobblemonbattleplus.quickstartup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaConfig;
import jp.fenvinia.cobblemonbattleplus.battle.arena.BattleArenaSlot;
import jp.fenvinia.cobblemonbattleplus.battlefactory.npc.BattleFactoryNpcController;
import jp.fenvinia.cobblemonbattleplus.battletower.npc.BattleTowerNpcController;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class QuickStartupService {
    /**
     * Entity tags take the form prefix + facility id + "." + slot id, e.g.
     * cobblemonbattleplus.quick_startup.battle_tower.quick_tower_1; bindFromNpc reads the slot id
     * back off the end.
     */
    private static final String ENTITY_TAG_PREFIX = "cobblemonbattleplus.quick_startup.";
    /**
     * Length bounds for a normalized id, enforced in normalizeId together with the allowed
     * character set.
     */
    private static final int MIN_ID_LENGTH = 1;
    private static final int MAX_ID_LENGTH = 32;
    /**
     * Keyed by player UUID, so a player holds at most one binding at a time; binding for a second
     * facility replaces the first.
     */
    private static final Map<UUID, QuickStartupBinding> PLAYER_BINDINGS = new ConcurrentHashMap<>();

    /**
     * The six public create, status and cleanup entry points only fix the facility and delegate to
     * the shared private implementations.
     */
    public OperationResult createBattleFactory(ServerPlayer player, String requestedId) {
        return create(player, Facility.BATTLE_FACTORY, requestedId);
    }

    public OperationResult createBattleTower(ServerPlayer player, String requestedId) {
        return create(player, Facility.BATTLE_TOWER, requestedId);
    }

    public OperationResult statusBattleFactory(String requestedId) {
        return status(Facility.BATTLE_FACTORY, requestedId);
    }

    public OperationResult statusBattleTower(String requestedId) {
        return status(Facility.BATTLE_TOWER, requestedId);
    }

    public OperationResult cleanupBattleFactory(ServerPlayer player, String requestedId) {
        return cleanup(player, Facility.BATTLE_FACTORY, requestedId);
    }

    public OperationResult cleanupBattleTower(ServerPlayer player, String requestedId) {
        return cleanup(player, Facility.BATTLE_TOWER, requestedId);
    }

    /**
     * Returns a binding with a null slot rather than null when the player has none or has one for
     * another facility, so the result is never null and isQuickStartup() can be called directly.
     */
    public QuickStartupBinding peekBinding(ServerPlayer player, String facilityId) {
        QuickStartupBinding binding = PLAYER_BINDINGS.get(player.getUUID());
        if (binding == null || !binding.facilityId().equals(facilityId)) {
            return QuickStartupBinding.none(facilityId);
        }
        return binding;
    }

    /**
     * Returning null from the remapping function deletes the entry, so only a binding for this
     * facility is removed and one for another facility is kept.
     */
    public void clearBinding(ServerPlayer player, String facilityId) {
        PLAYER_BINDINGS.computeIfPresent(player.getUUID(),
                (ignored, binding) -> binding.facilityId().equals(facilityId) ? null : binding);
    }

    /**
     * Drops the player's binding whatever its facility.
     */
    public void clearAllBindings(ServerPlayer player) {
        PLAYER_BINDINGS.remove(player.getUUID());
    }

    /**
     * Takes the first tag that starts with this facility's prefix and uses the rest as the slot
     * id, e.g. ...battle_factory.quick_factory_2 gives quick_factory_2. With no such tag, or a
     * slot that is missing or not marked quick startup, any binding for this facility is cleared
     * instead of stored, so an untagged NPC undoes an earlier quick binding.
     */
    public void bindFromNpc(ServerPlayer player, Entity entity, String facilityId) {
        String prefix = entityTagPrefix(facilityId);
        String slotId = entity.getTags().stream()
                .filter(tag -> tag.startsWith(prefix))
                .map(tag -> tag.substring(prefix.length()))
                .findFirst()
                .orElse(null);
        if (slotId == null) {
            clearBinding(player, facilityId);
            return;
        }

        BattleArenaSlot slot = BattleArenaConfig.loadFacilitySlot(facilityId, slotId);
        if (slot == null || !slot.quickStartup()) {
            clearBinding(player, facilityId);
            return;
        }

        // Stores the id as loaded from config rather than the raw tag text.
        PLAYER_BINDINGS.put(player.getUUID(), new QuickStartupBinding(facilityId, slot.id()));
    }

    /**
     * A null or blank id gets the next free generated id; anything else goes through normalizeId.
     * Both report problems by throwing IllegalArgumentException, whose message becomes the failure
     * result.
     */
    private OperationResult create(ServerPlayer player, Facility facility, String requestedId) {
        final String slotId;
        try {
            slotId = requestedId == null || requestedId.isBlank()
                    ? nextAvailableId(facility)
                    : normalizeId(requestedId);
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(exception.getMessage());
        }

        // The id is already lowercased here, so a requested 'Arena_1' is checked as 'arena_1'.
        if (BattleArenaConfig.hasSlot(facility.id(), slotId)) {
            return OperationResult.failure("アリーナ ID '" + slotId + "' はすでに使用されています。");
        }

        // Layout and validation come before any block changes, so a rejected area leaves the world
        // untouched.
        QuickStartupLayout layout = QuickStartupLayout.create(facility, slotId, player);
        String validationError = validateBuildArea(player.serverLevel(), layout);
        if (validationError != null) {
            return OperationResult.failure(validationError);
        }

        // Holds each touched position's original state in first-touch order; the catch block hands
        // it to restoreBlocks.
        Map<BlockPos, BlockState> previousBlocks = new LinkedHashMap<>();
        String tag = entityTag(facility.id(), slotId);
        try {
            // Blocks, then config, then NPCs: a later step can throw after earlier ones have taken
            // effect, and the catch block undoes all three.
            buildStructure(player.serverLevel(), layout, previousBlocks);
            BattleArenaConfig.registerQuickStartupSlot(facility.id(), layout.slot());
            spawnNpcs(player, layout, tag);

            // Teleports to the centre of the lobby spawn block (+0.5 on x and z) facing yaw 0.
            BlockPos lobbySpawn = layout.lobbySpawn();
            player.teleportTo(player.serverLevel(),
                    lobbySpawn.getX() + 0.5,
                    lobbySpawn.getY(),
                    lobbySpawn.getZ() + 0.5,
                    0.0F,
                    0.0F);
            return OperationResult.success(slotId, facility.displayName()
                    + " の Quick Startup 施設を生成しました。開始 NPC に話しかけてテストを開始してください。");
        } catch (RuntimeException exception) {
            // Roll back everything that was created before the failure
            removeTaggedNpcs(player, tag);
            // Runs even if registration never happened; its boolean result is not checked here.
            BattleArenaConfig.removeQuickStartupSlot(facility.id(), slotId);
            restoreBlocks(player.serverLevel(), previousBlocks);
            // Clears whatever binding the player holds for this facility, not just one for the new
            // slot.
            clearBinding(player, facility.id());
            return OperationResult.failure("Quick Startup の生成に失敗しました: " + exception.getMessage());
        }
    }

    /**
     * Unlike create, no id is generated: normalizeId rejects null, and a blank string trims to
     * length 0 and fails the length check.
     */
    private OperationResult status(Facility facility, String requestedId) {
        final String slotId;
        try {
            slotId = normalizeId(requestedId);
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(exception.getMessage());
        }

        BattleArenaSlot slot = BattleArenaConfig.loadFacilitySlot(facility.id(), slotId);
        if (slot == null || !slot.quickStartup()) {
            return OperationResult.failure("Quick Startup 施設 '" + slotId + "' は見つかりません。");
        }

        // Reservation comes from the shared arena manager and is shown as in use or waiting.
        boolean reserved = CobblemonBattlePlus.BATTLE_ARENAS.isSlotReserved(facility.id(), slot.id());
        BattleArenaSlot.SpawnPoint spawn = slot.playerSpawn();
        // Locale.ROOT keeps the decimal separator a dot, e.g. "12.5, 64.0, -3.5".
        return OperationResult.success(slot.id(), facility.displayName()
                + " Quick Startup [" + slot.id() + "] player=("
                + spawn.dimension() + " "
                + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", spawn.x(), spawn.y(), spawn.z()) + ")"
                + (reserved ? " [使用中]" : " [待機中]"));
    }

    /**
     * The in-use check runs before anything is removed; NPCs are then discarded before the config
     * entry is deleted, and the built blocks are never touched.
     */
    private OperationResult cleanup(ServerPlayer player, Facility facility, String requestedId) {
        final String slotId;
        try {
            slotId = normalizeId(requestedId);
        } catch (IllegalArgumentException exception) {
            return OperationResult.failure(exception.getMessage());
        }

        BattleArenaSlot slot = BattleArenaConfig.loadFacilitySlot(facility.id(), slotId);
        if (slot == null || !slot.quickStartup()) {
            return OperationResult.failure("Quick Startup 施設 '" + slotId + "' は見つかりません。");
        }
        // A reservation, any player's binding or a session pointing at the slot blocks removal.
        if (isQuickStartupInUse(facility, slot.id())) {
            return OperationResult.failure("この Quick Startup 施設は使用中のため削除できません。");
        }

        // Searches every level of the server, so tagged NPCs in any dimension are counted.
        int removedNpcs = removeTaggedNpcs(player, entityTag(facility.id(), slot.id()));
        if (!BattleArenaConfig.removeQuickStartupSlot(facility.id(), slot.id())) {
            return OperationResult.failure("Quick Startup 施設の設定を削除できませんでした。");
        }
        // Drops every player's binding to this slot, comparing slot ids case-insensitively.
        PLAYER_BINDINGS.entrySet().removeIf(entry -> entry.getValue().facilityId().equals(facility.id())
                && entry.getValue().slotId().equalsIgnoreCase(slot.id()));
        return OperationResult.success(slot.id(), "Quick Startup 施設 '" + slot.id()
                + "' の設定と NPC " + removedNpcs + " 体を削除しました。建物ブロックは残しています。");
    }

    /**
     * Tries quick_factory_1, quick_factory_2, ... (or quick_tower_N) and returns the first id the
     * config does not hold; after 9999 taken ids it throws, which create turns into a failure.
     * Generated ids already fit normalizeId's rules, e.g. quick_factory_9999 is 18 characters.
     */
    private String nextAvailableId(Facility facility) {
        String prefix = facility == Facility.BATTLE_FACTORY ? "quick_factory_" : "quick_tower_";
        for (int index = 1; index < 10000; index++) {
            String candidate = prefix + index;
            if (!BattleArenaConfig.hasSlot(facility.id(), candidate)) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Quick Startup 用の空き ID が見つかりません。");
    }

    /**
     * Checks in turn the arena reservation, all player bindings and, per facility, pending factory
     * quick-startup selections and active sessions whose preferred arena slot matches; the first
     * hit returns true.
     */
    private boolean isQuickStartupInUse(Facility facility, String slotId) {
        if (CobblemonBattlePlus.BATTLE_ARENAS.isSlotReserved(facility.id(), slotId)) {
            return true;
        }
        boolean bound = PLAYER_BINDINGS.values().stream()
                .anyMatch(binding -> binding.facilityId().equals(facility.id())
                        && slotId.equalsIgnoreCase(binding.slotId()));
        if (bound) {
            return true;
        }

        if (facility == Facility.BATTLE_FACTORY) {
            if (CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.hasQuickStartupSelection(slotId)) {
                return true;
            }
            return CobblemonBattlePlus.BATTLE_FACTORY_SESSIONS.activeSessions().stream()
                    .anyMatch(session -> slotId.equalsIgnoreCase(session.preferredArenaSlotId()));
        }

        return CobblemonBattlePlus.BATTLE_TOWER_SESSIONS.activeSessions().stream()
                .anyMatch(session -> slotId.equalsIgnoreCase(session.preferredArenaSlotId()));
    }

    /**
     * Trims and lowercases with Locale.ROOT, then requires 1 to 32 characters from a-z, 0-9, '_',
     * '.' and '-'; e.g. "  Tower-A " becomes "tower-a", while "tower a" fails on the space.
     */
    private String normalizeId(String input) {
        if (input == null) {
            throw new IllegalArgumentException("アリーナ ID を指定してください。");
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() < MIN_ID_LENGTH || normalized.length() > MAX_ID_LENGTH
                || !normalized.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("アリーナ ID には 1〜32 文字の英小文字・数字・._- だけを使用できます。");
        }
        return normalized;
    }

    /**
     * Returns a message to report, or null when the box can be built.
     */
    private String validateBuildArea(ServerLevel level, QuickStartupLayout layout) {
        // The roof must lie strictly below the max build height, which is itself one past the
        // highest buildable layer.
        if (layout.floorY() < level.getMinBuildHeight() || layout.roofY() >= level.getMaxBuildHeight()) {
            return "この高さには Quick Startup 施設を生成できません。";
        }
        // Chunk loading is checked at the two opposite corners of the box.
        if (!level.hasChunkAt(layout.min()) || !level.hasChunkAt(layout.max())) {
            return "生成予定範囲のチャンクが読み込まれていません。近づいてから再実行してください。";
        }

        // Every position of the 21 x 7 x 41 box, floor and roof layers included, must be air; a
        // single flower or torch anywhere inside rejects the build.
        for (int x = layout.min().getX(); x <= layout.max().getX(); x++) {
            for (int y = layout.floorY(); y <= layout.roofY(); y++) {
                for (int z = layout.min().getZ(); z <= layout.max().getZ(); z++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                        return "生成予定範囲にブロックがあります。十分に空いた場所で実行してください。";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every block goes through place(), so previousBlocks ends up holding the original state of
     * each position this method changes.
     */
    private void buildStructure(ServerLevel level, QuickStartupLayout layout, Map<BlockPos, BlockState> previousBlocks) {
        // The factory and tower differ only in their block palette; the geometry is shared.
        BlockState lobbyFloor = layout.facility() == Facility.BATTLE_FACTORY
                ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState arenaFloor = layout.facility() == Facility.BATTLE_FACTORY
                ? Blocks.SMOOTH_STONE.defaultBlockState()
                : Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState wall = layout.facility() == Facility.BATTLE_FACTORY
                ? Blocks.STONE_BRICKS.defaultBlockState()
                : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState roof = layout.facility() == Facility.BATTLE_FACTORY
                ? Blocks.QUARTZ_BLOCK.defaultBlockState()
                : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState light = layout.facility() == Facility.BATTLE_FACTORY
                ? Blocks.SEA_LANTERN.defaultBlockState()
                : Blocks.GLOWSTONE.defaultBlockState();

        // Floor and roof cover the full footprint; floor rows with z before arenaMinZ get the
        // lobby floor, the rest the arena floor.
        for (int x = layout.min().getX(); x <= layout.max().getX(); x++) {
            for (int z = layout.min().getZ(); z <= layout.max().getZ(); z++) {
                BlockState floor = z < layout.arenaMinZ() ? lobbyFloor : arenaFloor;
                place(level, previousBlocks, new BlockPos(x, layout.floorY(), z), floor);
                place(level, previousBlocks, new BlockPos(x, layout.roofY(), z), roof);
            }
        }

        // Outer walls fill the layers between floor and roof; the front wall at min z leaves a
        // doorway 3 wide (centerX-1 to centerX+1) and 2 high (floorY+1 and floorY+2).
        for (int y = layout.floorY() + 1; y < layout.roofY(); y++) {
            for (int z = layout.min().getZ(); z <= layout.max().getZ(); z++) {
                place(level, previousBlocks, new BlockPos(layout.min().getX(), y, z), wall);
                place(level, previousBlocks, new BlockPos(layout.max().getX(), y, z), wall);
            }

            for (int x = layout.min().getX(); x <= layout.max().getX(); x++) {
                boolean entrance = y <= layout.floorY() + 2 && Math.abs(x - layout.centerX()) <= 1;
                if (!entrance) {
                    place(level, previousBlocks, new BlockPos(x, y, layout.min().getZ()), wall);
                }
                place(level, previousBlocks, new BlockPos(x, y, layout.max().getZ()), wall);
            }
        }

        // The divider sits one row before the arena and spans only the interior x range, since the
        // side walls already cover its ends.
        int dividerZ = layout.arenaMinZ() - 1;
        for (int y = layout.floorY() + 1; y < layout.roofY(); y++) {
            for (int x = layout.min().getX() + 1; x < layout.max().getX(); x++) {
                // Leaves an opening where |x - centerX| <= 2 and y <= floorY+3, i.e. 5 wide and 3
                // high.
                if (Math.abs(x - layout.centerX()) > 2 || y > layout.floorY() + 3) {
                    place(level, previousBlocks, new BlockPos(x, y, dividerZ), wall);
                }
            }
        }

        // Lights sit at floorY+5, one below the roof: one in the lobby, two on the arena's centre
        // line and two flanking the arena 6 blocks off centre.
        placeLight(level, previousBlocks, layout.centerX(), layout.floorY() + 5, layout.min().getZ() + 4, light);
        placeLight(level, previousBlocks, layout.centerX(), layout.floorY() + 5, layout.arenaMinZ() + 4, light);
        placeLight(level, previousBlocks, layout.centerX(), layout.floorY() + 5, layout.max().getZ() - 4, light);
        placeLight(level, previousBlocks, layout.centerX() - 6, layout.floorY() + 5, layout.arenaMinZ() + 10, light);
        placeLight(level, previousBlocks, layout.centerX() + 6, layout.floorY() + 5, layout.arenaMinZ() + 10, light);
    }

    /**
     * Places the start NPC and the options NPC at block centres and passes the slot's tag to each;
     * bindFromNpc and removeTaggedNpcs later match on that tag.
     */
    private void spawnNpcs(ServerPlayer player, QuickStartupLayout layout, String quickStartupTag) {
        BlockPos starter = layout.starterNpc();
        BlockPos counter = layout.counterNpc();
        if (layout.facility() == Facility.BATTLE_FACTORY) {
            BattleFactoryNpcController.createQuickStartupStartNpc(player,
                    starter.getX() + 0.5, starter.getY(), starter.getZ() + 0.5, quickStartupTag);
            BattleFactoryNpcController.createQuickStartupOptionsNpc(player,
                    counter.getX() + 0.5, counter.getY(), counter.getZ() + 0.5, quickStartupTag);
            return;
        }

        BattleTowerNpcController.createQuickStartupStartNpc(player,
                starter.getX() + 0.5, starter.getY(), starter.getZ() + 0.5, quickStartupTag);
        BattleTowerNpcController.createQuickStartupOptionsNpc(player,
                counter.getX() + 0.5, counter.getY(), counter.getZ() + 0.5, quickStartupTag);
    }

    /**
     * Returns 0 without searching when the player has no server.
     */
    private int removeTaggedNpcs(ServerPlayer player, String quickStartupTag) {
        if (player.getServer() == null) {
            return 0;
        }

        int removed = 0;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            // The box spans ±2.9999984E7 on x and z and the level's build height, so the search
            // covers the whole level horizontally.
            AABB bounds = new AABB(-2.9999984E7, level.getMinBuildHeight(), -2.9999984E7,
                    2.9999984E7, level.getMaxBuildHeight(), 2.9999984E7);
            List<Entity> entities = level.getEntities((Entity) null, bounds,
                    candidate -> candidate.getTags().contains(quickStartupTag));
            // Each match is discarded and counted; the total across all levels is returned.
            for (Entity entity : entities) {
                entity.discard();
                removed++;
            }
        }
        return removed;
    }

    /**
     * putIfAbsent keeps the state from the first touch, so a position written twice, such as a
     * wall corner, still restores to its original block rather than the first wall. Flag 3 updates
     * neighbours and sends the change to clients.
     */
    private void place(ServerLevel level, Map<BlockPos, BlockState> previousBlocks, BlockPos pos, BlockState state) {
        previousBlocks.putIfAbsent(pos, level.getBlockState(pos));
        level.setBlock(pos, state, 3);
    }

    private void placeLight(ServerLevel level, Map<BlockPos, BlockState> previousBlocks,
            int x, int y, int z, BlockState light) {
        place(level, previousBlocks, new BlockPos(x, y, z), light);
    }

    /**
     * Writes the recorded states back in reverse order of first placement.
     */
    private void restoreBlocks(ServerLevel level, Map<BlockPos, BlockState> previousBlocks) {
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previousBlocks.entrySet());
        for (int index = entries.size() - 1; index >= 0; index--) {
            Map.Entry<BlockPos, BlockState> entry = entries.get(index);
            level.setBlock(entry.getKey(), entry.getValue(), 3);
        }
    }

    /**
     * E.g. facility battle_factory and slot quick_factory_1 give
     * cobblemonbattleplus.quick_startup.battle_factory.quick_factory_1.
     */
    private String entityTag(String facilityId, String slotId) {
        return entityTagPrefix(facilityId) + slotId;
    }

    private String entityTagPrefix(String facilityId) {
        return ENTITY_TAG_PREFIX + facilityId + ".";
    }

    /**
     * Failures always carry a null slotId.
     */
    public record OperationResult(boolean success, String slotId, String message) {
        public static OperationResult success(String slotId, String message) {
            return new OperationResult(true, slotId, message);
        }

        public static OperationResult failure(String message) {
            return new OperationResult(false, null, message);
        }
    }

    /**
     * Within this class id keys config, bindings and tags, while displayName appears only in
     * messages.
     */
    private enum Facility {
        BATTLE_FACTORY("battle_factory", "Battle Factory"),
        BATTLE_TOWER("battle_tower", "Battle Tower");

        private final String id;
        private final String displayName;

        Facility(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        String id() {
            return id;
        }

        String displayName() {
            return displayName;
        }
    }

    /**
     * Geometry of one generated facility together with the arena slot registered for it; centerX
     * is the player's x.
     */
    private record QuickStartupLayout(
            Facility facility,
            BattleArenaSlot slot,
            BlockPos min,
            BlockPos max,
            int floorY,
            int roofY,
            int arenaMinZ,
            int centerX,
            BlockPos lobbySpawn,
            BlockPos starterNpc,
            BlockPos counterNpc) {

        /**
         * From the player's block position (x, y, z): footprint x-10..x+10 and z-10..z+30, floor
         * at y, roof at y+6, arena from z+10; e.g. standing at z=100, the lobby covers z 90..109
         * and the arena z 110..130.
         */
        static QuickStartupLayout create(Facility facility, String slotId, ServerPlayer player) {
            BlockPos origin = player.blockPosition();
            int x = origin.getX();
            int y = origin.getY();
            int z = origin.getZ();
            int minX = x - 10;
            int maxX = x + 10;
            int minZ = z - 10;
            int maxZ = z + 30;
            int arenaMinZ = z + 10;
            int roofY = y + 6;

            ResourceLocation dimension = player.serverLevel().dimension().location();
            // Player and opponent face each other across the arena: the player at z+17.5 with yaw
            // 0, the opponent at z+26.5 with yaw 180, 9 blocks apart.
            BattleArenaSlot.SpawnPoint playerSpawn = new BattleArenaSlot.SpawnPoint(
                    dimension, x + 0.5, y + 1.0, z + 17.5, 0.0F, 0.0F);
            BattleArenaSlot.SpawnPoint opponentSpawn = new BattleArenaSlot.SpawnPoint(
                    dimension, x + 0.5, y + 1.0, z + 26.5, 180.0F, 0.0F);
            // Only the factory gets a waiting room, the arena and waiting-room boxes and a failure
            // spawn; the tower passes null for all four.
            BattleArenaSlot.SpawnPoint waitingRoom = facility == Facility.BATTLE_FACTORY
                    ? new BattleArenaSlot.SpawnPoint(dimension, x + 0.5, y + 1.0, z + 3.5, 0.0F, 0.0F)
                    : null;
            BattleArenaSlot.AreaBox arenaArea = facility == Facility.BATTLE_FACTORY
                    ? new BattleArenaSlot.AreaBox(dimension, minX + 1.0, y, arenaMinZ, maxX, roofY, maxZ)
                    : null;
            BattleArenaSlot.AreaBox waitingRoomArea = facility == Facility.BATTLE_FACTORY
                    ? new BattleArenaSlot.AreaBox(dimension, minX + 1.0, y, minZ + 1.0, maxX, roofY, arenaMinZ - 1.0)
                    : null;
            BattleArenaSlot.SpawnPoint failureSpawn = facility == Facility.BATTLE_FACTORY
                    ? new BattleArenaSlot.SpawnPoint(dimension, x + 2.5, y + 1.0, z - 5.5, 0.0F, 0.0F)
                    : null;

            BattleArenaSlot slot = new BattleArenaSlot(
                    slotId,
                    playerSpawn,
                    opponentSpawn,
                    waitingRoom,
                    arenaArea,
                    waitingRoomArea,
                    failureSpawn,
                    true);
            // The lobby spawn and start NPC both stand at z-5, 4 blocks apart along x, while the
            // options NPC stands at z+3, still in the lobby before arenaMinZ.
            return new QuickStartupLayout(
                    facility,
                    slot,
                    new BlockPos(minX, y, minZ),
                    new BlockPos(maxX, roofY, maxZ),
                    y,
                    roofY,
                    arenaMinZ,
                    x,
                    new BlockPos(x + 2, y + 1, z - 5),
                    new BlockPos(x - 2, y + 1, z - 5),
                    new BlockPos(x + 2, y + 1, z + 3));
        }
    }
}
