/*
 * Casts a melee spell that drags a flat line of damage around the caster: one sweep at once, then
 * a chain of scheduled sweeps. cast hands off to spin at angle 0 and step 0. Every spin call
 * re-reads its parameters, draws and damages one line, then schedules itself with the angle
 * advanced and the delay shortened. When the step index reaches the clamped maxSteps, a longer,
 * harder finishing sweep fires and the chain stops, so a cast makes maxSteps + 1 sweeps in all.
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
import net.minecraft.world.phys.Vec3;

/** Melee - a blade swept in an ever-faster spin, ending in a finishing sweep with longer reach and multiplied damage. */
public class SpinUpBladeSpellTemplate implements SpellMakerTemplate {

    /** Safety cap on sweep count, to keep logic bounded even under a misconfigured maxSteps. */
    private static final int MAX_STEPS = 60;

    @Override public String id() { return "spin_up_blade"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Spin-Up Blade"; }

    @Override
    public List<ParamDef> params() {
        // Built as an ArrayList copy because List.of is immutable and the shared spell-only
        // parameters are appended next.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("bladeLength", 3.5f, "Blade Reach"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Blade Collision Thickness"),
                ParamDef.floatParam("bladeDamage", 3.0f, "Damage Per Sweep"),
                ParamDef.floatParam("angleStepDegrees", 30f, "Degrees the Blade Rotates Per Step"),
                ParamDef.intParam("maxSteps", 20, "Total Sweep Steps Before the Finisher (capped at " + MAX_STEPS + ")"),
                ParamDef.intParam("startIntervalTicks", 6, "Starting Ticks Between Sweeps"),
                ParamDef.intParam("minIntervalTicks", 1, "Fastest the Spin Ramps Down To"),
                ParamDef.intParam("intervalDecay", 1, "Ticks Shaved Off the Interval Per Step"),
                ParamDef.floatParam("finalBurstMultiplier", 2.5f, "Damage Multiplier on the Finishing Sweep")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the helper reports that it handled the cast, none of the blade logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to at least 1; the first sweep fires at once, so this is only the wait before
        // the second sweep.
        int startInterval = Math.max(1, values.getInt("startIntervalTicks", 6));
        spin(level, caster, values, 0.0, 0, startInterval);
    }

    /**
     * Recursive step: draws one blade sweep at the given angle, then - unless the finishing sweep has
     * fired - schedules the next step, rotated further and on a tighter delay. Every sweep damages
     * everything along its line, with no once-per-target tracking.
     */
    private void spin(ServerLevel level, LivingEntity caster, ParamValues values,
                              double angleDeg, int stepIndex, int currentInterval) {
        // Checked on every step, so once this caster check fails the chain ends and nothing
        // further is scheduled.
        if (!caster.m_6084_()) return;

        // Clamped to 1..60; the finisher fires at stepIndex == maxSteps, so the default 20 gives
        // ordinary sweeps at steps 0-19 plus a finisher at step 20.
        int maxSteps = Math.min(MAX_STEPS, Math.max(1, values.getInt("maxSteps", 20)));
        float length = values.getFloat("bladeLength", 3.5f);
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.6f));
        float damage = values.getFloat("bladeDamage", 3.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sweep_attack"));
        boolean finisher = stepIndex >= maxSteps;

        // Rotate the flattened look direction by the current angle around the vertical axis, so the
        // blade always sweeps flat rather than tilting down.
        double angleRad = Math.toRadians(angleDeg);
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look almost straight up or down flattens to near-zero length, so a fixed horizontal
        // vector is used instead of normalising it.
        flatLook = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // Standard 2D rotation of the two horizontal components; at the default 30 degrees per
        // step the finisher at step 20 sits 600 degrees round, which is 240 degrees past one full
        // turn.
        Vec3 dir = new Vec3(
                flatLook.f_82479_ * Math.cos(angleRad) - flatLook.f_82481_ * Math.sin(angleRad),
                0,
                flatLook.f_82479_ * Math.sin(angleRad) + flatLook.f_82481_ * Math.cos(angleRad));

        // Raised from the caster's position by half of its height value, so the blade line runs
        // above the feet.
        Vec3 from = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // The finisher reaches 30% further, so the default 3.5 blocks becomes 4.55.
        Vec3 to = from.m_82549_(dir.m_82490_(finisher ? length * 1.3 : length));

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 6);

        // With defaults each ordinary sweep deals 3.0 and the finisher deals 3.0 * 2.5 = 7.5.
        float appliedDamage = finisher ? damage * values.getFloat("finalBurstMultiplier", 2.5f) : damage;
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, appliedDamage, school, values);
        }

        if (finisher) return;

        int minInterval = Math.max(1, values.getInt("minIntervalTicks", 1));
        int decay = Math.max(0, values.getInt("intervalDecay", 1));
        // The delay shrinks by decay each step but never below minInterval: start 6, decay 1 and
        // min 1 give waits of 6, 5, 4, 3, 2, then 1 for every later step.
        int nextInterval = Math.max(minInterval, currentInterval - decay);
        double angleStep = values.getFloat("angleStepDegrees", 30f);

        // Waits currentInterval ticks, not nextInterval; the shortened value goes to the next
        // call, which uses it as the wait before the step after.
        DelayedTaskScheduler.schedule(
                () -> spin(level, caster, values, angleDeg + angleStep, stepIndex + 1, nextInterval),
                currentInterval);
    }
}
