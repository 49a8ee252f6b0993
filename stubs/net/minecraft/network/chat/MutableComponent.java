// Stand-in for Minecraft's MutableComponent (host stub).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> styles = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component other) {
        siblings.add(other);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (literal != null) {
            sb.append(literal);
        } else {
            Object[] texts = new Object[args.length];
            for (int i = 0; i < args.length; i++) texts[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            // String.format throws on a stray or unmatched % sequence, where Minecraft shows the
            // raw text instead.
            sb.append(String.format(Language.getOrDefault(key), texts));
        }
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
