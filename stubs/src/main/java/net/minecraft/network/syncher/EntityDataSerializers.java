// Stand-in for Minecraft (synced data value types), not its API: only what the mod and the stand-ins call.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = value -> value;
    public static final EntityDataSerializer<Float> FLOAT = value -> value;
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<String> STRING = value -> value;
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = value -> value;

    private EntityDataSerializers() {
    }
}
