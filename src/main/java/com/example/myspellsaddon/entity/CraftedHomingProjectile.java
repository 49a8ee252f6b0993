package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A homing bolt (the spores of a spore bolt, the shots of a hive). It locks onto the living
 * entity, other than its owner, that lies most nearly ahead of its flight within
 * {@link #SEEK_RANGE}, so bolts fired toward different targets keep to their own, and each tick
 * turns its heading toward it by {@code turnStrength} at constant speed. It explodes like an
 * impact shot on its first hit, or where it is once {@code homingLifetimeTicks} run out.
 */
public class CraftedHomingProjectile extends CraftedImpactProjectile {

    /** How far a bolt looks for a target. */
    private static final double SEEK_RANGE = 24;

    protected float turnStrength = 0.3f;
    protected int lifetimeTicks = 80;

    private LivingEntity target;

    public CraftedHomingProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedHomingProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_HOMING.get(), shooter, level);
    }

    /** The impact values, plus {@code turnStrength} (0-1) and {@code homingLifetimeTicks} (at least 1). */
    @Override
    public void configure(ParamValues values) {
        super.configure(values);
        this.turnStrength = values.getFloat("turnStrength", 0.3f);
        this.lifetimeTicks = Math.max(1, values.getInt("homingLifetimeTicks", 80));
        this.maxFlightTicks = lifetimeTicks + 1;
    }

    /** Homing bolts fly straight between turns. */
    @Override
    protected float m_7139_() {
        return 0f;
    }

    @Override
    public void m_8119_() {
        // Steering comes first, so this tick's move already follows the new heading.
        if (!m_9236_().f_46443_) steer((ServerLevel) m_9236_());
        super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) return;
        if (impactParticle != null && ticksAlive % 2 == 0) {
            ((ServerLevel) m_9236_()).m_8767_(impactParticle, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0);
        }
        if (ticksAlive >= lifetimeTicks) {
            explode((ServerLevel) m_9236_(), damage, radius);
            m_146870_();
        }
    }

    private void steer(ServerLevel level) {
        Vec3 velocity = m_20184_();
        double speed = velocity.m_82553_();
        // A bolt at rest has no heading to turn.
        if (speed < 1.0e-4) return;
        if (target == null || !target.m_6084_()) target = pickTarget(level, velocity.m_82541_());
        if (target == null) return;
        Vec3 want = target.m_20191_().m_82399_().m_82546_(m_20182_());
        if (want.m_82556_() < 1.0e-6) return;
        Vec3 blended = velocity.m_82541_().m_82490_(1.0 - turnStrength).m_82549_(want.m_82541_().m_82490_(turnStrength));
        // Opposite headings can cancel out; the old course is kept then.
        if (blended.m_82556_() < 1.0e-6) return;
        m_20256_(blended.m_82541_().m_82490_(speed));
    }

    /** The candidate most nearly straight ahead; the nearer one wins a tie. */
    private LivingEntity pickTarget(ServerLevel level, Vec3 heading) {
        LivingEntity best = null;
        double bestAlign = -2, bestDist = Double.MAX_VALUE;
        for (LivingEntity c : SpellMakerUtil.gatherInRadius(level, m_20182_(), SEEK_RANGE, ownerLiving())) {
            Vec3 to = c.m_20191_().m_82399_().m_82546_(m_20182_());
            double dist = to.m_82553_();
            double align = dist < 1.0e-6 ? 1 : heading.m_82526_(to.m_82490_(1 / dist));
            if (align > bestAlign + 1.0e-6 || (Math.abs(align - bestAlign) <= 1.0e-6 && dist < bestDist)) {
                best = c;
                bestAlign = align;
                bestDist = dist;
            }
        }
        return best;
    }
}
