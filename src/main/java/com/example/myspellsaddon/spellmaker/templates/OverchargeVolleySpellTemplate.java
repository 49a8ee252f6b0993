/*
 * Fires a rapid series of line shots from the caster. Each shot shortens the wait before the next,
 * and once the shot budget is spent two lingering effects are applied to the caster. cast clamps
 * the shot count and starting interval and calls fire with index 0. Each call to fire either fires
 * one shot and reschedules itself with the next index and a shorter interval, or, when the index
 * reaches maxShots, applies the effects and stops. If the caster fails m_6084_(), the chain ends
 * at once and no effects are applied.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OverchargeVolleySpellTemplate implements SpellMakerTemplate {
    /**
     * Cap applied to maxShots in cast, and shown in the parameter label.
     */
    private static final int MAX_SHOTS = 30;

    @Override
    public String id() { return "overcharge_volley"; }

    @Override
    public String displayName() { return "Overcharge Volley"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only params
        // are appended after it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Shot Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20.0f, "Shot Range"),
                ParamDef.floatParam("collisionThickness", 0.4f, "Shot Collision Thickness"),
                ParamDef.floatParam("shotDamage", 3.0f, "Damage Per Shot"),
                ParamDef.intParam("maxShots", 12, "Shots Fired Before Overheating (capped at " + MAX_SHOTS + ")"),
                ParamDef.intParam("startIntervalTicks", 6, "Starting Ticks Between Shots"),
                ParamDef.intParam("minIntervalTicks", 1, "Fastest the Interval Ramps Down To"),
                ParamDef.intParam("intervalDecay", 1, "Ticks Shaved Off the Interval Per Shot"),
                ParamDef.intParam("overheatTicks", 40, "Self-Inflicted Slowness/Fatigue After Overheating"),
                ParamDef.intParam("overheatAmplifier", 1, "Overheat Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1..MAX_SHOTS, so 0 gives one shot and 50 gives 30.
        int maxShots = Math.min(MAX_SHOTS, Math.max(1, values.getInt("maxShots", 12)));
        // Floored at 1 so the first wait passed to the scheduler is at least one tick.
        int startInterval = Math.max(1, values.getInt("startIntervalTicks", 6));
        fire(level, caster, values, 0, maxShots, startInterval);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues values, int shotIndex, int maxShots, int currentInterval) {
        // Checked before the overheat branch, so a caster who fails mid-volley never receives the
        // effects.
        if (!caster.m_6084_()) return;

        // With maxShots 12, indices 0 to 11 each fire a shot and index 12 applies the effects
        // instead.
        if (shotIndex >= maxShots) {
            int overheatTicks = Math.max(1, values.getInt("overheatTicks", 40));
            // Floored at 0; both effects share this amplifier and overheatTicks.
            int amp = Math.max(0, values.getInt("overheatAmplifier", 1));
            // The false and true arguments are the ambient and visible flags of MobEffectInstance.
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, overheatTicks, amp, false, true));
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19599_, overheatTicks, amp, false, true));
            return;
        }

        float range = values.getFloat("range", 20.0f);
        // Floored at 0.05 so the line gather never gets a zero or negative width.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.4f));
        float damage = values.getFloat("shotDamage", 3.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        // The shot line is rebuilt from the caster's current state on each shot, so later shots
        // follow any change in the caster's position or aim.
        Vec3 from = caster.m_146892_();
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));
        if (particle != null) {
            // Always 6 particles per shot, whatever the range.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 6);
        }
        // Every entity within thickness of the line is hit, with no limit on how many entities one
        // shot can hit.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }

        int minInterval = Math.max(1, values.getInt("minIntervalTicks", 1));
        int decay = Math.max(0, values.getInt("intervalDecay", 1));
        // The wait steps down by decay but never below minInterval: start 6, decay 1 and min 1
        // give waits of 6, 5, 4, 3, 2, 1, 1 and so on.
        int nextInterval = Math.max(minInterval, currentInterval - decay);
        // The delay uses currentInterval, so the shortened value only applies to the wait after
        // the next shot.
        DelayedTaskScheduler.schedule(() -> fire(level, caster, values, shotIndex + 1, maxShots, nextInterval), currentInterval);
    }
}
