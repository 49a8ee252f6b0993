/*
 * Drives a projectile that rises at a fixed vertical speed and, on a countdown, damages living
 * entities in a box around itself and leaves a copy of itself behind as a stationary marker.
 * configure copies every setting from a ParamValues snapshot and also loads the trail countdown. A
 * marker is another instance switched into marker mode by markAsTrail: it only counts its own age
 * and then calls m_146870_, and it ignores hits. The travelling instance damages each entity it
 * touches directly at most once, passes through entities, and calls m_146870_ on its first block
 * hit or when its lifetime runs out.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tsunami Projectile — a projectile that rises upward
 * and pulses radial AoE every N ticks, leaving a lingering trail.
 *
 * Trail mechanic: every {@link #trailIntervalTicks} ticks the projectile
 * pulses damage at its location and spawns a stationary "trail marker" entity
 * there that despawns after {@link #trailLifetimeTicks}.
 *
 * After {@link #lifetimeTicks} ticks the main projectile also despawns.
 */
public class CraftedTsunamiProjectile extends CraftedVisualProjectile {

    /**
     * Shared with each trail marker so the marker shows the same item.
     */
    protected Item            visualItem;
    protected float           damage    = 8f;
    protected float           radius    = 3.0f;
    protected ParticleOptions particle;
    protected String          school              = "irons_spellbooks:fire";
    protected boolean         damageOverTime      = false;
    protected int             dotDurationTicks    = 60;
    protected int             dotTickInterval     = 10;
    protected double          riseSpeed           = 0.05;
    protected int             trailIntervalTicks  = 4;
    protected int             trailLifetimeTicks  = 20;
    protected int             lifetimeTicks       = 100;
    /**
     * When set, pulses use its burst settings; when null, pulseAt falls back to a fixed
     * 14-particle spread scaled by radius.
     */
    protected ParamValues particleValues;

    /** True when this instance is a stationary trail marker (not the traveling projectile). */
    private boolean isTrailMarker = false;
    private int     ticksAlive    = 0;
    private int     ticksUntilNextTrail;
    /**
     * Ids of entities already hurt by a direct hit, so repeated contacts while passing through one
     * entity deal damage once. Pulse damage does not consult this set.
     */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    public CraftedTsunamiProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTsunamiProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TSUNAMI.get(), shooter, level);
    }

    /**
     * Configure from a ParamValues snapshot.
     */
    public void configure(ParamValues pv) {
        this.damage             = pv.getFloat("damage",            8f);
        this.radius             = pv.getFloat("radius",            3.0f);
        this.visualItem         = SpellMakerUtil.resolveItem(pv.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, pv.getFloat("mainVisualScale", 1.0f));
        this.particle           = SpellMakerUtil.resolveParticle(
                pv.getResourceLocation("particle", "minecraft:splash"), this.visualItem);
        this.school             = pv.getString("school", "irons_spellbooks:fire");
        this.damageOverTime     = pv.getBoolean("damageOverTime", false);
        this.dotDurationTicks   = pv.getInt("dotDurationTicks", 60);
        this.dotTickInterval    = pv.getInt("dotTickInterval", 10);
        this.riseSpeed          = pv.getFloat("riseSpeed", 0.05f);
        // The three tick counts are clamped to at least 1 so the countdown always reloads to a
        // positive value and the lifetime check has a positive limit.
        this.trailIntervalTicks = Math.max(1, pv.getInt("trailIntervalTicks", 4));
        this.trailLifetimeTicks = Math.max(1, pv.getInt("trailLifetimeTicks", 20));
        this.lifetimeTicks      = Math.max(1, pv.getInt("lifetimeTicks", 100));
        this.particleValues     = pv;
        // Loads the countdown from the configured interval. If configure never runs, the counter
        // starts at 0 and the first pass pulses at once.
        this.ticksUntilNextTrail = this.trailIntervalTicks;
    }

    @Override protected Item         m_7881_()  { return Items.f_42452_; }
    @Override protected float        m_7139_()  { return 0.0f; } // no gravity

    // ── Trail marker mode ────────────────────────────────────────────────────
    public void markAsTrail(int lifetime) {
        this.isTrailMarker     = true;
        // Markers reuse trailLifetimeTicks as their own age limit; lifetimeTicks is never read in
        // marker mode.
        this.trailLifetimeTicks = lifetime;
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_          = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        // Counted only past the f_46443_ check, so both lifetimes are measured in passes that
        // reach this point.
        ticksAlive++;

        if (isTrailMarker) {
            if (ticksAlive >= trailLifetimeTicks) this.m_146870_();
            return;
        }

        // Non-marker: rise each tick, spawn trail markers
        if (ticksAlive >= lifetimeTicks) { this.m_146870_(); return; }
        Vec3 mv = this.m_20184_();
        // Keeps the first and third velocity components and overwrites the middle one with
        // riseSpeed on every pass, so that component is reset each time whatever it held before.
        this.m_20334_(mv.f_82479_, riseSpeed, mv.f_82481_);

        // With the defaults (interval 4, lifetime 100) pulses fire on passes 4, 8, … 96, 24 in
        // all; on pass 100 the lifetime check returns before the countdown runs.
        ticksUntilNextTrail--;
        if (ticksUntilNextTrail <= 0) {
            ticksUntilNextTrail = trailIntervalTicks;
            pulseAt(this.m_20182_());
        }
    }

    private void pulseAt(Vec3 pos) {
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Null when the owner is missing or not a LivingEntity; the damage calls then receive a
        // null owner.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        if (particle != null) {
            if (particleValues != null)
                SpellMakerUtil.sendParticleBurst(sl, pos.f_82479_, pos.f_82480_, pos.f_82481_, particleValues, particle);
            else
                sl.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, radius * 0.3, 0.3, radius * 0.3, 0.02);
        }

        // The area is a cube with half-width radius, not a sphere: radius 3 gives a 6-wide box
        // whose corners are about 5.2 from the centre.
        AABB aoe = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);
        // The filter skips the owner; with no owner it passes every living entity, since none
        // equals null.
        for (LivingEntity t :
                sl.m_6443_(LivingEntity.class, aoe, e -> e != owner)) {
            SpellMakerUtil.applyDamage(sl, this, owner, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // Spawn stationary trail marker
        if (owner == null) return;
        // Reached only with a LivingEntity owner, which this constructor takes as the shooter.
        CraftedTsunamiProjectile marker = new CraftedTsunamiProjectile(sl, owner);
        marker.visualItem = this.visualItem;
        // Markers always use scale 1.0, not the configured mainVisualScale.
        SpellMakerUtil.applyVisual(marker, visualItem, 1.0f);
        marker.setModelId(getModelId());
        marker.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0f, 0f);
        marker.markAsTrail(trailLifetimeTicks);
        sl.m_7967_(marker);
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Markers return here, so they never damage or end on contact.
        if (m_9236_().f_46443_ || isTrailMarker) return;
        if (result instanceof EntityHitResult ehr &&
                ehr.m_82443_() instanceof LivingEntity t &&
                !hitEntityIds.contains(t.m_19879_())) {
            LivingEntity owner2 = this.m_19749_() instanceof LivingEntity le ? le : null;
            // The owner is never hurt by a direct hit and is not added to hitEntityIds.
            if (t != owner2) {
                hitEntityIds.add(t.m_19879_());
                SpellMakerUtil.applyDamage((ServerLevel) m_9236_(), this, owner2, t, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
        } else if (result instanceof BlockHitResult) {
            this.m_146870_();
        }
    }
}
