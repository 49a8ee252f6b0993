// Stand-in for Minecraft's Font (host stub): text metrics of the default font, with every glyph
// six pixels wide (five plus one of spacing). It draws nothing.
package net.minecraft.client.gui;

public class Font {
    private static final int GLYPH_ADVANCE = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width (String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * GLYPH_ADVANCE;
    }
}
