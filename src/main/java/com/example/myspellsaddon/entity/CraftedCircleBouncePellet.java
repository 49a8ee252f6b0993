package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime pellet of CIRCLE_BOUNCE: a slow ball whose heading turns by
 * {@code spinDegreesPerTick} around the vertical every tick, so it runs in circles. It bounces
 * off blocks, keeping {@link #BOUNCE_RESTITUTION} of its speed, up to {@code maxBounces} times
 * and explodes on the next block contact or on the first entity it hits. It passes through its
 * caster.
 */
public class CraftedCircleBouncePellet extends CraftedImpactProjectile {

    private static final float BOUNCE_RESTITUTION = 0.6f;

    protected int maxBounces = 4;
    protected float spinDegreesPerTick = 15f;

    private int bounces = 0;

    public CraftedCircleBouncePellet(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedCircleBouncePellet(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_CIRCLE_BOUNCE.get(), shooter, level);
    }

    /** The impact values, plus {@code maxBounces} (at least 0) and {@code spinDegreesPerTick}. */
    @Override
    public void configure(ParamValues values) {
        super.configure(values);
        // A negative count becomes 0, and then the first block contact explodes.
        this.maxBounces = Math.max(0, values.getInt("maxBounces", 4));
        this.spinDegreesPerTick = values.getFloat("spinDegreesPerTick", 15f);
    }

    @Override
    protected float m_7139_() {
        return 0.04f;
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // Turn the horizontal heading; the vertical motion is left to gravity and bounces.
            double a = Math.toRadians(spinDegreesPerTick);
            Vec3 v = m_20184_();
            double cos = Math.cos(a), sin = Math.sin(a);
            // This rotates the x and z components by the angle a.
            m_20334_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
        }
        super.m_8119_();
    }

    /** Never hits its own caster, which it circles around. */
    @Override
    protected boolean m_5603_(Entity target) {
        // The caster is excluded because the pellet circles back past it.
        return super.m_5603_(target) && target != m_19749_();
    }

    @Override
    protected void impact(ServerLevel level, HitResult result) {
        // Block hits bounce while bounces stay below maxBounces, while entity hits always explode.
        // With 4, the fifth block contact explodes.
        if (result instanceof BlockHitResult blockHit && bounces < maxBounces) {
            bounces++;
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            Vec3 v = m_20184_();
            // The velocity is mirrored off the face, v - 2(v·n)n, then scaled by 0.6. For example,
            // (0.3, -0.5, 0) on a top face becomes (0.18, 0.3, 0).
            m_20256_(v.m_82546_(normal.m_82490_(2.0 * v.m_82526_(normal))).m_82490_(BOUNCE_RESTITUTION));
            // Off the face, so the next step does not start inside it.
            m_146884_(blockHit.m_82450_().m_82549_(normal.m_82490_(0.05)));
            // Returning here skips the parent's impact, so a bounce never explodes.
            return;
        }
        super.impact(level, result);
    }
}
