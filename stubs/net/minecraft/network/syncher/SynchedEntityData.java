// Stand-in for Minecraft's SynchedEntityData (host stub): an entity's synced values by accessor id;
// ids count up per class from where the superclass's left off.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer n = ID_COUNTS.get(c);
            if (n != null) {
                id = n;
                break;
            }
        }
        // No id cap here; Minecraft rejects ids above 254.
        ID_COUNTS.put(owner, id + 1);
        return serializer.m_135021_(id + 1);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        values.put(key.m_135015_(), value);
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.m_135015_())) throw new NullPointerException("Unknown data id " + key.m_135015_() + " in " + entity);
        // Only stores; Minecraft also marks changed values dirty and calls the entity's
        // onSyncedDataUpdated.
        values.put(key.m_135015_(), value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) throw new NullPointerException("Unknown data id " + key.m_135015_() + " in " + entity);
        return (T) values.get(key.m_135015_());
    }
}
