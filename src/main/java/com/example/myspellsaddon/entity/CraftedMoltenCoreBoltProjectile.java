/*
 * Turns a thrown bolt into a stationary core that scatters short-lived burning patches. The hit
 * override freezes it at the impact point once; after that, each m_8119_ call keeps it in place
 * and puffs particles. Every eruptIntervalTicks calls, it picks random points within eruptRadius,
 * finds ground below each by ray-cast and starts a patch there. Each patch is a self-rescheduling
 * burnPatch chain run through DelayedTaskScheduler, which counts its own age and damages entities
 * in patchRadius. The core removes itself after durationTicks calls.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime projectile for MOLTEN_CORE_BOLT. A magma core lands, then ERUPTS
 * small gob bursts on an interval within {@code eruptRadius}; each gob lands
 * as a lingering fiery patch that deals damage over its linger ticks and
 * burns out. Owner is immune throughout.
 */
public class CraftedMoltenCoreBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private int eruptIntervalTicks = 15;
    private int durationTicks = 120;
    private int gobsPerErupt = 2;
    private float eruptRadius = 6.0f;

    private float patchRadius = 2.0f;
    private int patchLingerTicks = 40;
    private float patchDamage = 2f;
    private int patchTickInterval = 10;

    private String school = "irons_spellbooks:fire";
    private boolean dot = false;
    private int dotDuration = 60;
    private int dotInterval = 10;

    private boolean landed = false;
    private Vec3 pos;
    private int ticksAlive = 0;

    public CraftedMoltenCoreBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedMoltenCoreBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_MOLTEN_CORE_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        // eruptIntervalTicks and patchTickInterval are used as moduli, so they are clamped to at
        // least 1; gobsPerErupt is held between 1 and 8.
        this.eruptIntervalTicks = Math.max(1, values.getInt("eruptIntervalTicks", 15));
        this.durationTicks = Math.max(1, values.getInt("durationTicks", 120));
        this.gobsPerErupt = Math.max(1, Math.min(8, values.getInt("gobsPerErupt", 2)));
        this.eruptRadius = values.getFloat("eruptRadius", 6.0f);

        this.patchRadius = values.getFloat("patchRadius", 2.0f);
        this.patchLingerTicks = Math.max(1, values.getInt("patchLingerTicks", 40));
        this.patchDamage = values.getFloat("patchDamage", 2f);
        this.patchTickInterval = Math.max(1, values.getInt("patchTickInterval", 10));

        this.school = values.getString("school", "irons_spellbooks:fire");
        this.dot = values.getBoolean("damageOverTime", false);
        this.dotDuration = values.getInt("dotDurationTicks", 60);
        this.dotInterval = values.getInt("dotTickInterval", 10);

        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:magma_cream"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"), visualItem);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42542_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_ && !landed) {
            landed = true;
            // The impact point is stored once; later m_8119_ calls reset the position to it, and
            // gob targets and particle trails are measured from it.
            pos = m_20182_();
            m_20256_(Vec3.f_82478_);
            f_19794_ = true;
            m_20242_(true);
        }
    }

    @Override
    public void m_8119_() {
        if (!landed) {
            super.m_8119_();
            return;
        }
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();

        ticksAlive++;
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;

        // Pulsing core particles
        if (particle != null && ticksAlive % 4 == 0) {
            sl.m_8767_(particle, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, 4,
                    0.15, 0.2, 0.15, 0.02);
        }

        // Erupt gobs on the interval
        if (ticksAlive % eruptIntervalTicks == 0 && ticksAlive < durationTicks) {
            // Eruptions happen only while ticksAlive is below durationTicks. With the defaults 15
            // and 120, they fall on calls 15, 30, … 105, giving seven eruptions of 2 gobs each;
            // call 120 is excluded and removes the core.
            for (int i = 0; i < gobsPerErupt; i++) {
                double ang = sl.f_46441_.m_188500_() * Math.PI * 2;
                // Taking the square root of the random value spreads gobs evenly over the disc's
                // area instead of bunching them at the centre; a roll of 0.25 gives 0.5 × 6 = 3
                // blocks out.
                double dist = Math.sqrt(sl.f_46441_.m_188500_()) * eruptRadius;
                double tx = pos.f_82479_ + Math.cos(ang) * dist;
                double tz = pos.f_82481_ + Math.sin(ang) * dist;

                // Find a ground block by ray-casting downward.
                Vec3 startAbove = new Vec3(tx, pos.f_82480_ + 3, tz);
                // The ray runs from 3 blocks above the core's height to 5 below it, stopping at
                // block collision shapes and ignoring fluids.
                HitResult groundHit = sl.m_45547_(new ClipContext(startAbove,
                        startAbove.m_82520_(0, -8, 0),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        this));
                Vec3 landAt;
                // A struck block puts the patch 0.1 above the hit point; if nothing is struck
                // within that span, the patch sits at the core's own height.
                if (groundHit.m_6662_() != HitResult.Type.MISS) {
                    landAt = groundHit.m_82450_().m_82520_(0, 0.1, 0);
                } else {
                    landAt = startAbove.m_82520_(0, -3, 0); // Fallback: float gob
                }
                // Particle trail from core to the landing spot
                if (particle != null) {
                    SpellMakerUtil.spawnParticleLine(sl, particle,
                            pos.m_82520_(0, 0.5, 0), landAt, 6);
                }
                // Each patch starts at age 0 and then runs on its own; the core keeps no reference
                // to it.
                burnPatch(sl, owner, landAt, 0);
            }
        }

        if (ticksAlive >= durationTicks) {
            m_146870_();
        }
    }

    /** One landed gob — scorch ticks over the patchLingerTicks, then dissipate. */
    private void burnPatch(ServerLevel sl, LivingEntity owner, Vec3 at, int age) {
        // The chain ends only through this age check, and nothing in it looks at the core's landed
        // or removed state. With patchLingerTicks at 40, ages 0 to 39 run.
        if (age >= patchLingerTicks) return;
        if (particle != null && age % 4 == 0) {
            sl.m_8767_(particle, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 5,
                    patchRadius * 0.3, 0.1, patchRadius * 0.3, 0.01);
        }
        // With the defaults 40 and 10, damage pulses at ages 0, 10, 20 and 30, four per patch, the
        // first at the moment the gob lands; particles appear at every fourth age.
        if (age % patchTickInterval == 0) {
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, at, patchRadius, owner)) {
                SpellMakerUtil.applyDamage(sl, this, owner, t, patchDamage, school, dot, dotDuration, dotInterval);
            }
        }
        // Each step schedules the next with age + 1 and a delay argument of 1, capturing the same
        // level, owner and spot.
        DelayedTaskScheduler.schedule(() -> burnPatch(sl, owner, at, age + 1), 1);
    }
}
