// Stand-in for Minecraft's ThrowableProjectile (host stub): flies by its motion with drag and
// gravity, and reports what its path hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_146892_().f_82480_ - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    /** getGravity */
    protected float m_7139_() {
        return 0.03f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
            if (hit.m_6662_() != HitResult.Type.MISS) m_6532_(hit);
        }
        if (m_213877_()) return;
        Vec3 v = m_20184_();
        m_146884_(m_20182_().m_82549_(v));
        // Drag is always 0.99 here, whereas Minecraft's throwable slows by 0.8 per tick while in
        // water.
        v = v.m_82490_(0.99);
        if (!m_20068_()) v = v.m_82520_(0, -m_7139_(), 0);
        m_20256_(v);
    }
}
