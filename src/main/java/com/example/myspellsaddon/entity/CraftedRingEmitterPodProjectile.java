/*
 * Runs a landed pod that sends out expanding damage rings on a schedule and ends with a burst. The
 * hit override records the landing spot once and freezes the pod. From then on, m_8119_ pins it at
 * pos and spawns a ring every pulseIntervalTicks until durationTicks. It grows each ring's radius
 * linearly with age, damages entities in the ring's leading band once per ring, and drops rings
 * that reach ringLifeTicks. ringAges and ringHits are parallel lists and must be added to and
 * removed from at the same index. The finale fires only after the duration has passed and every
 * ring is gone.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
 * Crafted Ring Emitter: a POD that, once landed, fires a timed sequence of expanding
 * rings at set intervals, then collapses in a finale burst after the configured duration.
 *
 * Custom all the way — uses the vanilla throwable only to land.
 */
public class CraftedRingEmitterPodProjectile extends CraftedVisualProjectile {
    private Item visualItem;
    private ParticleOptions particle;

    private int pulseIntervalTicks = 12, durationTicks = 100;
    private float ringRange = 8.0f;
    private int ringLifeTicks = 12;       // how long each ring takes to expand out to ringRange
    private float ringBand = 1.2f;
    private float ringDamage = 5.0f, finaleRadius = 5.0f, finaleDamage = 12.0f;
    private String school = "irons_spellbooks:evocation";
    private boolean dot; private int dotDuration = 60, dotInterval = 10;

    private boolean landed = false;
    private Vec3 pos;
    /**
     * Counts only calls after landing, so the pulse schedule and the duration start at the
     * landing, not at the throw.
     */
    private int ticksAlive = 0;
    // Each active ring: [ageTicks]; hit-set tracked in a parallel list by index.
    private final List<int[]> ringAges = new ArrayList<>();
    /**
     * Per-ring set of entity UUIDs already damaged, so one ring hits each entity at most once,
     * though separate rings can each hit the same entity.
     */
    private final List<Set<UUID>> ringHits = new ArrayList<>();

    public CraftedRingEmitterPodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public CraftedRingEmitterPodProjectile(Level level, LivingEntity shooter) { super(ModEntities.CRAFTED_RING_EMITTER_POD.get(), shooter, level); }

    public void configure(ParamValues v) {
        // Floored at 1 because it is used as a modulo divisor on every call; ringLifeTicks is
        // floored at 2 because the radius divides by it.
        pulseIntervalTicks = Math.max(1, v.getInt("pulseIntervalTicks", 12));
        durationTicks = Math.max(1, v.getInt("durationTicks", 100));
        ringRange = v.getFloat("ringRange", 8.0f);
        ringLifeTicks = Math.max(2, v.getInt("ringLifeTicks", 12));
        ringBand = v.getFloat("ringBand", 1.2f);
        ringDamage = v.getFloat("ringDamage", 5.0f);
        finaleRadius = v.getFloat("finaleRadius", 5.0f);
        finaleDamage = v.getFloat("finaleDamage", 12.0f);
        school = v.getString("school", "irons_spellbooks:evocation");
        dot = v.getBoolean("damageOverTime", false);
        dotDuration = v.getInt("dotDurationTicks", 60);
        dotInterval = v.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:conduit"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1.0f));
        particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:sonic_boom"), visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_42364_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed flag makes the first qualifying hit final, so later hits cannot move pos.
        if (this.m_9236_().f_46443_ || landed) return;
        landed = true;
        pos = this.m_20182_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!landed) { super.m_8119_(); return; }
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;
        if (this.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) this.m_9236_();
        ticksAlive++;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        // Spawn a new ring on schedule.
        if (ticksAlive % pulseIntervalTicks == 0 && ticksAlive < durationTicks) {
            ringAges.add(new int[]{0});
            ringHits.add(new HashSet<>());
        }

        // Advance every active ring.
        for (int i = ringAges.size() - 1; i >= 0; i--) {
            int age = ++ringAges.get(i)[0];
            // The radius grows linearly: with ringRange 8 and ringLifeTicks 12, it is about 0.67
            // on the first call after spawning and 8 on the last.
            float radius = ringRange * (age / (float) ringLifeTicks);
            Set<UUID> hits = ringHits.get(i);
            // Ring visual: a thin shell of particles.
            if (particle != null && age % 2 == 0) {
                // At least 8 points per ring and four per block of radius, so a radius-8 ring
                // draws 32.
                int pts = Math.max(8, (int) (radius * 4));
                for (int k = 0; k < pts; k++) {
                    double a = k * Math.PI * 2 / pts;
                    sl.m_8767_(particle, pos.f_82479_ + Math.cos(a) * radius, pos.f_82480_ + 0.3, pos.f_82481_ + Math.sin(a) * radius, 1, 0, 0, 0, 0);
                }
            }
            // Damage everything the ring's leading band is sweeping, once each.
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, pos, radius + ringBand, owner)) {
                // Distance is measured to a point at the target's own height, so only horizontal
                // spread counts.
                double d = t.m_20182_().m_82554_(new Vec3(pos.f_82479_, t.m_20186_(), pos.f_82481_));
                // Band test: with radius 4 and ringBand 1.2, entities gathered within 5.2 are hit
                // if their horizontal distance is at least 2.8. Set.add returns false for a
                // repeat, which skips it.
                if (d >= radius - ringBand && hits.add(t.m_20148_()))
                    SpellMakerUtil.applyDamage(sl, this, owner, t, ringDamage, school, dot, dotDuration, dotInterval);
            }
            // Removal comes after this call's damage, so a ring's last full-range sweep still
            // lands.
            if (age >= ringLifeTicks) { ringAges.remove(i); ringHits.remove(i); }
        }

        // Collapse after duration and the last ring has dissipated.
        if (ticksAlive >= durationTicks && ringAges.isEmpty()) {
            if (particle != null)
                sl.m_8767_(particle, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 40, finaleRadius * 0.3, finaleRadius * 0.3, finaleRadius * 0.3, 0.08);
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, pos, finaleRadius, owner))
                SpellMakerUtil.applyDamage(sl, this, owner, t, finaleDamage, school, dot, dotDuration, dotInterval);
            this.m_146870_();
        }
    }
}
