/*
 * Scatters shard points around a targeted spot when the spell is cast, shows a particle at each
 * one, and schedules every shard to resonate after its own randomized delay. The shards are kept
 * in two parallel lists matched by index. One list holds the positions. The other holds
 * one-element int arrays with the pending delay, and resonate overwrites that entry with -1 to
 * mark the shard as fired. Each resonance damages living entities near the shard and schedules any
 * unfired neighbor within the link radius, so clusters go off in chains. Several tasks can target
 * the same shard, and the -1 mark is what limits each shard to one resonance.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Glass Bloom — shards appear scattered around a target point, with no instant
 * detonation. Each shard waits a base delay + random jitter before it resonates; neighbors
 * within the link radius are rescheduled to resonate shortly after it.
 */
public class GlassBloomSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shardCount: a request of 100 becomes 40, and anything below 1 becomes 1.
     */
    private static final int MAX_SHARDS = 40;

    @Override
    public String id() {
        return "glass_bloom";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Glass Bloom";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("shardParticle",      "minecraft:end_rod",     "Shard Appear Particle"),
                ParamDef.particleParam("resonanceParticle",  "minecraft:glow",        "Resonance Pulse Particle"),
                ParamDef.schoolParam("school",              "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("shardCount",              12,   "Number of Shards"),
                ParamDef.floatParam("scatterRadius",         7.0f, "Max Scatter Distance From Target Point"),
                ParamDef.floatParam("placementRange",        15.0f, "Target Point Range From Caster"),
                ParamDef.intParam("baseResonanceDelayTicks", 20,   "Base Delay Before a Shard Resonates"),
                ParamDef.intParam("resonanceDelayJitterTicks", 10, "Random +/- Jitter on That Delay"),
                ParamDef.floatParam("linkRadius",            2.5f, "Radius a Resonating Shard Checks for Neighbors"),
                ParamDef.intParam("chainSpeedupTicks",       8,    "How Much Earlier a Linked Neighbor Resonates"),
                ParamDef.floatParam("resonanceDamage",       6.0f, "Damage Per Shard Resonance"),
                ParamDef.floatParam("resonanceRadius",       1.8f, "Resonance Pulse Damage Radius"),
                ParamDef.boolParam("damageOverTime",         false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",        60,   "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",         10,   "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, none of the shard logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 targetPoint = SpellMakerUtil.getTargetedPoint(level, caster,
                values.getFloat("placementRange", 15f));

        int shardCount = Math.min(MAX_SHARDS, Math.max(1, values.getInt("shardCount", 12)));
        float scatter = values.getFloat("scatterRadius", 7.0f);
        ParticleOptions shardParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("shardParticle", "minecraft:end_rod"));
        // The same random source feeds both the shard placement and the delay jitter below.
        RandomSource rng = level.f_46441_;

        int baseDelay = Math.max(1, values.getInt("baseResonanceDelayTicks", 20));
        int jitter = Math.max(0, values.getInt("resonanceDelayJitterTicks", 10));

        List<Vec3> shards = new ArrayList<>(shardCount);
        for (int i = 0; i < shardCount; i++) {
            // Each shard gets an angle a and a distance d from the random source. The point is
            // then offset by cos(a)*d and sin(a)*d with a vertical offset of 0, so every shard
            // shares the target point's height.
            double a = rng.m_188500_() * Math.PI * 2;
            double d = rng.m_188500_() * scatter;
            Vec3 p = targetPoint.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
            shards.add(p);
            // resolveParticle can return null. In that case the shards are placed without
            // particles but still resonate.
            if (shardParticle != null) {
                level.m_8767_(shardParticle, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_,
                        10, 0.15, 0.3, 0.15, 0.02);
            }
        }

        // Pre-compute each shard's randomized resonance delay
        List<int[]> resonanceDelays = new ArrayList<>(shardCount);
        // Each delay is wrapped in a one-element array so that resonate, which receives the same
        // list in every lambda, can change the entry in place to mark the shard as fired.
        for (int i = 0; i < shardCount; i++) {
            // The bound passed is jitter*2+1 and jitter is subtracted from the result, so with
            // jitter 10 the call gets 21. With jitter 0 the random call is skipped and every shard
            // uses baseDelay exactly.
            int delay = baseDelay + (jitter > 0 ? rng.m_188503_(jitter * 2 + 1) - jitter : 0);
            // The floor of 1 stops a large negative offset from producing a delay that would read
            // as the fired mark. For example, base 5 with an offset of -8 gives -3, which is
            // clamped to 1.
            resonanceDelays.add(new int[]{ Math.max(1, delay) });
        }

        for (int i = 0; i < shardCount; i++) {
            // idx is copied into a fixed local because the lambda cannot capture the loop variable
            // i, which keeps changing.
            int idx = i;
            DelayedTaskScheduler.schedule(
                    () -> resonate(level, caster, values, shards, resonanceDelays, idx),
                    resonanceDelays.get(i)[0]);
        }
    }

    /**
     * A shard resonates: pulse damage + small particle burst, then every nearby
     * not-yet-resonated shard is rescheduled to also resonate after the shared speed-up.
     */
    private void resonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<Vec3> shards, List<int[]> resonanceDelays, int idx) {
        // When this check fails, the method returns before the shard is marked, so the shard stays
        // unmarked.
        if (!caster.m_6084_()) return;
        // The original timed task and any chain tasks for this index all arrive here; only the
        // first one to run gets past this check.
        if (resonanceDelays.get(idx)[0] < 0) return;          // already fired
        resonanceDelays.get(idx)[0] = -1;

        Vec3 at = shards.get(idx);
        ParticleOptions resonanceP = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("resonanceParticle", "minecraft:glow"));
        if (resonanceP != null) {
            level.m_8767_(resonanceP, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    16, 0.3, 0.4, 0.3, 0.04);
        }

        float dmg = values.getFloat("resonanceDamage", 6.0f);
        float dmgRadius = values.getFloat("resonanceRadius", 1.8f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Every gathered entity takes the full resonanceDamage. Pulses from nearby shards that
        // overlap can each hit the same entity.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, at, dmgRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, school, values);
        }

        // Chain: rattle neighbors shortly after
        float linkRadius = values.getFloat("linkRadius", 2.5f);
        // The chain delay is counted from this resonance and floored at 1 tick. For example, with
        // the default 8, a neighbor whose own timer had 15 ticks left goes off 8 ticks from now,
        // and its original task later finds -1 and returns.
        int chainSpeedup = Math.max(1, values.getInt("chainSpeedupTicks", 8));
        for (int j = 0; j < shards.size(); j++) {
            if (j == idx) continue;
            if (resonanceDelays.get(j)[0] < 0) continue;       // already resonated
            // The same unfired neighbor can be scheduled by several resonating shards; the -1
            // check makes the extra tasks do nothing.
            if (at.m_82554_(shards.get(j)) <= linkRadius) {
                int jIdx = j;
                DelayedTaskScheduler.schedule(
                        () -> resonate(level, caster, values, shards, resonanceDelays, jIdx),
                        chainSpeedup);
            }
        }
    }
}
