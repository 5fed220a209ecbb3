// Stand-in for Minecraft (NBT values), not its API: only what the mod and the other stand-ins call.
package net.minecraft.nbt;

/** One NBT value; toString() is its SNBT text, which TagParser reads back. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** For contains(key, type): any of byte, short, int, long, float, double. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** A deep copy (immutable tags may return themselves). */
    Tag copy();

    /** Strings give their raw text; other tags their SNBT. */
    default String getAsString() {
        return toString();
    }
}
