// Stand-in for Mojang's Window (host stub): the game window's size in GUI pixels.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    /** Host: a window of {@code width} x {@code height} pixels shown at {@code guiScale}. */
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        // Integer division rounds down, while the game rounds up: a width of 1366 at scale 4 gives
        // 341 here and 342 in game.
        return width / guiScale;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return height / guiScale;
    }
}
