// Stand-in for Minecraft (chat text), not its API: only what the mod calls.
package net.minecraft.network.chat;

/** A piece of text: literal or translatable content, followed by its appended siblings. */
public interface Component {
    /** The plain text as an en_us client would show it. */
    String getString();

    /** A new mutable component with the same content, style and siblings. */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }
}
