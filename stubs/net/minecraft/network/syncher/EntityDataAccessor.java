// Stand-in for Minecraft's EntityDataAccessor (host stub).
package net.minecraft.network.syncher;

/**
 * Identity equality, unlike Minecraft's id-based one.
 */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    /** getId */
    public int m_135015_() { return id; }
}
