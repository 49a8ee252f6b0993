// Stand-in for Minecraft's AbstractWidget (host stub): a widget with bounds, a message, and the
// active/visible flags that decide whether a click reaches it. It draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private boolean focused;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** getX */
    public int m_252754_() { return x; }
    /** getY */
    public int m_252907_() { return y; }
    /** setY */
    public void m_253211_(int y) { this.y = y; }
    /** getWidth */
    public int m_5711_() { return width; }
    /** getHeight */
    public int m_93694_() { return height; }
    /** getMessage */
    public Component m_6035_() { return message; }
    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }

    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    @Override
    public boolean m_93696_() { return focused; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** mouseClicked: a left click on an active, visible widget runs its onClick. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mouseX, mouseY)) return false;
        // No click sound plays first, unlike the game.
        m_5716_(mouseX, mouseY);
        return true;
    }

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {}
}
