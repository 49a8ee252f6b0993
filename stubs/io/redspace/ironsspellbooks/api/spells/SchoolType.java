// Stand-in for Iron's Spells' SchoolType (host stub): a school with its own damage type.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class SchoolType {
    private final ResourceLocation id;

    public SchoolType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** A magic damage source of this school, caused by the attacker through the direct entity. */
    public DamageSource getDamageSource(Entity projectile, Entity attacker) {
        return new DamageSource(id.m_135815_() + "_magic", projectile, attacker);
    }
}
