/*
 * Runs a Kraken Tentacle Sway cast as a self-rescheduling chain of sway calls around a point fixed
 * at cast time. Each call places every tentacle base on a ring of baseRadius and moves its tip in
 * and out by a sine of the current tick with a per-tentacle phase, draws the tentacle and damages
 * around the tip. The chain advances by stepDelayTicks until the tick reaches periodTicks times
 * swayCycles, when that call also strikes the center and stops. Tentacle settings are read again
 * from the same ParamValues on every call. If caster.m_6084_() is false at any step, the chain
 * ends with no final strike.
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

/**
 * Mythic — Kraken Tentacle Sway. N tentacles stand in a ring around the
 * targeted point and sway in and out sinusoidally, each with its own phase
 * offset. Every step redraws each tentacle and damages around its tip; once
 * {@code swayCycles} periods have passed, a final strike hits the center.
 */
public class KrakenTentacleSwaySpellTemplate implements SpellMakerTemplate {
    /** Upper bound on {@code tentacleCount}. */
    private static final int MAX_TENTACLE_COUNT = 32;

    @Override public String id() { return "kraken_tentacle_sway"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Kraken Tentacle Sway"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the addAll below would throw
        // on it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("tentacleParticle", "minecraft:squid_ink", "Tentacle Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:bubble_pop", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("tentacleCount", 6, "Tentacle Count"),
                ParamDef.floatParam("baseRadius", 5f, "Tentacle Base Radius"),
                ParamDef.floatParam("swayAmplitude", 2f, "Sway Amplitude"),
                ParamDef.intParam("periodTicks", 16, "Sway Period Ticks"),
                ParamDef.intParam("swayCycles", 2, "Number Of Sway Cycles"),
                ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
                ParamDef.floatParam("swayDamage", 2.5f, "Per-Tick Sway Damage"),
                ParamDef.floatParam("strikeDamage", 22f, "Final Strike Damage"),
                ParamDef.floatParam("strikeRadius", 4f, "Final Strike Radius"),
                ParamDef.floatParam("collisionRadius", 1f, "Tentacle Tip Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18f);
        ParticleOptions tentacle = SpellMakerUtil.resolveParticle(values.getResourceLocation("tentacleParticle", "minecraft:squid_ink"));
        ParticleOptions strike = SpellMakerUtil.resolveParticle(values.getResourceLocation("strikeParticle", "minecraft:bubble_pop"));
        // Both values are floored at 1, so totalTicks is at least 1; the defaults give 16 * 2 =
        // 32.
        int period = Math.max(1, values.getInt("periodTicks", 16));
        int cycles = Math.max(1, values.getInt("swayCycles", 2));
        sway(level, caster, values, c, tentacle, strike, 0, period * cycles);
    }

    private void sway(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c,
                      ParticleOptions tentacle, ParticleOptions strike, int tick, int totalTicks) {
        // Returning here also drops the final strike, since it is only reached further down.
        if (!caster.m_6084_()) return;

        // Clamped to 1..32 on every step, so the division by count below never divides by zero.
        int count = Math.min(MAX_TENTACLE_COUNT, Math.max(1, values.getInt("tentacleCount", 6)));
        double baseR = values.getFloat("baseRadius", 5f);
        double amp = values.getFloat("swayAmplitude", 2f);
        int period = Math.max(1, values.getInt("periodTicks", 16));
        float collisionRadius = values.getFloat("collisionRadius", 1f);

        for (int i = 0; i < count; i++) {
            double baseAngle = i * Math.PI * 2 / count;
            // Half the angular spacing per index: with 6 tentacles the spacing is π/3, so
            // neighbours are π/6 apart in phase.
            double phaseOffset = i * (Math.PI * 2 / count) * 0.5;
            // Example with defaults at tick 4, i = 0: sin(2π·4/16) = 1, so sway = 2 and the tip
            // sits at radius 7; sway always lies in -amp..amp.
            double sway = amp * Math.sin(Math.PI * 2 * tick / period + phaseOffset);
            double r = baseR + sway;

            Vec3 basePos = c.m_82520_(Math.cos(baseAngle) * baseR, 0, Math.sin(baseAngle) * baseR);
            // The tip rises with the size of the sway, from 1.5 at rest up to 1.5 + 2 · 0.3 = 2.1
            // with the default amplitude.
            Vec3 tipPos = c.m_82520_(Math.cos(baseAngle) * r, 1.5 + Math.abs(sway) * 0.3, Math.sin(baseAngle) * r);

            if (tentacle != null) BranchingParticleUtil.drawPath(level, tentacle, t -> basePos.m_165921_(tipPos, t), 10);
            // No set of already-hit targets is kept, so a target near a tip is damaged on every
            // step and by every tentacle it is close to.
            BranchingParticleUtil.damageArea(level, caster, tipPos,
                    collisionRadius, values.getFloat("swayDamage", 2.5f), values.getString("school", "irons_spellbooks:ice"));
        }

        int step = Math.max(1, values.getInt("stepDelayTicks", 2));
        // Uses >= so an uneven step still ends: step 5 with 32 total ticks runs 0, 5, …, 30, 35
        // and strikes at 35. This final call still draws and damages the tentacles before the
        // strike.
        if (tick >= totalTicks) {
            // Final strike at the center of the ring.
            if (strike != null) level.m_8767_(strike, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 150, baseR * 0.4, 1.2, baseR * 0.4, 0.1);
            BranchingParticleUtil.damageArea(level, caster, c, values.getFloat("strikeRadius", 4f),
                    values.getFloat("strikeDamage", 22f), values.getString("school", "irons_spellbooks:ice"));
            return;
        }
        DelayedTaskScheduler.schedule(() -> sway(level, caster, values, c, tentacle, strike, tick + step, totalTicks), step);
    }
}
