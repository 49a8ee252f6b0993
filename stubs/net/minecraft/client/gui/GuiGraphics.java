// Stand-in for Minecraft's GuiGraphics (host stub): the draw calls of a frame. No rendering: they
// do nothing, and the text calls return where the text would end.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {}

    /** drawString (String) */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return x + font.m_92895_(text);
    }

    /** drawString (String, shadow flag) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92895_(text);
    }

    /** drawCenteredString (String) */
    public void m_280137_(Font font, String text, int x, int y, int color) {}

    /** drawCenteredString (Component) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {}
}
