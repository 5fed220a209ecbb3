/*
 * Network payload carrying an entity UUID and a texture resource string, encoded as a UUID
 * followed by a UTF-8 string and identified by a fixed packet type id.
 */
package jp.fenvinia.cobblemonbattleplus.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TrainerNpcTexturePayload(UUID entityUuid, String textureResource) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TrainerNpcTexturePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonbattleplus", "trainer_npc_texture"));

    /**
     * The order of the codec entries fixes the wire order, UUID first and then the string, so both
     * ends must use the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainerNpcTexturePayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    TrainerNpcTexturePayload::entityUuid,
                    ByteBufCodecs.STRING_UTF8,
                    TrainerNpcTexturePayload::textureResource,
                    TrainerNpcTexturePayload::new);

    /**
     * Returns the shared TYPE constant that identifies this payload.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
