// Stand-in for Minecraft's EntityDataSerializer (host stub).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** createAccessor */
    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
