/*
 * Drops a chain of meteors around a point aimed once at cast time, then a larger finale on that
 * exact point. cast clamps the meteor count, resolves both particles once and starts meteor at
 * index 0. Each meteor call picks a random spot in a disc around the aim point, draws a vertical
 * particle column and damages the area there. It then schedules either the next meteor or, after
 * the last one, the finale, each impactDelayTicks later. The chain stops as soon as the caster
 * fails the m_6084_ check, and in that case the finale is never scheduled.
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
 * SPELLMAKER: "Meteor Godfall" — a sequence of meteors, each falling straight
 * down onto its own random ground impact spread around the aimed point, one
 * after another with a delay. Once all of them have landed, one final, much
 * larger meteor crashes down on the aimed point itself a beat later, dealing
 * its own bigger wave of damage — the "godfall" finale.
 */
public class MeteorGodfallSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "meteor_godfall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Meteor Godfall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("meteorParticle", "minecraft:flame", "Meteor Particle"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("meteorCount", 8, "Meteor Count"),
                ParamDef.floatParam("spreadRadius", 10.0F, "Impact Spread"),
                ParamDef.floatParam("skyHeight", 12.0F, "Meteor Sky Height"),
                ParamDef.floatParam("meteorDamage", 8.0F, "Meteor Damage"),
                ParamDef.floatParam("impactRadius", 2.5F, "Impact Radius"),
                ParamDef.intParam("impactDelayTicks", 7, "Meteor Delay"),
                ParamDef.floatParam("godfallDamage", 25.0F, "Final Meteor Damage")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // The reach is fixed at 22 and cannot be configured.
        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, 22.0F);
        ParticleOptions meteorParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("meteorParticle", "minecraft:flame"));
        ParticleOptions trailParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("trailParticle", "minecraft:smoke"));
        // Clamped to 1..32: a setting of 0 still drops one meteor before the finale, and 100 drops
        // 32.
        int count = Math.max(1, Math.min(32, values.getInt("meteorCount", 8)));

        // The aim point is passed on as origin and reused unchanged for every meteor and the
        // finale.
        meteor(level, caster, values, aim, meteorParticle, trailParticle, 0, count);
    }

    private void meteor(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin,
                        ParticleOptions meteorParticle, ParticleOptions trailParticle, int index, int total) {
        if (!caster.m_6084_()) {
            return;
        }
        // The draw from f_46441_ is scaled by 2π to give the impact's direction around the aim
        // point.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // sqrt for a uniform spread across the area instead of clustering at the center.
        double radius = Math.sqrt(level.f_46441_.m_188500_()) * values.getFloat("spreadRadius", 10.0F);
        // The y offset is 0, so each impact keeps the aim point's height; a draw of 0.25 for the
        // radius lands at half the spread, 5 blocks with the default 10.
        Vec3 impact = origin.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
        // The column starts skyHeight straight above its own impact point.
        Vec3 start = impact.m_82520_(0.0, values.getFloat("skyHeight", 12.0F), 0.0);

        if (meteorParticle != null) {
            // Eighteen samples with progress from 0 up to 17/18, so the column never draws the
            // point at progress 1.0.
            for (int step = 0; step < 18; step++) {
                double progress = step / 18.0;
                Vec3 point = start.m_165921_(impact, progress);
                level.m_8767_(meteorParticle, point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
            }
        }
        // The trail burst appears only at the top of the column.
        if (trailParticle != null) {
            level.m_8767_(trailParticle, start.f_82479_, start.f_82480_, start.f_82481_, 25, 0.5, 0.5, 0.5, 0.03);
        }
        // Damage lands in the same call that draws the meteor, with no delay for the fall.
        BranchingParticleUtil.damageArea(level, caster, impact, values.getFloat("impactRadius", 2.5F),
                values.getFloat("meteorDamage", 8.0F), values.getString("school", "irons_spellbooks:fire"));

        // index is zero-based, so with total 8 the finale is scheduled from the call with index 7,
        // after the eighth impact.
        if (index + 1 >= total) {
            // Last off-center meteor down — schedule the big godfall finale right on the exact aim point.
            DelayedTaskScheduler.schedule(() -> {
                if (meteorParticle != null) {
                    level.m_8767_(meteorParticle, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_, 220, 4.0, 2.0, 4.0, 0.12);
                }
                // The finale's radius is fixed at 5.5 rather than read from impactRadius, and is
                // centred on the exact aim point.
                BranchingParticleUtil.damageArea(level, caster, origin, 5.5,
                        values.getFloat("godfallDamage", 25.0F), values.getString("school", "irons_spellbooks:fire"));
            }, Math.max(1, values.getInt("impactDelayTicks", 7)));
            return;
        }
        // Delay is floored at 1 tick, so a zero or negative setting still spaces the meteors
        // across ticks rather than running them in one call.
        DelayedTaskScheduler.schedule(() -> meteor(level, caster, values, origin, meteorParticle, trailParticle, index + 1, total),
                Math.max(1, values.getInt("impactDelayTicks", 7)));
    }
}
