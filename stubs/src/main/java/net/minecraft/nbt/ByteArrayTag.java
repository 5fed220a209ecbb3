// Stand-in for Minecraft (NBT byte array), not its API: only what the other stand-ins call.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        // Copies the array on the way in and on the way out; the game's tag keeps and returns the
        // caller's array instead.
        this.data = data.clone();
    }

    public byte[] getAsArray() {
        return data.clone();
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(data);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(data[i]).append("b");
        }
        return out.append(']').toString();
    }
}
