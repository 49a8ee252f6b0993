// Stand-in for Minecraft's Screen (host stub): a screen's widgets, focus and input routing. The
// client opens it with its size and font (Minecraft.m_91152_); clicks, keys and the mouse wheel go
// to its widgets as in the game. It draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    private static final int KEY_ESCAPE = 256;

    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean initialized;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init (Minecraft, int, int): takes the client's font and size, then builds the widgets. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) {
            m_169413_();
            m_7522_(null);
        }
        m_7856_();
        initialized = true;
    }

    /** init */
    protected void m_7856_() {}

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** removeWidget */
    protected void m_169411_(GuiEventListener listener) {
        renderables.remove(listener);
        children.remove(listener);
        if (focused == listener) m_7522_(null);
    }

    /** clearWidgets */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    /** children */
    public List<? extends GuiEventListener> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    /** setInitialFocus */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public void m_93692_(boolean focused) {}

    @Override
    public boolean m_93696_() {
        return true;
    }

    /** render: draws every widget. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {}

    /** mouseClicked: the first child that takes the click gets the focus. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                if (children.contains(child)) m_7522_(child);
                return true;
            }
        }
        return false;
    }

    /** mouseScrolled: goes to the child under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_5953_(mouseX, mouseY)) return child.m_6050_(mouseX, mouseY, delta);
        }
        return false;
    }

    /** keyPressed: Escape closes the screen; other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The game closes on Escape only if shouldCloseOnEsc allows it, and moves focus with Tab
        // and the arrow keys; this stub does neither.
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused child. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }
}
