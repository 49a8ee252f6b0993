/*
 * Plays a timed sequence of area hits centred on the spot where the caster stood when casting:
 * versePulses rings at pulseRadius, each drawing 30 song particles and dealing pulseDamage through
 * BranchingParticleUtil.damageArea, then one wave over waveRadius for waveDamage. cast resolves
 * both particles once and passes them down, and sing handles one verse and re-queues the next
 * through DelayedTaskScheduler with pulseDelayTicks between them. With the defaults, verses land
 * at ticks 0, 8 and 16 and the wave at 24. Every verse rechecks the caster, so the song stops once
 * that check fails.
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

/** A "song": a series of particle rings representing verse pulses that damage enemies around the
 *  cast point, then a final "chorus wave" that hits far harder. */
public class SirensCallSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "sirens_call"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Siren's Call"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("songParticle", "minecraft:note", "Song Ripple Particle"),
            ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.intParam("versePulses", 3, "Song Verse Pulses"),
            ParamDef.floatParam("pulseRadius", 7f, "Pulse Radius"),
            ParamDef.floatParam("pulseDamage", 2.5f, "Per-Pulse Damage"),
            ParamDef.intParam("pulseDelayTicks", 8, "Delay Between Verses"),
            ParamDef.floatParam("waveRadius", 6f, "Final Wave Radius"),
            ParamDef.floatParam("waveDamage", 24f, "Final Wave Damage")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // c is captured once, so later verses and the wave stay at the cast spot even if the
        // caster moves.
        Vec3 c = caster.m_20182_();
        // A null resolution skips only the matching visuals; damage is still dealt.
        ParticleOptions song = SpellMakerUtil.resolveParticle(values.getResourceLocation("songParticle", "minecraft:note"));
        ParticleOptions wave = SpellMakerUtil.resolveParticle(values.getResourceLocation("waveParticle", "minecraft:splash"));
        sing(level, caster, values, c, song, wave, 0);
    }

    private void sing(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c,
                      ParticleOptions song, ParticleOptions wave, int verse) {
        if (!caster.m_6084_()) return;
        double radius = values.getFloat("pulseRadius", 7f);
        // A flat ring of particles at the pulse radius.
        if (song != null) {
            for (int i = 0; i < 30; i++) {
                // 30 points spaced 12 degrees apart, placed 1.2 blocks above c.
                double a = (i * Math.PI * 2) / 30;
                double x = Math.cos(a) * radius, z = Math.sin(a) * radius;
                level.m_8767_(song, c.f_82479_ + x, c.f_82480_ + 1.2, c.f_82481_ + z, 1, 0.0, 0.05, 0.0, 0.0);
            }
        }
        BranchingParticleUtil.damageArea(level, caster, c, radius, values.getFloat("pulseDamage", 2.5f),
            values.getString("school", "irons_spellbooks:ice"));

        // At least one verse runs, so versePulses 0 plays a single pulse and then the wave.
        int verses = Math.max(1, values.getInt("versePulses", 3));
        // verse counts from 0, so the last pulse is verses − 1; that pulse schedules the wave
        // instead of another verse.
        if (verse >= verses - 1) {
            // Final chorus - a single, harder-hitting wave.
            DelayedTaskScheduler.schedule(() -> {
                if (wave != null) level.m_8767_(wave, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, 160,
                    values.getFloat("waveRadius", 6f) * 0.5f, 1.5, values.getFloat("waveRadius", 6f) * 0.5f, 0.1);
                // The wave's damage radius is the full waveRadius, independent of pulseRadius, and
                // the wave task does not repeat the caster check.
                BranchingParticleUtil.damageArea(level, caster, c, values.getFloat("waveRadius", 6f),
                    values.getFloat("waveDamage", 24f), values.getString("school", "irons_spellbooks:ice"));
            }, Math.max(1, values.getInt("pulseDelayTicks", 8)));
            return;
        }
        // The delay is floored at 1 tick, so a 0 or negative setting still spaces verses apart.
        DelayedTaskScheduler.schedule(() ->
            sing(level, caster, values, c, song, wave, verse + 1), Math.max(1, values.getInt("pulseDelayTicks", 8)));
    }
}
