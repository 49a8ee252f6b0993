/*
 * Keeps a healing pool alive at the aimed point by rescheduling itself once per tick. cast() finds
 * the center, clamps the lifetime and starts tick() at age 0. Each tick() call re-reads the
 * params, shows particles every fourth tick and, on pulse ticks, heals living entities within a
 * sphere. It then schedules the next age through DelayedTaskScheduler. The chain ends once the
 * caster fails m_6084_() or age reaches the lifetime.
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

/** Moonwell — place a gently glowing pool: living entities inside heal on a pulse timer, more at night. */
public class MoonwellSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "moonwell"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Moonwell"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:glow", "Pool Particle"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 4f, "Pool Radius"),
                ParamDef.intParam("durationTicks", 160, "Pool Lifetime (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 20, "Ticks Between Heal Pulses"),
                ParamDef.floatParam("healPerPulse", 2f, "Heal Per Pulse (day)"),
                ParamDef.floatParam("nightMultiplier", 2f, "Heal Multiplier at Night")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16f));
        // A minimum of 1 guarantees at least the age-0 tick runs, so a cast always gives one
        // pulse.
        int duration = Math.max(1, values.getInt("durationTicks", 160));
        // Starting at age 0 makes the first heal pulse fire on the cast tick itself, because 0 %
        // interval is 0.
        tick(level, caster, values, center, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, int age, int duration) {
        // Checked first, so the pool vanishes and stops rescheduling when the caster fails
        // m_6084_() or the lifetime runs out.
        if (!caster.m_6084_() || age >= duration) return;
        float radius = values.getFloat("radius", 4f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:glow"));
        // Shows particles every fourth tick: ages 0, 4, 8 and so on.
        if (particle != null && age % 4 == 0) {
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 10, radius * 0.4, 0.2, radius * 0.4, 0.01);
        }
        // With interval 20 and duration 160, pulses fire at ages 0, 20, …, 140: eight in total.
        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 20));
        if (age % interval == 0) {
            // The night multiplier applies only while level.m_46462_() is true. The defaults then
            // give 2 × 2 = 4 per pulse, and 2 otherwise.
            float heal = values.getFloat("healPerPulse", 2f) * (level.m_46462_() ? values.getFloat("nightMultiplier", 2f) : 1f);
            // A cube of side 2·radius around the center that narrows the entity query before the
            // exact sphere check below.
            AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                    center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
            // The query keeps only entities passing m_6084_(), and it does not exclude the caster.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
                // Compares squared distance with radius² to trim the cube's corners to a sphere.
                // At radius 4, an entity 3 blocks away on two axes (distance² 18) is healed.
                if (target.m_20182_().m_82557_(center) <= radius * radius) {
                    target.m_5634_(heal);
                }
            }
        }
        // The next tick captures the same center and duration with age + 1, so the pool never
        // moves. The params are re-read on each step.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center, age + 1, duration), 1);
    }
}
