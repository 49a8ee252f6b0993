// Stand-in for Minecraft's InteractionResultHolder (host stub).
package net.minecraft.world;

/**
 * No getter returns the held object, unlike the game's getObject; results use a nested enum.
 */
public class InteractionResultHolder<T> {
    public enum Result { SUCCESS, CONSUME, PASS, FAIL }

    private final Result result;
    private final T object;

    public InteractionResultHolder(Result result, T object) {
        this.result = result;
        this.object = object;
    }

    /** success */
    public static <T> InteractionResultHolder<T> m_19090_(T o) { return new InteractionResultHolder<>(Result.SUCCESS, o); }
    /** sidedSuccess */
    public static <T> InteractionResultHolder<T> m_19092_(T o, boolean client) { return new InteractionResultHolder<>(client ? Result.SUCCESS : Result.CONSUME, o); }
    /** pass */
    public static <T> InteractionResultHolder<T> m_19098_(T o) { return new InteractionResultHolder<>(Result.PASS, o); }
    /** fail */
    public static <T> InteractionResultHolder<T> m_19100_(T o) { return new InteractionResultHolder<>(Result.FAIL, o); }

    /** getResult */
    public Result m_19089_() { return result; }
}
