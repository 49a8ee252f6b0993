/*
 * Sends homing particle bolts at several nearby targets. cast() picks targets one at a time with
 * nearestUnclaimed and adds each to a claimed set, so no entity gets two bolts; it stops early
 * when no target is left. Each bolt is a fly() chain that takes one HomingStepUtil step per tick
 * through DelayedTaskScheduler and carries its own position, heading and tick count. A chain ends
 * when the bolt arrives, when the caster or target check fails, or when the tick count reaches
 * MAX_LIFETIME_TICKS. Values are re-read from ParamValues on every step rather than cached.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * MARKED VOLLEY (target required). Picks up to {@code boltCount} (at most
 * {@link #MAX_BOLTS}) different living entities within
 * {@code acquireRange}, nearest first, and sends a homing particle bolt
 * from the caster's eyes at each. A bolt deals {@code damage} when it
 * arrives and gives up after {@link #MAX_LIFETIME_TICKS} ticks.
 */
public class MarkedVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound of the 1..12 clamp applied to boltCount.
     */
    private static final int MAX_BOLTS = 12;
    /**
     * Step limit per bolt; because fly() reschedules with a one-tick delay, this is also roughly
     * its lifetime in ticks.
     */
    private static final int MAX_LIFETIME_TICKS = 120;

    @Override public String id() { return "marked_volley"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Marked Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:witch", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("acquireRange", 18.0f, "Enemy Acquire Range"),
                ParamDef.intParam("boltCount", 4, "Max Bolts (capped at 12)"),
                ParamDef.floatParam("speed", 0.9f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.35f, "Turn Strength (0-1)"),
                ParamDef.floatParam("damage", 7.0f, "Damage Per Bolt"),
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

        float acquireRange = values.getFloat("acquireRange", 18.0f);
        int boltCount = Math.min(MAX_BOLTS, Math.max(1, values.getInt("boltCount", 4)));

        Vec3 origin = caster.m_146892_();
        Set<LivingEntity> claimed = new HashSet<>();
        // The radius is gathered again for every bolt; with 4 bolts and 2 entities in range, two
        // bolts fire and the loop breaks on the third.
        for (int i = 0; i < boltCount; i++) {
            LivingEntity target = nearestUnclaimed(level, caster, origin, acquireRange, claimed);
            if (target == null) break;
            claimed.add(target);
            // Every bolt starts out along the caster's look direction.
            fly(level, caster, values, target, origin, caster.m_20154_(), 0);
        }
    }

    /**
     * A linear scan for the candidate closest to origin that is not in claimed; it returns null
     * when every candidate is claimed or none are in range.
     */
    private LivingEntity nearestUnclaimed(ServerLevel level, LivingEntity caster, Vec3 origin, float range,
                                          Set<LivingEntity> claimed) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, origin, range, caster)) {
            if (claimed.contains(candidate)) continue;
            double dist = candidate.m_20182_().m_82557_(origin);
            // Only a strictly smaller value replaces best, so on a tie the candidate found first
            // is kept.
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target,
                     Vec3 position, Vec3 heading, int tick) {
        // Every step re-checks both entities and the tick cap; a bolt that fails any check ends
        // without dealing damage.
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_LIFETIME_TICKS) return;

        // Speed is floored at 0.05, so a zero or negative setting is never passed to the step.
        double speed = Math.max(0.05f, values.getFloat("speed", 0.9f));
        float turnStrength = values.getFloat("turnStrength", 0.35f);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltParticle", "minecraft:witch"));
        // The step aims at the target's m_146892_() position as read on this tick, so a moving
        // target is followed from step to step.
        HomingStepUtil.Step step = HomingStepUtil.step(position, heading, target.m_146892_(), speed, turnStrength);
        if (particle != null) {
            level.m_8767_(particle, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }

        // Damage is applied only on arrival and the chain ends there; the arrival test itself is
        // HomingStepUtil's.
        if (step.arrived) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damage", 7.0f),
                    values.getString("school", "irons_spellbooks:evocation"), values);
            return;
        }
        // The step's new position and heading become the next call's inputs one tick later, and
        // tick + 1 counts toward the lifetime cap.
        DelayedTaskScheduler.schedule(() -> fly(level, caster, values, target, step.position, step.heading, tick + 1), 1);
    }
}
