/*
 * A channelled beam spell: cast() clamps the duration and starts streamTick at age 0, and
 * streamTick reschedules itself one tick later through DelayedTaskScheduler until m_6084_ on the
 * caster fails or the age reaches the duration. On every tickInterval-th tick it calls firePulse,
 * which rebuilds the beam from the caster's current m_146892_ and m_20154_ vectors, draws
 * particles along it and damages each entity gathered along the line. The same ParamValues object
 * is read on every pulse, so the params are looked up again each time rather than once at cast
 * time.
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

public class FlamethrowerStreamSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on channelTicks, also shown in the param label.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "flamethrower_stream"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Flamethrower Stream"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 2, "Ticks Between Each Damage Pulse Along the Beam"),
                ParamDef.floatParam("range", 12.0f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes the Beam Starts (avoids visually starting inside the caster's own head)"),
                ParamDef.floatParam("damagePerPulse", 2.0f, "Damage Per Pulse to Everything Along the Beam"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Clamped into 1..200, e.g. 0 becomes 1 and 500 becomes 200.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 100)));
        streamTick(level, caster, v, 0, channelTicks);
    }

    private void streamTick(ServerLevel level, LivingEntity caster, ParamValues v, int age, int channelTicks) {
        // The only exit from the self-scheduling chain; without it the task would reschedule
        // forever.
        if (!caster.m_6084_() || age >= channelTicks) return;
        // Floor of 1 keeps the modulo below from dividing by zero. With 100 channel ticks and
        // interval 2, pulses fire at ages 0, 2, … 98, which is 50 pulses.
        int tickInterval = Math.max(1, v.getInt("tickInterval", 2));

        if (age % tickInterval == 0) {
            firePulse(level, caster, v);
        }

        // Each step queues the next one tick later, so the lambda keeps level, caster and v
        // referenced until the chain ends.
        DelayedTaskScheduler.schedule(() -> streamTick(level, caster, v, age + 1, channelTicks), 1);
    }

    private void firePulse(ServerLevel level, LivingEntity caster, ParamValues v) {
        Vec3 look = caster.m_20154_();
        float spawnOffset = v.getFloat("spawnOffset", 0.6f);
        // The origin is m_146892_ moved spawnOffset along m_20154_, read again each pulse so the
        // beam follows where the caster currently faces.
        Vec3 from = caster.m_146892_().m_82549_(look.m_82490_(spawnOffset)); // push the beam origin just past the head
        float range = v.getFloat("range", 12.0f);
        // The end point is range beyond the shifted origin, so the reach measured from m_146892_
        // is spawnOffset + range, e.g. 0.6 + 12 = 12.6.
        Vec3 to = from.m_82549_(look.m_82490_(range));

        // Floor of 0.1 keeps the collision width from dropping to zero or below.
        float thickness = Math.max(0.1f, v.getFloat("thickness", 0.6f));
        String school = v.getString("school", "irons_spellbooks:fire");
        float damage = v.getFloat("damagePerPulse", 2.0f);

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("beamParticle", "minecraft:flame"));
        if (beamParticle != null) SpellMakerUtil.spawnParticleLine(level, beamParticle, from, to, 6);

        // Each entity gathered along the line is damaged once per pulse.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }
}
