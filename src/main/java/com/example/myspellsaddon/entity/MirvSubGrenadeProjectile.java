package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * A mini grenade split off a bigger one (the dice roll grenade's split roll). It explodes on its
 * first impact, or after {@link #FUSE_TICKS} in the air, hurting every living entity but its
 * owner within {@link #RADIUS} for {@link #DAMAGE}.
 */
public class MirvSubGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Fixed values: every mini grenade hits for 12 within 2 blocks, whatever its parent's
     * settings.
     */
    private static final float DAMAGE = 12.0f;
    private static final float RADIUS = 2.0f;
    private static final int FUSE_TICKS = 60;

    private int ticksAlive = 0;

    public MirvSubGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /** A mini grenade of {@code owner}, which may be null for an ownerless parent. */
    public MirvSubGrenadeProjectile(Level level, LivingEntity owner) {
        this(ModEntities.MIRV_SUB_GRENADE.get(), level);
        // Without an owner nobody is spared, since the filter in explode then excludes nothing.
        if (owner != null) this.m_5602_(owner);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.DICE_ROLL_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_ && !m_213877_()) explode((ServerLevel) m_9236_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) return;
        // ticksAlive counts only calls that pass the guard above; after 60 of them without an
        // impact, the fuse goes off.
        if (++ticksAlive >= FUSE_TICKS) explode((ServerLevel) m_9236_());
    }

    private void explode(ServerLevel level) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        level.m_8767_(ParticleTypes.f_123759_, x, y, z, 12, RADIUS * 0.3, RADIUS * 0.3, RADIUS * 0.3, 0.05);
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        DamageSource source = m_269291_().m_269036_(this, owner);
        // The blast is a cube 4 blocks across, not a sphere, so a target near a corner, about 3.46
        // blocks away, still takes the full DAMAGE.
        AABB area = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        for (LivingEntity t : level.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            t.m_6469_(source, DAMAGE);
        }
        m_146870_();
    }
}
