/*
 * Turns a thrown bolt into a stationary, growing zone. configure copies the tuning values, and the
 * hit override freezes the bolt at its impact point once. From then on each m_8119_ call skips the
 * base flight code, widens the zone radius, draws its edge, slows and periodically damages living
 * entities inside, and removes the bolt after growTicks plus holdTicks calls. The zone counters
 * only advance where m_9236_().f_46443_ is false.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime projectile for MIRE_BOLT. A muddy ball that lands, then EXPANDS an
 * area of slowness + tick-damage that crawls outward over
 * {@code growTicks} until it hits {@code maxRadius}, holds for
 * {@code holdTicks}, then dissipates. Owner is immune throughout.
 */
public class CraftedMireBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private float startRadius = 1.5f;
    private float maxRadius = 5.0f;
    private int growTicks = 30;
    private int holdTicks = 80;
    /**
     * Multiplies targets' horizontal velocity on every post-landing call, so the effect compounds:
     * at 0.4, two calls leave 0.16 of the original speed.
     */
    private float slowFactor = 0.4f;      // 1.0 = no slow
    private float tickDamage = 2f;
    private int damageIntervalTicks = 10;
    private String school = "irons_spellbooks:nature";
    private boolean dot = false;
    private int dotDuration = 60;
    private int dotInterval = 10;

    private boolean landed = false;
    private Vec3 pos;
    private int ticksAlive = 0;

    public CraftedMireBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedMireBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_MIRE_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.startRadius = values.getFloat("startRadius", 1.5f);
        this.maxRadius = values.getFloat("maxRadius", 5.0f);
        // growTicks divides the progress and damageIntervalTicks is a modulus, so both are clamped
        // to at least 1; holdTicks is clamped too, so the zone always outlasts its growth by at
        // least one call.
        this.growTicks = Math.max(1, values.getInt("growTicks", 30));
        this.holdTicks = Math.max(1, values.getInt("holdTicks", 80));
        this.slowFactor = values.getFloat("slowFactor", 0.4f);
        this.tickDamage = values.getFloat("tickDamage", 2f);
        this.damageIntervalTicks = Math.max(1, values.getInt("damageIntervalTicks", 10));

        this.school = values.getString("school", "irons_spellbooks:nature");
        this.dot = values.getBoolean("damageOverTime", false);
        this.dotDuration = values.getInt("dotDurationTicks", 60);
        this.dotInterval = values.getInt("dotTickInterval", 10);

        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:clay_ball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:falling_honey"), visualItem);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42461_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_ && !landed) {
            landed = true;
            // The impact position is kept so that each later m_8119_ call can put the bolt back on
            // it; the velocity is zeroed in the same step, and the landed flag stops later hits
            // from moving pos.
            pos = m_20182_();
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;
            m_20242_(true);
        }
    }

    @Override
    public void m_8119_() {
        // Before landing, the base class handles movement; after landing, super.m_8119_ is never
        // called again.
        if (!landed) {
            super.m_8119_();
            return;
        }
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // With super.m_8119_ no longer running, f_19797_ is stepped here directly.
        f_19797_++;
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();

        ticksAlive++;
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        int growEnd = growTicks;
        // With the defaults 30 and 80, the bolt is removed on call 110.
        int totalEnd = growTicks + holdTicks;

        // Expanding radius: slow start then faster — ease-in.
        float progress = Math.min(1f, (float) ticksAlive / growEnd);
        // Squaring the progress makes the radius grow slowly at first. With the defaults (1.5 to
        // 5.0 over 30 calls), call 15 gives progress 0.5, curve 0.25 and radius 2.375; from call
        // 30 on, the radius stays at 5.0.
        float curve = progress * progress; // gentle ease-in
        float radius = startRadius + (maxRadius - startRadius) * curve;

        // Particle ring on the growing edge.
        if (particle != null && ticksAlive % 3 == 0) {
            // The point count scales with the radius but never drops below 6: radius 1.5 gives 7
            // points and radius 5.0 gives 25, spaced evenly around the circle just above pos.
            int pts = Math.max(6, (int) (radius * 5));
            for (int i = 0; i < pts; i++) {
                double ang = (Math.PI * 2 * i) / pts;
                double px = pos.f_82479_ + Math.cos(ang) * radius;
                double pz = pos.f_82481_ + Math.sin(ang) * radius;
                sl.m_8767_(particle, px, pos.f_82480_ + 0.05, pz, 1, 0, 0, 0, 0);
            }
        }

        // Apply slow continuously and damage every damageIntervalTicks.
        boolean damageThisTick = (ticksAlive % damageIntervalTicks == 0);
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, pos, radius, owner)) {
            // Slow as a velocity multiplier — 1.0 factor = no effect.
            t.m_20256_(t.m_20184_().m_82542_(slowFactor, 1.0, slowFactor));
            t.f_19864_ = true; // sync the changed velocity
            // With the default interval of 10 and 110 total calls, damage lands on calls 10, 20, …
            // 110, which is 11 times; the final pulse happens before the removal check.
            if (damageThisTick) {
                SpellMakerUtil.applyDamage(sl, this, owner, t, tickDamage, school, dot, dotDuration, dotInterval);
            }
        }

        if (ticksAlive >= totalEnd) {
            m_146870_();
        }
    }
}
