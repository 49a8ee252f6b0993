package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * RULER'S REQUIEM — a mythic spell in three acts.
 *
 * Act I — The Frostbound Tide: a shockwave ring expands outward; everything it strikes is damaged, slowed and marked frostbound.
 * Act II — The Glacier's Lament: rings of spikes erupt at increasing distances with increasing damage, also marking targets frostbound.
 * Act III — The Requiem: a pulse around the cast point deals shatter damage to frostbound targets and base damage to the rest.
 *
 * All damage goes through SpellMakerUtil.applyDamage with the configured school; a bound spell override replaces the whole cast.
 */
public class RulersRequiemSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bounds for the configured ring point and spike counts. Larger settings are clamped to
     * 48, which also limits the particles spawned and the gatherInRadius queries made per ring.
     */
    private static final int MAX_RING_POINTS = 48;
    private static final int MAX_SPIKES_PER_RING = 48;

    @Override public String id() { return "rulers_requiem"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Rulers Requiem"; }

    @Override
    public List<ParamDef> params() {
        // Each key here is read back later with the same literal default, so changing a default
        // means changing it both here and at its getX call.
        List<ParamDef> p = new ArrayList<>(List.of(
                // ---- identity ----
                ParamDef.particleParam("frostParticle",    "minecraft:snowflake",        "Act I Frost Shockwave Particle"),
                ParamDef.particleParam("spikeParticle",    "minecraft:soul_fire_flame",  "Act II Ice Spike Particle"),
                ParamDef.particleParam("requiemParticle",  "minecraft:end_rod",          "Act III Requiem Pulse Particle"),
                ParamDef.schoolParam  ("school",           "irons_spellbooks:ice",       "School"),
                // ---- Act I: frost shockwave ----
                ParamDef.intParam     ("shockwavePointCount",   28,    "Act I: Shockwave Ring Points"),
                ParamDef.floatParam   ("shockwaveMaxRadius",    12.0f, "Act I: Max Shockwave Radius"),
                ParamDef.intParam     ("shockwaveDurationTicks",20,    "Act I: Shockwave Expansion Duration (ticks)"),
                ParamDef.floatParam   ("shockwaveHitboxThickness", 0.5f,"Act I: Shockwave Collision Thickness"),
                ParamDef.floatParam   ("shockwaveDamage",       4.0f,  "Act I: Shockwave Damage"),
                ParamDef.intParam     ("frostboundSlowAmplifier", 1,   "Act I: Slowness Amplifier on Marked Targets"),
                ParamDef.intParam     ("frostboundDurationTicks", 200, "Act I: How Long the Slow Lasts if Never Executed"),
                // ---- Act II: glacier eruptions ----
                ParamDef.intParam     ("eruptionWaveCount",     3,     "Act II: Number of Escalating Eruption Rings"),
                ParamDef.intParam     ("spikesPerRing",         14,    "Act II: Spikes Per Ring"),
                ParamDef.floatParam   ("firstRingRadius",       5.0f,  "Act II: First Ring Radius"),
                ParamDef.floatParam   ("ringRadiusStep",        4.0f,  "Act II: Radius Increase Per Ring"),
                ParamDef.floatParam   ("firstRingDamage",       6.0f,  "Act II: First Ring Spike Damage"),
                ParamDef.floatParam   ("ringDamageStep",        3.0f,  "Act II: Damage Increase Per Ring"),
                ParamDef.intParam     ("ringIntervalTicks",     12,    "Act II: Ticks Between Rings"),
                ParamDef.floatParam   ("spikeCollisionRadius",  1.3f,  "Act II: Spike Collision Thickness"),
                // ---- Act III: requiem ----
                ParamDef.intParam     ("requiemDelayAfterAct2Ticks", 20, "Act III: Delay After Final Act II Ring"),
                ParamDef.floatParam   ("requiemBaseDamage",     8.0f,  "Act III: Base Pulse Damage (unmarked targets)"),
                ParamDef.floatParam   ("requiemShatterDamage",  40.0f, "Act III: Shatter Execution Damage (Frostbound targets)"),
                ParamDef.floatParam   ("requiemRadius",         16.0f, "Act III: Requiem Pulse Radius"),
                ParamDef.boolParam    ("damageOverTime",        false, "Damage Over Time"),
                ParamDef.intParam     ("dotDurationTicks",      60,    "DoT Duration (ticks)"),
                ParamDef.intParam     ("dotTickInterval",       10,    "DoT Tick Interval (ticks)")
        ));
        // List.of returns an immutable list, so it is copied into an ArrayList first; otherwise
        // addAll here would be rejected.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The center is read once here. Every later act, including the delayed ones, uses this
        // same point even if the caster moves.
        Vec3 center = caster.m_20182_();
        // Clamped to at least 1 because actOne divides age by this value to get the ring's
        // progress.
        int shockwaveDuration = Math.max(1, values.getInt("shockwaveDurationTicks", 20));
        // Age starts at 0 and each cast gets fresh sets, so separate casts do not share hit or
        // mark state.
        actOne(level, caster, values, center, shockwaveDuration, 0,
                new HashSet<>(), new HashSet<>());
    }

    // ---- ACT I: FROSTBOUND TIDE ----

    private void actOne(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 center, int durationTicks, int age,
                        Set<LivingEntity> alreadyHit, Set<UUID> frostbound) {
        // Checked on every scheduled tick. Once it fails, the chain ends here and Acts II and III
        // never run.
        if (!caster.m_6084_()) return;
        // Ages 0 through durationTicks each draw and test a ring, so a duration of 20 gives 21
        // ticks, the last at full radius. Act II then starts on the following tick without any
        // extra delay.
        if (age > durationTicks) {
            beginActTwo(level, caster, values, center, frostbound);
            return;
        }
        // Clamped to 3..48, so a setting of 2 becomes 3 and a setting of 100 becomes 48.
        int pointCount = Math.min(MAX_RING_POINTS, Math.max(3, values.getInt("shockwavePointCount", 28)));
        float maxRadius = values.getFloat("shockwaveMaxRadius", 12.0f);
        float progress = Mth.m_14036_((float) age / durationTicks, 0f, 1f);
        // The radius grows linearly. With maxRadius 12 and a duration of 20, age 10 gives progress
        // 0.5 and a radius of 6, so the ring advances 0.6 blocks per tick.
        float currentRadius = maxRadius * progress;

        ParticleOptions frostParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("frostParticle", "minecraft:snowflake"));
        // A null particle skips only the visuals; the damage pass below still runs.
        if (frostParticle != null) {
            for (int i = 0; i < pointCount; i++) {
                double theta = 2.0 * Math.PI * i / pointCount;
                Vec3 p = center.m_82520_(Math.cos(theta) * currentRadius, 0.1, Math.sin(theta) * currentRadius);
                level.m_8767_(frostParticle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        float thickness = values.getFloat("shockwaveHitboxThickness", 0.5f);
        float damage = values.getFloat("shockwaveDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        // The search radius is widened by the thickness so that targets on the outer edge of the
        // band are found before the exact test below.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, currentRadius + thickness, caster)) {
            // The shockwave strikes each entity at most once per cast, because this set persists
            // across every tick of Act I.
            if (alreadyHit.contains(target)) continue;
            // Only horizontal X/Z distance counts, so a target's height relative to the center
            // does not affect the hit.
            double dist = Math.sqrt(Math.pow(target.m_20185_() - center.f_82479_, 2) + Math.pow(target.m_20189_() - center.f_82481_, 2));
            // A target is hit only inside the band of plus or minus thickness around the current
            // radius; at radius 6 with thickness 0.5, distances from 5.5 to 6.5 qualify. With the
            // defaults the band is 1.0 wide and the ring moves 0.6 per tick, so a stationary
            // target falls inside the band on at least one tick.
            if (Math.abs(dist - currentRadius) <= thickness) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                markFrostbound(target, values, frostbound);
                alreadyHit.add(target);
            }
        }
        // Re-queues this method one tick later with the same sets, which is what drives the
        // expansion.
        DelayedTaskScheduler.schedule(
                () -> actOne(level, caster, values, center, durationTicks, age + 1, alreadyHit, frostbound), 1);
    }

    /**
     * Records the UUID for Act III's shatter check and applies MobEffects.f_19597_ with the
     * configured duration and amplifier. If the target is marked again, the set ignores the
     * duplicate UUID but the effect is applied anew.
     */
    private void markFrostbound(LivingEntity target, ParamValues values, Set<UUID> frostbound) {
        frostbound.add(target.m_20148_());
        // Duration is kept at 1 or more and the amplifier at 0 or more, so negative settings never
        // reach MobEffectInstance.
        int frostboundDurationTicks = Math.max(1, values.getInt("frostboundDurationTicks", 200));
        int amplifier = Math.max(0, values.getInt("frostboundSlowAmplifier", 1));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                frostboundDurationTicks, amplifier, false, true));
    }

    // ---- ACT II: GLACIER'S LAMENT ----

    private void beginActTwo(ServerLevel level, LivingEntity caster, ParamValues values,
                             Vec3 center, Set<UUID> frostbound) {
        // At least one ring erupts even if the count is set to 0 or a negative number.
        int waveCount = Math.max(1, values.getInt("eruptionWaveCount", 3));
        eruptRing(level, caster, values, center, 0, waveCount, frostbound);
    }

    private void eruptRing(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                           int ringIndex, int waveCount, Set<UUID> frostbound) {
        if (!caster.m_6084_()) return;
        // This branch runs one ringIntervalTicks after the last ring. Act III therefore begins
        // ringIntervalTicks plus requiemDelay after the final eruption, which is 12 + 20 = 32
        // ticks with the defaults.
        if (ringIndex >= waveCount) {
            int requiemDelay = Math.max(1, values.getInt("requiemDelayAfterAct2Ticks", 20));
            DelayedTaskScheduler.schedule(
                    () -> actThree(level, caster, values, center, frostbound), requiemDelay);
            return;
        }
        // Clamped to 1..48.
        int spikes = Math.min(MAX_SPIKES_PER_RING, Math.max(1, values.getInt("spikesPerRing", 14)));
        // Ring radius and damage both grow linearly with the index. With the defaults, rings 0, 1
        // and 2 sit at 5, 9 and 13 blocks and deal 6, 9 and 12 damage.
        float ringRadius = values.getFloat("firstRingRadius", 5.0f)
                + values.getFloat("ringRadiusStep", 4.0f) * ringIndex;
        float ringDamage = values.getFloat("firstRingDamage", 6.0f)
                + values.getFloat("ringDamageStep", 3.0f) * ringIndex;
        float collisionRadius = values.getFloat("spikeCollisionRadius", 1.3f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions spikeParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("spikeParticle", "minecraft:soul_fire_flame"));

        // Spikes are spaced evenly around the ring starting at angle 0. With 14 spikes on radius 5
        // they are about 2.24 blocks apart, which is less than two collision radii of 1.3, so an
        // entity between neighbouring spikes can be damaged by both.
        for (int i = 0; i < spikes; i++) {
            double a = i * Math.PI * 2.0 / spikes;
            Vec3 spikePos = center.m_82520_(Math.cos(a) * ringRadius, 0, Math.sin(a) * ringRadius);
            if (spikeParticle != null) {
                level.m_8767_(spikeParticle, spikePos.f_82479_, spikePos.f_82480_ + 0.5, spikePos.f_82481_,
                        18, 0.25, 0.6, 0.25, 0.05);
            }
            // There is no hit set here. Every spike that reaches a target damages and marks it,
            // and later rings can hit the same target again.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, spikePos, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, ringDamage, school, values);
                markFrostbound(target, values, frostbound);
            }
        }
        // At least 1 tick passes between rings.
        int ringIntervalTicks = Math.max(1, values.getInt("ringIntervalTicks", 12));
        DelayedTaskScheduler.schedule(
                () -> eruptRing(level, caster, values, center, ringIndex + 1, waveCount, frostbound),
                ringIntervalTicks);
    }

    // ---- ACT III: THE REQUIEM ----

    private void actThree(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, Set<UUID> frostbound) {
        // Skips the pulse if the caster check fails by the time the delay has elapsed.
        if (!caster.m_6084_()) return;
        float requiemRadius = values.getFloat("requiemRadius", 16.0f);
        float baseDamage = values.getFloat("requiemBaseDamage", 8.0f);
        float shatterDamage = values.getFloat("requiemShatterDamage", 40.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions requiemParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("requiemParticle", "minecraft:end_rod"));

        if (requiemParticle != null) {
            level.m_8767_(requiemParticle, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
                    60, requiemRadius * 0.3, 1.5, requiemRadius * 0.3, 0.15);
        }

        // Each target in range takes damage once from this pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, requiemRadius, caster)) {
            boolean wasFrostbound = frostbound.contains(target.m_20148_());
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    wasFrostbound ? shatterDamage : baseDamage, school, values);
        }
    }
}
