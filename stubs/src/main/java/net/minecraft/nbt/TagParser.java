// Stand-in for Minecraft (SNBT reader), not its API: only what the mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads the SNBT text that Tag.toString() writes (and hand-written SNBT in the same syntax). */
public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** Parses one compound; anything but whitespace after it is an error. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) {
            throw parser.reader.error("Unexpected trailing data");
        }
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw reader.error("Expected value");
        }
        char c = reader.peek();
        if (c == '{') {
            return readStruct();
        }
        if (c == '[') {
            return readListOrArray();
        }
        return readTypedValue();
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw reader.error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw reader.error("Expected key");
            }
        }
        expect('}');
        return tag;
    }

    private String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw reader.error("Expected key");
        }
        return reader.readString();
    }

    private Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (reader.peek() == '"' || reader.peek() == '\'') {
            return StringTag.valueOf(reader.readQuotedString());
        }
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw reader.error("Expected value");
        }
        return type(text);
    }

    /** Unquoted text: a number when it has a number's shape, true/false as bytes, else a string. */
    private static Tag type(String text) {
        try {
            if (FLOAT.matcher(text).matches()) {
                return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            }
            if (BYTE.matcher(text).matches()) {
                return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            }
            if (LONG.matcher(text).matches()) {
                return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            }
            if (SHORT.matcher(text).matches()) {
                return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
            }
            if (INT.matcher(text).matches()) {
                return IntTag.valueOf(Integer.parseInt(text));
            }
            if (DOUBLE.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            }
            if (DOUBLE_NO_SUFFIX.matcher(text).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(text));
            }
        } catch (NumberFormatException ignored) {
            // Out of range for its type: kept as the text it is.
        }
        if ("true".equalsIgnoreCase(text)) {
            return ByteTag.valueOf((byte) 1);
        }
        if ("false".equalsIgnoreCase(text)) {
            return ByteTag.valueOf((byte) 0);
        }
        return StringTag.valueOf(text);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        if (reader.getRemaining().length() >= 3 && reader.getRemaining().charAt(2) == ';'
            && "BIL".indexOf(reader.getRemaining().charAt(1)) >= 0) {
            return readArray();
        }
        expect('[');
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = readValue();
            if (!list.isEmpty() && list.getElementType() != element.getId()) {
                reader.setCursor(start);
                throw reader.error("Can't insert tag of type " + element.getId() + " into list of type " + list.getElementType());
            }
            list.add(element);
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw reader.error("Expected value");
            }
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        char kind = reader.read();
        reader.read();
        reader.skipWhitespace();
        List<NumericTag> values = new ArrayList<>();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = readValue();
            byte wanted = kind == 'B' ? Tag.TAG_BYTE : kind == 'I' ? Tag.TAG_INT : Tag.TAG_LONG;
            if (element.getId() != wanted) {
                reader.setCursor(start);
                throw reader.error("Can't insert tag of type " + element.getId() + " into " + kind + " array");
            }
            values.add((NumericTag) element);
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw reader.error("Expected value");
            }
        }
        expect(']');
        if (kind == 'B') {
            byte[] data = new byte[values.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = values.get(i).getAsByte();
            }
            return new ByteArrayTag(data);
        }
        if (kind == 'I') {
            return new IntArrayTag(values.stream().mapToInt(NumericTag::getAsInt).toArray());
        }
        return new LongArrayTag(values.stream().mapToLong(NumericTag::getAsLong).toArray());
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) {
            throw reader.error("Expected '" + c + "'");
        }
        reader.skip();
    }
}
