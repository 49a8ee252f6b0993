// Stand-in for Minecraft's DamageSource (host stub): a damage type id and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String typeId;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(String typeId, Entity direct, Entity causing) {
        this.typeId = typeId;
        this.direct = direct;
        this.causing = causing;
    }

    /** getEntity: who caused it */
    public Entity m_7639_() { return causing; }

    @Override
    public String toString() {
        return "DamageSource(" + typeId + ")";
    }
}
