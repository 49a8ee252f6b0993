// Stand-in for Minecraft's LightningBolt (host stub): strikes once, hurting what stands at it.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** setVisualOnly */
    public void m_20874_(boolean b) { visualOnly = b; }
    /** setCause */
    public void m_20879_(ServerPlayer player) { cause = player; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This bolt sets no blocks alight, unlike vanilla's, which can also start fires; it only
        // hurts and ignites entities, once.
        if (f_19797_ == 1 && !visualOnly && !m_9236_().f_46443_) {
            AABB box = new AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3, m_20185_() + 3, m_20186_() + 9, m_20189_() + 3);
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
                e.m_6469_(new net.minecraft.world.damagesource.DamageSource("lightningBolt", this, cause), 5f);
                e.m_20254_(8);
            }
        }
        if (f_19797_ >= 3) m_146870_();
    }
}
