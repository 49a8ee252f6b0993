// Stand-in for Minecraft's KeyMapping (host stub): a named key binding with its default key,
// counting the presses not yet consumed. The host has no controls screen, so the category that
// would group it there is not kept.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.defaultKey = keyCode;
    }

    /** getName: the translation key of the binding's name. */
    public String m_90860_() {
        return name;
    }

    /** Host: the key the binding is set to (its default). */
    public int defaultKey() {
        return defaultKey;
    }

    /** Host: the bound key is pressed once, as KeyMapping.click counts it for the game. */
    public void click() {
        clickCount++;
    }

    /** consumeClick: takes one press, if there is one. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
