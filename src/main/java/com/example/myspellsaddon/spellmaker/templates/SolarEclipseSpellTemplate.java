/*
 * Casts a sun-and-corona spell at the point the caster aims at, up to 18 blocks away, as a chain
 * of timed pulses. `cast` resolves the two particles once and starts the chain at step 0.
 * `eclipsePulse` then reschedules itself through `DelayedTaskScheduler`, passing the same centre,
 * particles and values each time. Every step draws a rotating, breathing ring and damages the
 * area. The last step adds a larger collapse burst and a second hit in its own radius, then ends
 * the chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/** A ring-shaped eclipse that pulses in waves, ending in a fiery collapse. */
public class SolarEclipseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "solar_eclipse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Solar Eclipse";
    }

    @Override
    public List<ParamDef> params() {
        // The mutable copy is needed because the shared spell-only parameters are appended after
        // the template's own list.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("sunParticle", "minecraft:flame", "Solar Particle"),
                ParamDef.particleParam("coronaParticle", "minecraft:end_rod", "Corona Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("radius", 6.0f, "Eclipse Radius"),
                ParamDef.floatParam("damagePerPulse", 3.0f, "Corona Damage"),
                ParamDef.floatParam("collapseDamage", 18.0f, "Collapse Damage"),
                ParamDef.intParam("pulseCount", 6, "Corona Pulses"),
                ParamDef.intParam("pulseDelayTicks", 8, "Pulse Delay"),
                ParamDef.floatParam("collapseRadius", 7.0f, "Collapse Radius")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound-spell override takes the cast over completely, so nothing below runs in that
        // case.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, 18.0f);
        ParticleOptions sun = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("sunParticle", "minecraft:flame"));
        ParticleOptions corona = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("coronaParticle", "minecraft:end_rod"));
        // Either particle may resolve to null, and each use is guarded; the opening burst is
        // simply skipped when the solar particle is missing.
        if (sun != null)
            level.m_8767_(sun, center.f_82479_, center.f_82480_ + 2.0, center.f_82481_, 80, 2.0, 0.2, 2.0, 0.02);

        // Clamped to at least 1, so a pulse count of 0 or less still yields a single step, and
        // that step is also the collapse.
        int pulses = Math.max(1, values.getInt("pulseCount", 6));
        eclipsePulse(level, caster, values, center, sun, corona, 0, pulses);
    }

    /**
     * `step` counts from 0 and `max` is the pulse count, so steps 0 to max-1 run. With the
     * defaults of 6 pulses and an 8-tick delay, the collapse lands at step 5, 40 ticks after the
     * cast.
     */
    private void eclipsePulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
            ParticleOptions sun, ParticleOptions corona, int step, int max) {
        // Ends the chain for good once the caster check fails; no later pulse or collapse happens.
        if (!caster.m_6084_())
            return;
        float radius = values.getFloat("radius", 6.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        // Corona ring
        if (corona != null) {
            for (int i = 0; i < 48; i++) {
                // 48 evenly spaced points, about 0.131 rad apart, with the whole ring turned a
                // further 0.18 rad each step so it appears to spin.
                double angle = i * Math.PI * 2.0 / 48.0 + step * 0.18;
                // The radius breathes between 0.3 and 1.0 times `radius`. With radius 6: step 0
                // gives 6 × 0.65 = 3.9, and the peak is 6 when sin reaches 1, near step 2.6.
                double reach = radius * (0.65 + 0.35 * Math.sin(step * 0.6));
                level.m_8767_(corona, center.f_82479_ + Math.cos(angle) * reach,
                        center.f_82480_ + 1.5, center.f_82481_ + Math.sin(angle) * reach, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        BranchingParticleUtil.damageArea(level, caster, center, radius, values.getFloat("damagePerPulse", 3.0f), school);

        // The final step has already dealt its corona damage above, so targets in both areas are
        // hit twice on that step.
        if (step >= max - 1) {
            // Final collapse: a heavy fiery burst
            if (sun != null)
                level.m_8767_(sun, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 140, 3.0, 1.5, 3.0, 0.08);
            BranchingParticleUtil.damageArea(level, caster, center, values.getFloat("collapseRadius", 7.0f),
                    values.getFloat("collapseDamage", 18.0f), school);
            return;
        }
        // A delay of at least 1 tick keeps each step after the one before it.
        int delay = Math.max(1, values.getInt("pulseDelayTicks", 8));
        DelayedTaskScheduler.schedule(
                () -> eclipsePulse(level, caster, values, center, sun, corona, step + 1, max), delay);
    }
}
