/*
 * Builds a mythic spell that lights twelve glyphs one by one around a wheel centred on a targeted
 * point, then spins a ring of particles and ends with one heavy slam. igniteGlyph handles one
 * glyph per call, indexed by sign from 0 to 11, and schedules the next glyph. After sign 11 it
 * hands straight to spin, which draws one rotated ring per step and reschedules itself until the
 * last step. Both chains stop silently when caster.m_6084_() is false, and in that case no slam
 * happens.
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

public class ZodiacWheelJudgmentSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "zodiac_wheel_judgment"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Zodiac Wheel Judgment"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("glyphParticle", "minecraft:enchant", "Glyph Particle"),
                ParamDef.particleParam("wheelParticle", "minecraft:end_rod", "Wheel Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("wheelRadius", 8f, "Wheel Radius"),
                ParamDef.floatParam("glyphPulseDamage", 3.5f, "Glyph Pulse Damage"),
                ParamDef.intParam("glyphDelayTicks", 4, "Glyph Ignition Delay"),
                ParamDef.intParam("spinSteps", 8, "Final Spin Steps"),
                ParamDef.intParam("spinDelayTicks", 2, "Spin Step Delay"),
                ParamDef.floatParam("judgmentDamage", 28f, "Judgment Slam Damage"),
                ParamDef.floatParam("collisionRadius", 1.8f, "Glyph Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18.0f);
        var glyph = SpellMakerUtil.resolveParticle(values.getResourceLocation("glyphParticle", "minecraft:enchant"));
        var wheel = SpellMakerUtil.resolveParticle(values.getResourceLocation("wheelParticle", "minecraft:end_rod"));
        // The chain starts at sign 0 synchronously inside cast.
        igniteGlyph(level, caster, values, c, glyph, wheel, 0);
    }

    private void igniteGlyph(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions glyph, ParticleOptions wheel, int sign) {
        if (!caster.m_6084_()) return;
        double r = values.getFloat("wheelRadius", 8f);
        // The circle is split into twelve 30° sectors, so sign 3 sits at π/2.
        double angle = sign * Math.PI * 2.0 / 12.0;
        // Each glyph sits on the wheel rim at radius r and 1.5 above the centre.
        Vec3 pos = c.m_82520_(Math.cos(angle) * r, 1.5, Math.sin(angle) * r);
        if (glyph != null) level.m_8767_(glyph, pos.f_82479_, pos.f_82480_, pos.f_82481_, 40, 0.3, 0.5, 0.3, 0.03);
        // Each glyph pulses damage within collisionRadius of its own position, not across the
        // whole wheel.
        BranchingParticleUtil.damageArea(level, caster, pos, values.getFloat("collisionRadius", 1.8f), values.getFloat("glyphPulseDamage", 3.5f), values.getString("school", "irons_spellbooks:holy"));
        // After the twelfth glyph, spin starts in the same call without waiting for the glyph
        // delay; with a 4-tick delay, the glyphs fire at ticks 0 to 44.
        if (sign >= 11) { spin(level, caster, values, c, wheel, 0); return; }
        DelayedTaskScheduler.schedule(() -> igniteGlyph(level, caster, values, c, glyph, wheel, sign + 1), Math.max(1, values.getInt("glyphDelayTicks", 4)));
    }

    private void spin(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions wheel, int step) {
        if (!caster.m_6084_()) return;
        double r = values.getFloat("wheelRadius", 8f);
        // Steps are floored at 1, which keeps the division in sweep non-zero.
        int steps = Math.max(1, values.getInt("spinSteps", 8));
        // The sweep rotates the ring by one fraction of a turn per step, for example 45° per step
        // with the default 8 steps.
        double sweep = step * Math.PI * 2.0 / steps;
        // The ring uses 36 particles spaced 10° apart, offset by the current sweep.
        if (wheel != null) for (int i = 0; i < 36; i++) {
            double a = i * Math.PI * 2.0 / 36.0 + sweep;
            double x = Math.cos(a) * r, z = Math.sin(a) * r;
            level.m_8767_(wheel, c.f_82479_ + x, c.f_82480_ + 1.5, c.f_82481_ + z, 1, 0, 0, 0, 0);
        }
        // The last step is steps − 1; with steps at 1, the very first spin call is also the last,
        // so the slam follows the twelfth glyph at once.
        if (step >= steps - 1) {
            if (wheel != null) level.m_8767_(wheel, c.f_82479_, c.f_82480_ + 1.5, c.f_82481_, 200, r * 0.3, 1.0, r * 0.3, 0.1);
            // The slam radius is half the wheel radius, for example 4 blocks at the default 8.
            BranchingParticleUtil.damageArea(level, caster, c, r * 0.5, values.getFloat("judgmentDamage", 28f), values.getString("school", "irons_spellbooks:holy"));
            return;
        }
        // The spin delay is floored at 1 tick, so 8 steps at 2 ticks put the slam 14 ticks after
        // the last glyph.
        DelayedTaskScheduler.schedule(() -> spin(level, caster, values, c, wheel, step + 1), Math.max(1, values.getInt("spinDelayTicks", 2)));
    }
}
