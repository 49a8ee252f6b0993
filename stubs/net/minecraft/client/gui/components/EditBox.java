// Stand-in for Minecraft's EditBox (host stub): a text field with its value, cursor, selection,
// length limit, filter and responder. Clicking focuses it; typed characters, Ctrl+A and Backspace
// edit it as in the game. It draws nothing.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_A = 65;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int MOD_CONTROL = 2;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setValue: a value the filter refuses is ignored; a long one is cut to the max length. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        onValueChange(text);
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
        highlightPos = Math.min(highlightPos, value.length());
    }

    /** insertText: replaces the selection, within the max length, if the filter accepts the result. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        // Unlike the game, the text is not first stripped of characters chat does not allow.
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String result = new StringBuilder(value).replace(start, end, insert).toString();
        if (!filter.test(result)) return;
        value = result;
        cursorPos = start + insert.length();
        highlightPos = cursorPos;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() {
        // The game also requires the box to be editable; this stub has no such flag.
        return f_93624_ && m_93696_();
    }

    /** mouseClicked: a click inside focuses the box (cursor at the end), a click outside unfocuses it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + width
                && mouseY >= m_252907_() && mouseY < m_252907_() + height;
        m_93692_(inside);
        if (!inside || button != 0) return false;
        // The game moves the cursor to the clicked character; here it always goes to the end.
        cursorPos = value.length();
        highlightPos = cursorPos;
        return true;
    }

    /** keyPressed: Ctrl+A selects all; Backspace and Delete remove the selection or one character. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        if (keyCode == KEY_A && (modifiers & MOD_CONTROL) != 0) {
            cursorPos = value.length();
            highlightPos = 0;
            return true;
        }
        if (keyCode == KEY_BACKSPACE || keyCode == KEY_DELETE) {
            if (cursorPos == highlightPos) {
                int to = cursorPos + (keyCode == KEY_BACKSPACE ? -1 : 1);
                if (to < 0 || to > value.length()) return true;
                highlightPos = to;
            }
            m_94164_("");
            return true;
        }
        return false;
    }

    /** charTyped: an allowed chat character is inserted at the cursor. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint == '\u00a7' || codePoint < ' ' || codePoint == 127) return false;
        m_94164_(Character.toString(codePoint));
        return true;
    }
}
