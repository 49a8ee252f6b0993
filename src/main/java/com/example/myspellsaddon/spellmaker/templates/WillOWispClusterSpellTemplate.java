/*
 * Places a cluster of floating points around a targeted spot. The points drift and bob each tick
 * and detonate when a living entity other than the caster comes within reach. cast creates
 * wispCount states at random offsets and starts tick at 0. Each tick call moves every live state,
 * draws it, checks its trigger box and reschedules itself while at least one state stays live. The
 * one WispState list is shared by every scheduled call, so positions and alive flags carry
 * forward. A detonated state stays in the list but is skipped from then on.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WillOWispClusterSpellTemplate implements SpellMakerTemplate {
    /**
     * Per-wisp mutable state: pos changes every tick, wanderTarget is replaced when reached, and
     * alive turns false on detonation and is never reset.
     */
    private static final class WispState {
        Vec3 pos;
        Vec3 wanderTarget;
        boolean alive = true;
    }

    @Override public String id() { return "will_o_wisp_cluster"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Will-o-Wisp Cluster"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("wispParticle", "minecraft:soul_fire_flame", "Wisp Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("wispCount", 6, "Number of Wisps"),
                ParamDef.floatParam("spawnRadius", 4f, "Initial Spawn Spread"),
                ParamDef.floatParam("targetDistance", 8f, "Max Cast Distance"),
                ParamDef.intParam("wispLifetimeTicks", 200, "Max Lifetime If Never Triggered"),
                ParamDef.floatParam("driftSpeed", 0.03f, "Lazy Drift Speed"),
                ParamDef.floatParam("bobAmplitude", 0.15f, "Vertical Bob Amount"),
                ParamDef.floatParam("wanderRadius", 5f, "Max Drift Distance From Spawn"),
                ParamDef.floatParam("triggerRadius", 1.8f, "Distance to Enemy That Triggers Detonation"),
                ParamDef.floatParam("detonateDamage", 5f, "Detonation Damage"),
                ParamDef.floatParam("detonateRadius", 2f, "Detonation AoE Radius"),
                ParamDef.intParam("igniteDurationTicks", 60, "Burn Duration Applied on Detonation"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int count = Math.max(1, values.getInt("wispCount", 6));
        float spawnRadius = values.getFloat("spawnRadius", 4f);
        float targetDistance = values.getFloat("targetDistance", 8f);
        float wanderRadius = values.getFloat("wanderRadius", 5f);

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, targetDistance);
        List<WispState> states = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // Each wisp gets a random angle, a distance scaled by spawnRadius and an upward offset
            // scaled by 2, so all wisps start at or above the targeted point.
            double dist = level.f_46441_.m_188500_() * spawnRadius;
            double heightVariance = level.f_46441_.m_188500_() * 2.0;
            WispState state = new WispState();
            state.pos = center.m_82520_(Math.cos(angle) * dist, heightVariance, Math.sin(angle) * dist);
            state.wanderTarget = pickWanderTarget(level, state.pos, wanderRadius);
            states.add(state);
        }
        // When the lifetime runs out, wisps that never triggered stop being updated and drawn,
        // with no detonation.
        int lifetimeTicks = Math.max(1, values.getInt("wispLifetimeTicks", 200));
        tick(level, caster, values, states, 0, lifetimeTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<WispState> states, int ticksElapsed, int lifetimeTicks) {
        if (!caster.m_6084_() || ticksElapsed >= lifetimeTicks) return;

        float driftSpeed = values.getFloat("driftSpeed", 0.03f);
        float bobAmplitude = values.getFloat("bobAmplitude", 0.15f);
        float wanderRadius = values.getFloat("wanderRadius", 5f);
        float triggerRadius = values.getFloat("triggerRadius", 1.8f);
        ParticleOptions wispParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("wispParticle", "minecraft:soul_fire_flame"));

        boolean anyAlive = false;
        for (WispState state : states) {
            if (!state.alive) continue;

            // A new target is chosen once the wisp is within 0.3 of the old one. The new target is
            // picked around the wisp's current position, not its spawn point, so over time a wisp
            // can drift farther than wanderRadius from where it started.
            if (state.wanderTarget == null || state.pos.m_82554_(state.wanderTarget) < 0.3) {
                state.wanderTarget = pickWanderTarget(level, state.pos, wanderRadius);
            }

            Vec3 dir = state.wanderTarget.m_82546_(state.pos);
            // The bob is scaled down by 0.05: with the default amplitude 0.15, each tick shifts
            // height by at most 0.0075. The sign alternates with a period of about 63 ticks (2π /
            // 0.1).
            double bob = Math.sin(ticksElapsed * 0.1) * bobAmplitude * 0.05;
            if (dir.m_82556_() > 0.0001) {
                // Only the x and z parts of the scaled direction are applied, so vertical distance
                // to the target is never closed and height changes only through bob. A target that
                // sits well above or below the wisp also slows its sideways drift below
                // driftSpeed.
                Vec3 horiz = dir.m_82541_().m_82490_(driftSpeed);
                state.pos = state.pos.m_82520_(horiz.f_82479_, bob, horiz.f_82481_);
            } else {
                state.pos = state.pos.m_82520_(0, bob, 0);
            }

            if (wispParticle != null) {
                level.m_8767_(wispParticle, state.pos.f_82479_, state.pos.f_82480_, state.pos.f_82481_,
                        1, 0.05, 0.05, 0.05, 0.0);
            }

            // The trigger area is a cube of half-width triggerRadius, so an entity near a corner,
            // up to triggerRadius × √3 away, still triggers.
            AABB triggerArea = new AABB(state.pos.f_82479_ - triggerRadius, state.pos.f_82480_ - triggerRadius, state.pos.f_82481_ - triggerRadius,
                    state.pos.f_82479_ + triggerRadius, state.pos.f_82480_ + triggerRadius, state.pos.f_82481_ + triggerRadius);
            // Any living entity other than the caster that passes the check counts. The first
            // result only decides whether the wisp detonates and is never used as a target.
            LivingEntity trigger = level.m_6443_(LivingEntity.class, triggerArea,
                            e -> e != caster && e.m_6084_())
                    .stream().findFirst().orElse(null);
            if (trigger != null) {
                detonate(level, caster, values, state.pos);
                state.alive = false;
                // Skipping the anyAlive update here means a tick in which every remaining wisp
                // detonates ends the chain.
                continue;
            }
            anyAlive = true;
        }

        if (!anyAlive) return;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, states, ticksElapsed + 1, lifetimeTicks), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 pos) {
        float detonateDamage = values.getFloat("detonateDamage", 5f);
        float detonateRadius = values.getFloat("detonateRadius", 2f);
        int igniteDurationTicks = Math.max(0, values.getInt("igniteDurationTicks", 60));
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions wispParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("wispParticle", "minecraft:soul_fire_flame"));

        if (wispParticle != null) {
            level.m_8767_(wispParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    20, detonateRadius * 0.3, detonateRadius * 0.3, detonateRadius * 0.3, 0.1);
        }

        // The blast hits every living entity in a cube of half-width detonateRadius except the
        // caster. Unlike the trigger query, it applies no check on the entities beyond excluding
        // the caster.
        AABB blast = new AABB(pos.f_82479_ - detonateRadius, pos.f_82480_ - detonateRadius, pos.f_82481_ - detonateRadius,
                pos.f_82479_ + detonateRadius, pos.f_82480_ + detonateRadius, pos.f_82481_ + detonateRadius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, blast, e -> e != caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, detonateDamage, school, values);
            if (igniteDurationTicks > 0) {
                // Integer division by 20: the default 60 passes 3, and values from 1 to 19 pass 0.
                target.m_20254_(igniteDurationTicks / 20);
            }
        }
    }

    /**
     * Random point around the given spot: a random horizontal direction, a distance scaled by
     * wanderRadius and a vertical offset of (r - 0.5) × 2 for a fresh random r.
     */
    private Vec3 pickWanderTarget(ServerLevel level, Vec3 around, float wanderRadius) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        double dist = level.f_46441_.m_188500_() * wanderRadius;
        return around.m_82520_(Math.cos(angle) * dist, (level.f_46441_.m_188500_() - 0.5) * 2.0, Math.sin(angle) * dist);
    }
}
