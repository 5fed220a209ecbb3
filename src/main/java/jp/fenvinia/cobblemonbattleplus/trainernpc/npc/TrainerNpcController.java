/*
 * Spawns, finds, refreshes and removes trainer NPCs, and turns player clicks on them into battles.
 * Each spawned NPC carries two entity tags: a marker tag that every lookup filters on, and a
 * prefixed tag holding the preset id. Clicks and refreshes parse that id back and reload the
 * preset from the server's resources. registerInteractions must be called once to hook the click
 * handler and a server tick listener that turns idle trainer NPCs toward the nearest player. The
 * class has no fields of its own beyond constants, so all per-NPC data lives in the entity tags.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.npc.NPCClasses;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.entity.npc.NPCEntity;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jp.fenvinia.cobblemonbattleplus.CobblemonBattlePlus;
import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.npc.NpcTextureApplier;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.trainernpc.battle.TrainerNpcBattleService;
import jp.fenvinia.cobblemonbattleplus.trainernpc.battle.TrainerNpcBattleTracker;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPreset;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPresetLoader;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TrainerNpcController {
    public static final String TRAINER_NPC_TAG = "cobblemonbattleplus.trainer_npc";
    private static final String TRAINER_NPC_PRESET_TAG_PREFIX = "cobblemonbattleplus.trainer_npc_preset:";
    /**
     * Facing updates run on every 5th server tick, for example tick counts 0, 5 and 10, rather
     * than on every tick.
     */
    private static final int PLAYER_LOOK_UPDATE_INTERVAL_TICKS = 5;
    private static final double PLAYER_LOOK_RANGE = 8.0;
    /**
     * Squared so that checks compare directly with distanceToSqr; a range of 8 blocks gives 64.
     */
    private static final double PLAYER_LOOK_RANGE_SQR = PLAYER_LOOK_RANGE * PLAYER_LOOK_RANGE;

    private TrainerNpcController() {
    }

    public static void registerInteractions() {
        InteractionEvent.INTERACT_ENTITY.register((player, entity, hand) -> {
            // Clicks from the client side or from non-server players pass through untouched. From
            // here on, any click on a tagged entity is consumed with interruptTrue, even when
            // nothing else happens.
            if (player.level().isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return EventResult.pass();
            }
            if (!isTrainerNpc(entity)) {
                return EventResult.pass();
            }
            // Only the main hand acts; the off-hand event for the same click is consumed with no
            // effect.
            if (hand != InteractionHand.MAIN_HAND) {
                return EventResult.interruptTrue();
            }
            if (!(entity instanceof NPCEntity npc)) {
                return EventResult.interruptTrue();
            }
            // A repeat click by the same player on the same NPC within the tracker's window is
            // consumed before the remover and battle logic run.
            if (TrainerNpcInteractionTracker.shouldIgnore(serverPlayer.getUUID(), npc.getUUID())) {
                return EventResult.interruptTrue();
            }
            // Holding the remover item deletes the NPC instead of starting a battle; the message
            // reuses the count-based text with a count of 1.
            if (serverPlayer.getMainHandItem().is(CobblemonBattlePlus.TRAINER_NPC_REMOVER.get())) {
                npc.discard();
                serverPlayer.sendSystemMessage(Component.translatable("trainer_npc.message.remove_count", 1));
                return EventResult.interruptTrue();
            }
            // An NPC with the marker tag but no preset tag cannot battle and only gets an error
            // message.
            ResourceLocation presetId = getPresetId(npc).orElse(null);
            if (presetId == null) {
                serverPlayer.sendSystemMessage(Component.translatable("trainer_npc.message.missing_preset"));
                return EventResult.interruptTrue();
            }
            // The preset is reloaded from resources on every click, so a battle uses the current
            // preset data rather than data captured at spawn time.
            TrainerNpcPreset preset = TrainerNpcPresetLoader.load(serverPlayer.getServer().getResourceManager(), presetId);
            TrainerNpcBattleService.startBattle(serverPlayer, npc, preset);
            return EventResult.interruptTrue();
        });
        TickEvent.SERVER_POST.register(TrainerNpcController::updateNearbyPlayerFacing);
    }

    public static NPCEntity spawnTrainerNpc(ServerPlayer player, TrainerNpcPreset preset) {
        return spawnTrainerNpc(player.serverLevel(), player.position(), player.getYRot(), player, preset);
    }

    public static NPCEntity spawnTrainerNpcAt(Entity anchor, ServerPlayer referencePlayer, TrainerNpcPreset preset) {
        return spawnTrainerNpc(referencePlayer.serverLevel(), anchor.position(), anchor.getYRot(), referencePlayer, preset);
    }

    /**
     * Falls back to the dummy NPC class when "standard" is not registered. Tags, position,
     * identifier and party are set before addFreshEntity; the texture is applied only after the
     * entity is in the level.
     */
    private static NPCEntity spawnTrainerNpc(ServerLevel level, Vec3 position, float yRot, ServerPlayer referencePlayer, TrainerNpcPreset preset) {
        NPCEntity npc = new NPCEntity(level);
        NPCClass npcClass = NPCClasses.INSTANCE.getByName("standard");
        if (npcClass == null) {
            npcClass = NPCClasses.INSTANCE.dummy();
        }
        npc.setNpc(npcClass);
        npc.initialize(preset.level());
        npc.setCustomName(Component.literal(preset.displayName()));
        npc.setCustomNameVisible(preset.nameVisible());
        applyStationaryProtection(npc);
        npc.addTag(TRAINER_NPC_TAG);
        // For example, preset id a:b gives the tag "cobblemonbattleplus.trainer_npc_preset:a:b",
        // which getPresetId strips and parses back to a:b.
        npc.addTag(TRAINER_NPC_PRESET_TAG_PREFIX + preset.id());
        npc.moveTo(position.x, position.y, position.z, yRot, 0.0F);
        npc.setYHeadRot(yRot);
        npc.setYBodyRot(yRot);
        npc.setXRot(0.0F);
        // ResourceLocation.parse throws on a malformed identifier, so a bad preset value fails
        // here, before the entity is added to the level.
        npc.setForcedResourceIdentifier(ResourceLocation.parse(preset.forcedResourceIdentifier()));
        applyParty(npc, preset.party(), referencePlayer);
        level.addFreshEntity(npc);
        applyTexture(npc, preset);
        return npc;
    }

    /**
     * Discards every tagged entity, other than the player, whose box meets the player's box
     * inflated by radius, and returns how many were discarded. The area is a box, so corners reach
     * farther than radius.
     */
    public static int removeNearbyNpcs(ServerPlayer player, double radius) {
        List<Entity> npcs = player.serverLevel().getEntities(
                player,
                player.getBoundingBox().inflate(radius),
                TrainerNpcController::isTrainerNpc
        );
        for (Entity npc : npcs) {
            npc.discard();
        }
        return npcs.size();
    }

    /**
     * Among the tagged NPCEntity instances in the inflated box, returns the one with the smallest
     * squared distance; returns empty when there are none.
     */
    public static Optional<NPCEntity> findNearestNpc(ServerPlayer player, double radius) {
        return player.serverLevel().getEntities(
                        player,
                        player.getBoundingBox().inflate(radius),
                        entity -> entity instanceof NPCEntity npc && isTrainerNpc(npc)
                ).stream()
                .map(NPCEntity.class::cast)
                .min(Comparator.comparingDouble(npc -> npc.distanceToSqr(player)));
    }

    public static boolean removeNearestNpc(ServerPlayer player, double radius) {
        Optional<NPCEntity> nearestNpc = findNearestNpc(player, radius);
        nearestNpc.ifPresent(Entity::discard);
        return nearestNpc.isPresent();
    }

    /**
     * Replaces the nearest NPC with a fresh one built from the current preset, at the old NPC's
     * position and yaw. The new NPC is spawned before the old one is discarded, because
     * spawnTrainerNpcAt reads the old NPC's position. Throws IllegalStateException when the
     * nearest NPC has the marker tag but no preset tag.
     */
    public static Optional<NPCEntity> refreshNearestNpc(ServerPlayer player, double radius) {
        Optional<NPCEntity> nearestNpc = findNearestNpc(player, radius);
        if (nearestNpc.isEmpty()) {
            return Optional.empty();
        }
        NPCEntity oldNpc = nearestNpc.get();
        ResourceLocation presetId = getPresetId(oldNpc).orElseThrow(() -> new IllegalStateException("Missing preset tag"));
        TrainerNpcPreset preset = TrainerNpcPresetLoader.load(player.getServer().getResourceManager(), presetId);
        NPCEntity newNpc = spawnTrainerNpcAt(oldNpc, player, preset);
        oldNpc.discard();
        return Optional.of(newNpc);
    }

    public static boolean isTrainerNpc(Entity entity) {
        return entity.getTags().contains(TRAINER_NPC_TAG);
    }

    /**
     * Takes the first tag with the prefix and parses everything after the prefix as the id.
     */
    public static Optional<ResourceLocation> getPresetId(Entity entity) {
        return entity.getTags().stream()
                .filter(tag -> tag.startsWith(TRAINER_NPC_PRESET_TAG_PREFIX))
                .findFirst()
                .map(tag -> ResourceLocation.parse(tag.substring(TRAINER_NPC_PRESET_TAG_PREFIX.length())));
    }

    public static void facePlayer(NPCEntity npc, ServerPlayer player) {
        faceEntity(npc, player);
    }

    /**
     * Builds a map from each NPC to its closest qualifying player across all online players, then
     * turns each NPC once. Dead and spectating players are skipped, and NPCs that are currently
     * battling are left out.
     */
    private static void updateNearbyPlayerFacing(MinecraftServer server) {
        if (server.getTickCount() % PLAYER_LOOK_UPDATE_INTERVAL_TICKS != 0) {
            return;
        }
        Map<NPCEntity, ServerPlayer> nearestPlayers = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            List<Entity> nearbyEntities = player.serverLevel().getEntities(
                    player,
                    player.getBoundingBox().inflate(PLAYER_LOOK_RANGE),
                    entity -> entity instanceof NPCEntity npc
                            && isTrainerNpc(npc)
                            && !TrainerNpcBattleTracker.isBattling(npc.getUUID())
            );
            for (Entity entity : nearbyEntities) {
                NPCEntity npc = (NPCEntity) entity;
                double distanceSqr = npc.distanceToSqr(player);
                // The query area is a box, so this drops corner hits outside the 8-block sphere.
                // For example, an NPC offset by 7 blocks in both X and Z is about 9.9 blocks away
                // and is skipped.
                if (distanceSqr > PLAYER_LOOK_RANGE_SQR) {
                    continue;
                }
                ServerPlayer currentTarget = nearestPlayers.get(npc);
                // Uses a strict less-than, so on a tie the player seen first keeps the NPC.
                if (currentTarget == null || distanceSqr < npc.distanceToSqr(currentTarget)) {
                    nearestPlayers.put(npc, player);
                }
            }
        }
        for (Map.Entry<NPCEntity, ServerPlayer> entry : nearestPlayers.entrySet()) {
            faceEntity(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Turns the NPC only in the horizontal plane and always levels the pitch. When the target is
     * within 0.01 blocks horizontally, the direction is undefined, so only the pitch is reset.
     */
    private static void faceEntity(NPCEntity npc, Entity target) {
        double deltaX = target.getX() - npc.getX();
        double deltaZ = target.getZ() - npc.getZ();
        if (deltaX * deltaX + deltaZ * deltaZ < 0.0001D) {
            npc.setXRot(0.0F);
            return;
        }
        // atan2 measures the angle from +X, and subtracting 90 converts it to Minecraft yaw, where
        // 0 faces +Z. For a target straight along +Z, atan2 gives 90°, so yaw is 0; for a target
        // along +X, atan2 gives 0°, so yaw is -90, which faces +X.
        float yaw = (float) (Math.toDegrees(Math.atan2(deltaZ, deltaX)) - 90.0D);
        npc.setYRot(yaw);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setXRot(0.0F);
    }

    /**
     * Fills party slots from 0 upward in list order, building each Pokémon relative to
     * referencePlayer. initialize runs only after all slots are set.
     */
    private static void applyParty(NPCEntity npc, List<BattleFactoryRentalEntry> entries, ServerPlayer referencePlayer) {
        NPCPartyStore party = new NPCPartyStore(npc);
        int index = 0;
        for (BattleFactoryRentalEntry entry : entries) {
            party.set(index++, ConfiguredPokemonFactory.createPokemon(entry, referencePlayer));
        }
        party.initialize();
        npc.setParty(party);
    }

    private static void applyTexture(NPCEntity npc, TrainerNpcPreset preset) {
        NpcTextureApplier.applyTexture(npc, preset.texturePath(), preset.id().toString());
    }

    /**
     * Disables AI, damage, sounds and despawning, marks the NPC immovable and clears any velocity
     * so it stays where it was placed.
     */
    private static void applyStationaryProtection(NPCEntity npc) {
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        npc.setMovable(false);
        npc.setDeltaMovement(Vec3.ZERO);
    }
}
