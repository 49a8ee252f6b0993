/*
 * Calls down a series of scattered bolts around one targeted point, then a delayed area wave
 * centred on that point. cast resolves the target and both particles once, then starts strike at
 * index 0. Each strike draws one bolt, damages a small area where it lands, and schedules the next
 * strike with index + 1. The last strike schedules the wave instead. Every scheduled step shares
 * the same caster, parameter values, target and particles, so the whole chain stops, wave
 * included, if the caster check fails partway.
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

public class StormcallerWrathSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "stormcaller_wrath"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Stormcaller's Wrath"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Lightning Bolt Particle"),
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Rogue Wave Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("boltCount", 6, "Lightning Bolt Count"),
                ParamDef.floatParam("strikeRadius", 9.0f, "Strike Scatter Radius"),
                ParamDef.floatParam("boltHeight", 16.0f, "Bolt Sky Height"),
                ParamDef.floatParam("boltDamage", 6.0f, "Per-Bolt Damage"),
                ParamDef.intParam("boltDelayTicks", 4, "Delay Between Bolts"),
                ParamDef.intParam("waveDelayTicks", 10, "Delay Before Wave"),
                ParamDef.floatParam("waveRadius", 8.0f, "Rogue Wave Radius"),
                ParamDef.floatParam("waveDamage", 28.0f, "Rogue Wave Damage"),
                ParamDef.floatParam("collisionRadius", 2.0f, "Bolt Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, no bolts or wave are produced.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The target is fixed here, at a reach of 18, so later bolts and the wave still centre on
        // it even if the caster moves.
        Vec3 target = SpellMakerUtil.getTargetedPoint(level, caster, 18f);
        ParticleOptions bolt = SpellMakerUtil.resolveParticle(v.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        ParticleOptions wave = SpellMakerUtil.resolveParticle(v.getResourceLocation("waveParticle", "minecraft:splash"));
        strike(level, caster, v, target, bolt, wave, 0);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 target,
                        ParticleOptions bolt, ParticleOptions wave, int index) {
        // The wave is only ever scheduled by the final strike, so failing this check earlier also
        // cancels the wave.
        if (!caster.m_6084_()) return;
        // Taking the square root of the uniform sample spreads impacts evenly over the disk
        // instead of bunching them near the centre. For example, a sample of 0.25 with radius 9
        // gives a scatter of 4.5 blocks.
        double scatter = Math.sqrt(level.f_46441_.m_188500_()) * v.getFloat("strikeRadius", 9f);
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        Vec3 impact = target.m_82520_(Math.cos(angle) * scatter, 0.0, Math.sin(angle) * scatter);
        Vec3 sky = impact.m_82520_(0.0, v.getFloat("boltHeight", 16.0f), 0.0);

        // A null bolt particle only skips the visuals; the damage below still applies.
        if (bolt != null) {
            BranchingParticleUtil.drawPath(level, bolt, t -> sky.m_165921_(impact, t), 24);
            level.m_8767_(bolt, impact.f_82479_, impact.f_82480_ + 0.3, impact.f_82481_, 40, 0.4, 0.3, 0.4, 0.04);
        }
        BranchingParticleUtil.damageArea(level, caster, impact, v.getFloat("collisionRadius", 2f),
                v.getFloat("boltDamage", 6.0f), v.getString("school", "irons_spellbooks:lightning"));

        // boltCount is read again on every step and clamped to at least 1. With the default of 6,
        // indices 0 to 5 strike and index 5 schedules the wave.
        int count = Math.max(1, v.getInt("boltCount", 6));
        // Using >= rather than == also ends the chain on the first strike when the count is 1.
        if (index >= count - 1) {
            DelayedTaskScheduler.schedule(() -> {
                if (wave != null) {
                    // The wave's horizontal particle spread is half of waveRadius, while its
                    // damage uses the full radius.
                    level.m_8767_(wave, target.f_82479_, target.f_82480_ + 1.0, target.f_82481_, 220,
                            v.getFloat("waveRadius", 8f) * 0.5f, 2.0, v.getFloat("waveRadius", 8f) * 0.5f, 0.12);
                }
                BranchingParticleUtil.damageArea(level, caster, target, v.getFloat("waveRadius", 8f),
                        v.getFloat("waveDamage", 28f), v.getString("school", "irons_spellbooks:lightning"));
            }, Math.max(1, v.getInt("waveDelayTicks", 10)));
            return;
        }
        // The delay is clamped to at least 1. With the defaults, the sixth bolt falls five 4-tick
        // delays after the first, and the wave follows 10 ticks later.
        DelayedTaskScheduler.schedule(() -> strike(
                level, caster, v, target, bolt, wave, index + 1),
                Math.max(1, v.getInt("boltDelayTicks", 4)));
    }
}
