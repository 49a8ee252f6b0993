// Stand-in for Minecraft's DamageSources (host stub): the factories the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Each call makes a new source; the game keeps one generic, fall and magic.
 */
public class DamageSources {
    /** generic */
    public DamageSource m_269341_() { return new DamageSource("generic", null, null); }
    /** fall */
    public DamageSource m_268989_() { return new DamageSource("fall", null, null); }
    /** magic */
    public DamageSource m_269425_() { return new DamageSource("magic", null, null); }
    /** indirectMagic */
    public DamageSource m_269104_(Entity direct, Entity causing) { return new DamageSource("indirectMagic", direct, causing); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource("mob", mob, mob); }
    /** explosion */
    public DamageSource m_269036_(Entity source, Entity causing) { return new DamageSource("explosion", source, causing); }
}
