/*
 * Builds a mythic spell that scatters strike points around a targeted spot, marks each one above
 * its point, then strikes them one at a time before a closing web. cast picks all the points and
 * shows every mark at once. strikeNext handles one index per call and reschedules itself with
 * index + 1 through DelayedTaskScheduler, so the same points list and values are shared by every
 * step. When the index runs past the end, or caster.m_6084_() is false, the chain finishes in
 * finalWeb, which links consecutive points in a closed loop and deals one area hit.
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

public class ZeusThunderJudgmentSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "zeus_thunder_judgment"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Zeus' Thunder Judgment"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("markParticle", "minecraft:electric_spark", "Mark Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:flash", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("strikeCount", 7, "Lightning Strikes"),
                ParamDef.floatParam("spreadRadius", 8f, "Strike Spread"),
                ParamDef.floatParam("markHeight", 7f, "Sky Mark Height"),
                ParamDef.floatParam("strikeDamage", 12f, "Strike Damage"),
                ParamDef.floatParam("strikeRadius", 2.5f, "Strike Radius"),
                ParamDef.intParam("strikeDelayTicks", 5, "Delay Between Strikes"),
                ParamDef.floatParam("finalDamage", 8f, "Final Web Damage")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, 20.0f);
        // The count is clamped to 1..24, for example 0 becomes 1 and 30 becomes 24, which keeps
        // the points list non-empty.
        int count = Math.max(1, Math.min(24, values.getInt("strikeCount", 7)));
        var mark = SpellMakerUtil.resolveParticle(values.getResourceLocation("markParticle", "minecraft:electric_spark"));
        var strike = SpellMakerUtil.resolveParticle(values.getResourceLocation("strikeParticle", "minecraft:flash"));

        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // The radius takes the square root of the drawn value times spreadRadius, so a draw of
            // 0.25 gives 0.5 × 8 = 4 blocks out at the default spread.
            double r = Math.sqrt(level.f_46441_.m_188500_()) * values.getFloat("spreadRadius", 8f);
            points.add(center.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r));
            // Each mark sits markHeight above its strike point; spreadRadius and markHeight are
            // re-read on every iteration.
            Vec3 m = points.get(i).m_82520_(0, values.getFloat("markHeight", 7f), 0);
            if (mark != null) level.m_8767_(mark, m.f_82479_, m.f_82480_, m.f_82481_, 18, 0.4, 0.4, 0.4, 0.02);
        }
        // The first strike runs synchronously inside cast, and the later ones run from the
        // scheduler.
        strikeNext(level, caster, values, points, 0, strike);
    }

    private void strikeNext(ServerLevel level, LivingEntity caster, ParamValues values, List<Vec3> points, int index, ParticleOptions strike) {
        // finalWeb is reached both after the last point and as soon as caster.m_6084_() is false,
        // so the closing damage still lands when the chain is cut short.
        if (!caster.m_6084_() || index >= points.size()) { finalWeb(level, caster, values, points, strike); return; }
        Vec3 p = points.get(index);
        float radius = values.getFloat("strikeRadius", 2.5f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        if (strike != null) {
            // The strike particle is emitted twice: once as a single particle 2 above the point,
            // and once as 25 particles spread vertically around 7 above it.
            level.m_8767_(strike, p.f_82479_, p.f_82480_ + 2, p.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(strike, p.f_82479_, p.f_82480_ + 7, p.f_82481_, 25, 0.5, 3.0, 0.5, 0.08);
        }
        BranchingParticleUtil.damageArea(level, caster, p, radius, values.getFloat("strikeDamage", 12f), school);
        // The delay is floored at 1 tick. With 7 points and 5 ticks, strikes fire at ticks 0, 5,
        // …, 30, and the call at tick 35 hits the end of the list and runs finalWeb.
        DelayedTaskScheduler.schedule(() -> strikeNext(level, caster, values, points, index + 1, strike),
                Math.max(1, values.getInt("strikeDelayTicks", 5)));
    }

    private void finalWeb(ServerLevel level, LivingEntity caster, ParamValues values, List<Vec3> points, ParticleOptions particle) {
        String school = values.getString("school", "irons_spellbooks:lightning");
        float damage = values.getFloat("finalDamage", 8f);
        for (int i = 0; i < points.size(); i++) {
            // The modulo wraps the last point back to the first, closing the loop; with a single
            // point, a and b are the same.
            Vec3 a = points.get(i), b = points.get((i + 1) % points.size());
            if (particle != null) BranchingParticleUtil.drawPath(level, particle, t -> a.m_165921_(b, t), 14);
        }
        // The closing hit is centred on the first point, not on the targeted centre, and its
        // radius is spreadRadius; the caster fallback covers an empty list, which cast's clamp
        // never produces.
        BranchingParticleUtil.damageArea(level, caster, points.isEmpty() ? caster.m_20182_() : points.get(0), values.getFloat("spreadRadius", 8f), damage, school);
    }
}
