package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime trap of TRAP. Thrown, it goes off at once on an entity it strikes; on a block it
 * settles and arms. An armed trap shimmers and waits until a living entity other than its owner
 * comes within {@code triggerRange}, then explodes like an impact shot (whose burst also sends
 * the trap's particle slots). A trap that is still there {@code maxLifetimeTicks} after its
 * throw fizzles out.
 */
public class CraftedTrapProjectile extends CraftedImpactProjectile {

    /**
     * Not clamped in configure, unlike maxLifetimeTicks.
     */
    protected float triggerRange = 2.5f;
    protected int maxLifetimeTicks = 2400;

    private boolean armed = false;
    /**
     * Set together with armed in impact, so it is non-null whenever armed is true; the armed
     * branch of m_8119_ relies on that.
     */
    private Vec3 pos;
    private int lifeTicks = 0;

    public CraftedTrapProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTrapProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TRAP.get(), shooter, level);
    }

    /** The impact values, plus {@code triggerRange} and {@code maxLifetimeTicks} (at least 1). */
    @Override
    public void configure(ParamValues values) {
        super.configure(values);
        this.triggerRange = values.getFloat("triggerRange", 2.5f);
        this.maxLifetimeTicks = Math.max(1, values.getInt("maxLifetimeTicks", 2400));
    }

    /** Whether the trap has settled and is waiting for a victim. */
    public boolean isArmed() {
        return armed;
    }

    @Override
    public void m_8119_() {
        // An armed trap skips the parent's handling and is put back at pos on every call, so it
        // stays exactly where it settled.
        if (!armed) {
            super.m_8119_();
        } else {
            m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        if (m_9236_().f_46443_ || m_213877_()) return;
        ServerLevel level = (ServerLevel) m_9236_();
        // lifeTicks counts from the throw, not from arming, so time spent in flight uses up the
        // same budget.
        if (++lifeTicks >= maxLifetimeTicks) {
            level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_(), m_20189_(), 4, 0.1, 0.1, 0.1, 0.01);
            m_146870_();
            return;
        }
        if (!armed) return;
        // The shimmer comes on every tenth counted call, just above the anchor point.
        if (impactParticle != null && lifeTicks % 10 == 0) {
            level.m_8767_(impactParticle, pos.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_, 2, 0.2, 0.05, 0.2, 0.0);
        }
        if (SpellMakerUtil.findNearestLiving(level, pos, triggerRange, ownerLiving()) != null) detonate(level);
    }

    @Override
    protected void impact(ServerLevel level, HitResult result) {
        // Only an entity hit goes off at once; any other result, such as a block, arms the trap.
        if (result instanceof EntityHitResult) {
            detonate(level);
            return;
        }
        armed = true;
        pos = anchor();
    }

    private void detonate(ServerLevel level) {
        explode(level, damage, radius);
        m_146870_();
    }
}
