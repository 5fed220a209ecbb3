// Stand-in for Minecraft (chat text that can be appended to and styled), not its API: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /** Literal text, or null for a translatable component. */
    private final String text;
    private final String translationKey;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> formatting = new LinkedHashSet<>();

    private MutableComponent(String text, String translationKey, Object[] args) {
        this.text = text;
        this.translationKey = translationKey;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(Objects.requireNonNull(text, "text"), null, new Object[0]);
    }

    static MutableComponent ofTranslatable(String key, Object... args) {
        return new MutableComponent(null, Objects.requireNonNull(key, "key"), args == null ? new Object[0] : args.clone());
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        // Minecraft folds formats into one Style where a later colour replaces an earlier one;
        // this set keeps every format given, and equals compares it.
        formatting.addAll(Arrays.asList(formats));
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        formatting.add(format);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, translationKey, args.clone());
        copy.siblings.addAll(siblings);
        copy.formatting.addAll(formatting);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        out.append(text != null ? text : format(Language.getInstance().getOrDefault(translationKey), args));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** Fills %s, %d and %n$s / %n$d with the arguments (components rendered); %% is a percent sign. */
    static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                i++;
                continue;
            }
            char kind = template.charAt(i + 1);
            if (kind == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            // Minecraft accepts only %s and %%, and any other conversion such as %d leaves the
            // whole translation unfilled; this stub fills %d like %s.
            if (kind == 's' || kind == 'd') {
                out.append(argument(args, next++, template.substring(i, i + 2)));
                i += 2;
                continue;
            }
            int digitsEnd = i + 1;
            while (digitsEnd < template.length() && Character.isDigit(template.charAt(digitsEnd))) {
                digitsEnd++;
            }
            if (digitsEnd > i + 1 && digitsEnd + 1 < template.length() && template.charAt(digitsEnd) == '$'
                && (template.charAt(digitsEnd + 1) == 's' || template.charAt(digitsEnd + 1) == 'd')) {
                int index = Integer.parseInt(template.substring(i + 1, digitsEnd)) - 1;
                out.append(argument(args, index, template.substring(i, digitsEnd + 2)));
                i = digitsEnd + 2;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** A missing argument leaves its placeholder in place, so the gap is visible. */
    private static String argument(Object[] args, int index, String placeholder) {
        // Minecraft shows the whole template unfilled when an index is out of range, not just this
        // placeholder.
        if (index < 0 || index >= args.length) {
            return placeholder;
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent component
            && Objects.equals(text, component.text)
            && Objects.equals(translationKey, component.translationKey)
            && Arrays.equals(args, component.args)
            && siblings.equals(component.siblings)
            && formatting.equals(component.formatting);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translationKey, Arrays.hashCode(args), siblings, formatting);
    }

    /** The rendered text, which is what logs and the example console show. */
    @Override
    public String toString() {
        // Minecraft's toString gives a debug form with contents, siblings and style, not the
        // rendered text.
        return getString();
    }
}
