package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime pellet of PELLET_ARC. It flies straight and explodes like an impact shot. Once it has
 * flown {@code spawnDistance} blocks it releases two arc pellets, one to each side: they keep
 * its speed and heading but bow out sideways, up to {@code arcAmplitude} blocks off its line at
 * the middle of their arc, and meet its line again after {@code arcDurationTicks}, where they
 * explode with {@code childDamage} and {@code childRadius} unless they hit something first.
 * Arc pellets spawn only for a living owner.
 */
public class CraftedPelletProjectile extends CraftedImpactProjectile {

    protected float spawnDistance = 5f;
    protected float arcAmplitude = 1.5f;
    protected int arcDurationTicks = 20;
    protected float childDamage = 6f;
    protected float childRadius = 1.5f;

    private double travelled = 0;
    private boolean released = false;

    // Set on an arc pellet only: where its arc starts, its motion per tick along the parent's
    // line, and the side it bows to (unit length).
    private boolean arcChild = false;
    private Vec3 arcOrigin;
    private Vec3 arcStep;
    private Vec3 arcSide;
    private int arcAge = 0;

    public CraftedPelletProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedPelletProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_PELLET.get(), shooter, level);
    }

    /**
     * The impact values, plus {@code spawnDistance}, {@code arcAmplitude},
     * {@code arcDurationTicks} (at least 1), {@code childDamage} and {@code childRadius}.
     */
    @Override
    public void configure(ParamValues values) {
        super.configure(values);
        this.spawnDistance = values.getFloat("spawnDistance", 5f);
        this.arcAmplitude = values.getFloat("arcAmplitude", 1.5f);
        this.arcDurationTicks = Math.max(1, values.getInt("arcDurationTicks", 20));
        this.childDamage = values.getFloat("childDamage", 6f);
        this.childRadius = values.getFloat("childRadius", 1.5f);
    }

    @Override
    protected float m_7139_() {
        return 0f;
    }

    @Override
    public void m_8119_() {
        if (arcChild && !m_9236_().f_46443_) {
            arcAge++;
            if (arcAge > arcDurationTicks) {
                explode((ServerLevel) m_9236_(), damage, radius);
                m_146870_();
                return;
            }
            // Aim this tick's move at the arc point for the new age.
            Vec3 next = arcOrigin.m_82549_(arcStep.m_82490_(arcAge))
                    .m_82549_(arcSide.m_82490_(arcAmplitude * Math.sin(Math.PI * arcAge / arcDurationTicks)));
            m_20256_(next.m_82546_(m_20182_()));
        }
        Vec3 before = m_20182_();
        super.m_8119_();
        if (arcChild || released || m_9236_().f_46443_ || m_213877_()) return;
        travelled += m_20182_().m_82554_(before);
        if (travelled >= spawnDistance) {
            released = true;
            releaseArcs((ServerLevel) m_9236_());
        }
    }

    private void releaseArcs(ServerLevel level) {
        LivingEntity owner = ownerLiving();
        Vec3 step = m_20184_();
        if (owner == null || step.m_82556_() < 1.0e-6) return;
        Vec3 side = GrenadeMath.perpendicularBasis(step)[0];
        Vec3 at = m_20182_();
        for (int sign = -1; sign <= 1; sign += 2) {
            CraftedPelletProjectile arc = new CraftedPelletProjectile(level, owner);
            arc.arcChild = true;
            arc.arcOrigin = at;
            arc.arcStep = step;
            arc.arcSide = side.m_82490_(sign);
            arc.arcAmplitude = arcAmplitude;
            arc.arcDurationTicks = arcDurationTicks;
            arc.maxFlightTicks = arcDurationTicks + 1;
            arc.damage = childDamage;
            arc.radius = childRadius;
            arc.visualItem = visualItem;
            arc.m_37446_(m_7846_());
            arc.setVisualScale(getVisualScale());
            arc.setModelId(getModelId());
            arc.impactParticle = impactParticle;
            arc.particleValues = particleValues;
            arc.school = school;
            arc.damageOverTime = damageOverTime;
            arc.dotDurationTicks = dotDurationTicks;
            arc.dotTickInterval = dotTickInterval;
            arc.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            arc.m_20256_(step);
            level.m_7967_(arc);
        }
    }
}
