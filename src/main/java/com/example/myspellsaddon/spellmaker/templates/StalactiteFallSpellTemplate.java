/*
 * Drops a configurable number of falling spikes at random points on a disc around the aimed spot,
 * then damages creatures where each one lands. cast picks every landing column up front and
 * schedules one dropSpike per column, spaced staggerTicks apart. Each dropSpike finds the ground,
 * draws the streak and schedules its own impact fallTicks later. All three steps read the same
 * ParamValues object, and the later two stop early once caster.m_6084_() is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stalactite Fall — spikes spawn high above the ground at random points within
 * a scatter radius around the targeted spot, one after another, and fall down.
 * Each impact damages everything in a small area around where it lands.
 */
@SuppressWarnings("null")
public class StalactiteFallSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard upper bound on spikes per cast, applied in cast whatever spikeCount says.
     */
    private static final int MAX_SPIKES = 24;

    @Override public String id() { return "stalactite_fall"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Stalactite Fall"; }

    @Override
    public List<ParamDef> params() {
        // Defaults given here repeat the fallbacks passed to values.getX in the methods below, so
        // both places must change together.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("spikeParticle", "minecraft:crit", "Spike Streak Particle"),
            ParamDef.particleParam("impactParticle", "minecraft:poof", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
            ParamDef.floatParam("radius", 5.0f, "Scatter Radius"),
            ParamDef.intParam("spikeCount", 8, "Number of Spikes (capped at " + MAX_SPIKES + ")"),
            ParamDef.floatParam("spawnHeight", 10.0f, "Height Spikes Start Above the Ground"),
            ParamDef.intParam("fallTicks", 10, "Ticks From Spawn to Impact"),
            ParamDef.intParam("staggerTicks", 2, "Ticks Between Each Spike"),
            ParamDef.floatParam("impactRadius", 2.0f, "Impact AoE Radius"),
            ParamDef.floatParam("impactDamage", 7.0f, "Impact Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters come after the template's own list.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no spikes are scheduled at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20f));
        // Clamps spikeCount into 1..MAX_SPIKES, so 0 or a negative value still drops one spike and
        // 100 drops 24.
        int spikeCount = Math.min(MAX_SPIKES, Math.max(1, values.getInt("spikeCount", 8)));
        float radius = values.getFloat("radius", 5f);
        // Forced to at least 1 so two spikes never share a start tick.
        int stagger = Math.max(1, values.getInt("staggerTicks", 2));

        for (int i = 0; i < spikeCount; i++) {
            // Random angle around the centre, in radians.
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            // Taking the square root of the radial draw spreads columns evenly by area over the
            // disc instead of bunching them near the centre.
            double d = Math.sqrt(level.f_46441_.m_188500_()) * radius;
            final Vec3 col = centre.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
            // Spike i starts i*stagger ticks after the cast, e.g. 8 spikes with stagger 2 start at
            // ticks 0, 2, … 14.
            DelayedTaskScheduler.schedule(() -> dropSpike(level, caster, values, col), i * stagger);
        }
    }

    private void dropSpike(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 col) {
        // Each spike checks the caster again when it runs, so spikes still queued are dropped.
        if (!caster.m_6084_()) return;
        float spawnHeight = values.getFloat("spawnHeight", 10f);
        // At least 1 tick between streak and impact.
        int fallTicks = Math.max(1, values.getInt("fallTicks", 10));
        ParticleOptions streak = SpellMakerUtil.resolveParticle(values.getResourceLocation("spikeParticle", "minecraft:crit"));

        // Resolve ground under the column; spikes that miss geometry default to "well below the column".
        HitResult down = level.m_45547_(new ClipContext(
            col.m_82520_(0, 3, 0), col.m_82520_(0, -8, 0),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster
        ));
        // If the trace from 3 above to 8 below the column hits no block, the ground is taken as 3
        // below the column's own height.
        double groundY = down.m_6662_() != HitResult.Type.MISS ? down.m_82450_().f_82480_ : col.f_82480_ - 3;
        Vec3 top = new Vec3(col.f_82479_, groundY + spawnHeight, col.f_82481_);
        // Impact point sits 0.1 above the found ground.
        Vec3 ground = new Vec3(col.f_82479_, groundY + 0.1, col.f_82481_);
        // The streak is drawn once, top to ground, with the count argument 10; with no resolvable
        // particle only the visual is skipped.
        if (streak != null) SpellMakerUtil.spawnParticleLine(level, streak, top, ground, 10);

        // Impact lands fallTicks after the drop, so with defaults the last of 8 spikes hits at 14
        // + 10 = 24 ticks after the cast.
        DelayedTaskScheduler.schedule(() -> impact(level, caster, values, ground), fallTicks);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        if (!caster.m_6084_()) return;
        float impactRadius = values.getFloat("impactRadius", 2.0f);
        float damage = values.getFloat("impactDamage", 7.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("impactParticle", "minecraft:poof"));
        if (impactParticle != null) {
            // The horizontal spread arguments scale with impactRadius, 0.6 for the default radius
            // of 2.
            level.m_8767_(impactParticle, point.f_82479_, point.f_82480_ + 0.2, point.f_82481_, 8, impactRadius * 0.3, 0.2, impactRadius * 0.3, 0.03);
        }
        // Every creature gatherInRadius returns gets the full damage once per spike; the caster is
        // passed in as well.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, impactRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
