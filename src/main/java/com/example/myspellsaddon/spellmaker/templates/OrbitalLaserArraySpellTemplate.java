/*
 * Builds a spell that places a spinning ring of emitters at a point the caster aims at. Each
 * emitter draws a beam to the nearest living entity and damages everything along that beam on a
 * fixed interval. cast works out the ring centre once and starts tick at age 0. Each call to tick
 * re-reads every parameter from values, runs one frame, and reschedules itself one tick later with
 * age + 1 through DelayedTaskScheduler. The centre is carried unchanged through the chain, so the
 * ring stays where it was placed even if the caster moves.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OrbitalLaserArraySpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound applied to emitterCount in tick; the same constant appears in the parameter
     * label, so the two stay in step.
     */
    private static final int MAX_EMITTERS = 12;

    @Override
    public String id() { return "orbital_laser_array"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.LASER; }

    @Override
    public String displayName() { return "Orbital Laser Array"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only params
        // are appended after it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("emitterParticle", "minecraft:glow", "Emitter Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range for the Array Centre"),
                ParamDef.floatParam("arrayRadius", 4.0f, "Emitter Ring Radius"),
                ParamDef.floatParam("arrayHeight", 2.5f, "Emitter Ring Height Above Ground"),
                ParamDef.intParam("emitterCount", 6, "Number of Emitters (capped at " + MAX_EMITTERS + ")"),
                ParamDef.floatParam("spinSpeed", 8.0f, "Ring Spin Speed (deg/tick)"),
                ParamDef.floatParam("targetRange", 20.0f, "How Far an Emitter Looks for a Target"),
                ParamDef.intParam("durationTicks", 100, "Array Lifetime (ticks)"),
                ParamDef.intParam("fireIntervalTicks", 3, "Ticks Between Damage Ticks Per Beam"),
                ParamDef.floatParam("beamThickness", 0.4f, "Beam Collision Thickness"),
                ParamDef.floatParam("beamDamage", 3.0f, "Damage Per Beam Fire"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast it returns true, and no array is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The aimed point is offset by arrayHeight on the y axis only, and that offset point stays
        // the ring centre for the whole lifetime.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f))
                .m_82520_(0.0D, values.getFloat("arrayHeight", 2.5f), 0.0D);
        // Floored at 1, so a zero or negative durationTicks still gives one frame instead of none.
        int duration = Math.max(1, values.getInt("durationTicks", 100));
        tick(level, caster, values, centre, 0, duration);
    }

    /**
     * Runs one frame of the array; age counts frames since the cast, and the method recurses
     * through the scheduler rather than looping, so each frame runs on a later server tick.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 centre, int age, int duration) {
        // This check is the only way the chain stops: it stops when caster.m_6084_() is false or
        // the lifetime is used up.
        if (!caster.m_6084_() || age >= duration) return;

        // Clamped to 1..MAX_EMITTERS, so 0 gives 1 emitter and 20 gives 12; because it is read
        // every frame, the clamp holds on each tick.
        int emitters = Math.min(MAX_EMITTERS, Math.max(1, values.getInt("emitterCount", 6)));
        float radius = values.getFloat("arrayRadius", 4.0f);
        float spin = values.getFloat("spinSpeed", 8.0f);
        float targetRange = values.getFloat("targetRange", 20.0f);
        float thickness = values.getFloat("beamThickness", 0.4f);
        float damage = values.getFloat("beamDamage", 3.0f);
        // Floored at 1 so the modulo below never divides by zero.
        int fireInterval = Math.max(1, values.getInt("fireIntervalTicks", 3));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions emitterParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("emitterParticle", "minecraft:glow"));
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:end_rod"));

        // With the default interval of 3, frames 0, 3, 6 and so on deal damage, while beams and
        // particles are still drawn on every frame.
        boolean fireThisTick = (age % fireInterval == 0);
        // Each entity takes at most one hit per tick, even if several beams cross it
        Map<UUID, Boolean> hitThisTick = new HashMap<>();

        for (int i = 0; i < emitters; i++) {
            // Spin offset for this frame plus an even share of the circle: with 6 emitters, spin 8
            // and age 10, emitter 1 sits at 80° + 60° = 140°.
            double angle = Math.toRadians(age * spin) + (Math.PI * 2.0 * i / emitters);
            // Emitters lie on a horizontal circle of arrayRadius around the centre, all at the
            // centre's height.
            Vec3 emitterPos = centre.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);

            if (emitterParticle != null) {
                level.m_8767_(emitterParticle, emitterPos.f_82479_, emitterPos.f_82480_, emitterPos.f_82481_, 2, 0.05D, 0.05D, 0.05D, 0.005D);
            }
            // Each emitter picks its own target, so different emitters can lock onto different
            // entities; with nothing in targetRange the emitter only shows its particle.
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, emitterPos, targetRange, caster);
            if (target == null) continue;
            Vec3 targetPos = target.m_146892_();
            if (beamParticle != null) {
                // The particle count is twice emitterPos.m_82554_(targetPos) with a floor of 6, so
                // a value of 10 gives 20 particles and 2 gives 6.
                SpellMakerUtil.spawnParticleLine(level, beamParticle, emitterPos, targetPos,
                        Math.max(6, (int) (emitterPos.m_82554_(targetPos) * 2.0D)));
            }
            if (fireThisTick) {
                // Damage goes to every entity the emitter-to-target line passes within thickness,
                // not only the chosen target.
                for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, emitterPos, targetPos, caster, thickness)) {
                    // The map is keyed by m_20148_() and rebuilt each frame; putIfAbsent returns
                    // null only for the first beam that reaches an entity, and the limit resets on
                    // the next firing frame.
                    if (hitThisTick.putIfAbsent(t.m_20148_(), Boolean.TRUE) == null) {
                        SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                    }
                }
            }
        }
        // Rescheduled even on frames with no targets, so the array lasts its full duration unless
        // the caster check fails first.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, centre, age + 1, duration), 1);
    }
}
