// Stand-in for Minecraft's Util (host stub): the platform helper.
package net.minecraft;

import java.io.File;

public final class Util {
    private Util() {}

    public enum OS {
        LINUX;

        /** openFile: the host has no desktop to show the file in, so nothing opens. */
        public void m_137644_(File file) {}
    }

    /** getPlatform */
    public static OS m_137581_() {
        // Always LINUX whatever the host runs, unlike the game.
        return OS.LINUX;
    }
}
