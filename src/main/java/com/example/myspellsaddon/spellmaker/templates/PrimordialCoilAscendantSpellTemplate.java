/*
 * Runs a self-rescheduling sequence: cast resolves the target point and three particles, then
 * calls coil with turn 0. Each coil call places two particle points on opposite sides of a circle,
 * at a height proportional to turn / turns. It damages each living entity other than the caster
 * that passes m_6084_ inside a box around the whole column, then schedules the next turn after
 * turnDelayTicks. On the last turn it instead schedules one final task at four times that delay,
 * which draws collapse particles from the apex down to the center and calls
 * BranchingParticleUtil.damageArea. All numeric settings are re-read from vals on every turn.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Two particle strands coil upward around the targeted point, biting every
 * living entity inside the column on each turn, then collapse from the apex
 * back down onto the point for a final area burst.
 */
public class PrimordialCoilAscendantSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "primordial_coil_ascendant";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Primordial Coil Ascendant";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("coilParticleA", "minecraft:soul_fire_flame", "Coil Strand A"),
                ParamDef.particleParam("coilParticleB", "minecraft:end_rod", "Coil Strand B"),
                ParamDef.particleParam("collapseParticle", "minecraft:reverse_portal", "Star-Matter Collapse"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.intParam("coilTurns", 10, "Coil Turns"),
                ParamDef.floatParam("coilRadius", 3.5f, "Coil Radius"),
                ParamDef.floatParam("coilHeight", 12f, "Coil Total Height"),
                ParamDef.floatParam("biteDamage", 3.5f, "Coil Bite Damage"),
                ParamDef.intParam("turnDelayTicks", 2, "Turn Delay"),
                ParamDef.floatParam("collapseRadius", 6f, "Collapse Radius"),
                ParamDef.floatParam("collapseDamage", 32f, "Collapse Damage")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues vals) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, vals)) return;
        // The aim range is fixed at 18 here and is not among the parameters.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, 18f);
        ParticleOptions strandA = SpellMakerUtil.resolveParticle(vals.getResourceLocation("coilParticleA", "minecraft:soul_fire_flame"));
        ParticleOptions strandB = SpellMakerUtil.resolveParticle(vals.getResourceLocation("coilParticleB", "minecraft:end_rod"));
        ParticleOptions collapse = SpellMakerUtil.resolveParticle(vals.getResourceLocation("collapseParticle", "minecraft:reverse_portal"));

        // A null particle only skips that strand or the collapse visuals; turns and damage proceed
        // regardless.
        coil(level, caster, vals, center, strandA, strandB, collapse, 0);
    }

    private void coil(ServerLevel level, LivingEntity caster, ParamValues vals,
                       Vec3 center, ParticleOptions strandA, ParticleOptions strandB,
                       ParticleOptions collapse, int turn) {
        // If the caster fails m_6084_, the sequence stops without scheduling anything, so the
        // collapse never happens.
        if (!caster.m_6084_()) return;
        // Floored at 1, so a zero or negative value cannot divide by zero in the progress below.
        int turns = Math.max(1, vals.getInt("coilTurns", 10));
        double radius = vals.getFloat("coilRadius", 3.5f);
        double totalHeight = vals.getFloat("coilHeight", 12f);

        // Progress runs from 0 up to (turns - 1) / turns: with 10 turns and a height of 12, the
        // last turn sits at 0.9 * 12 = 10.8, and only the collapse reaches full height.
        double progress = (double) turn / turns;
        double y = progress * totalHeight;
        // The angle advances 0.9 pi (162 degrees) each turn, so successive points jump nearly
        // across the circle rather than stepping round it.
        double angle = turn * Math.PI * 0.9;
        Vec3 aPos = center.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
        // The added pi puts strand B diametrically opposite strand A at the same height.
        Vec3 bPos = center.m_82520_(Math.cos(angle + Math.PI) * radius, y, Math.sin(angle + Math.PI) * radius);

        if (strandA != null) level.m_8767_(strandA, aPos.f_82479_, aPos.f_82480_, aPos.f_82481_, 14, 0.2, 0.15, 0.2, 0.015);
        if (strandB != null) level.m_8767_(strandB, bPos.f_82479_, bPos.f_82480_, bPos.f_82481_, 14, 0.2, 0.15, 0.2, 0.015);

        // The box covers the full column on every turn, from the center's Y to totalHeight above
        // it, reaching radius + 2 out on X and Z (5.5 with the default radius). Entities are
        // bitten regardless of where the strands currently are.
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                new AABB(center.f_82479_ - radius - 2, center.f_82480_, center.f_82481_ - radius - 2, center.f_82479_ + radius + 2, center.f_82480_ + totalHeight, center.f_82481_ + radius + 2),
                t -> t != caster && t.m_6084_());
        for (LivingEntity t : nearby) {
            // The explicit false, 0, 0 arguments are used instead of vals, and the template
            // declares no DoT parameters.
            SpellMakerUtil.applyDamage(level, caster, caster, t, vals.getFloat("biteDamage", 3.5f),
                    vals.getString("school", "irons_spellbooks:eldritch"), false, 0, 0);
        }

        // With turns at 1, the very first call is also the last, so the collapse follows a single
        // turn.
        if (turn >= turns - 1) {
            DelayedTaskScheduler.schedule(() -> {
                Vec3 peak = center.m_82520_(0, totalHeight, 0);
                // Collapse from the apex down onto the center.
                if (collapse != null) {
                    level.m_8767_(collapse, peak.f_82479_, peak.f_82480_, peak.f_82481_, 120, 1.5, 1.5, 1.5, 0.1);
                    // Draws a path of 40 steps using a function of t built from peak and center.
                    BranchingParticleUtil.drawPath(level, collapse, t -> peak.m_165921_(center, t), 40);
                    level.m_8767_(collapse, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 220, 3.5, 2.0, 3.5, 0.15);
                }
                // The collapse task does not re-check the caster with m_6084_, so it still lands
                // if the caster fails that check after the last turn.
                BranchingParticleUtil.damageArea(level, caster, center,
                        vals.getFloat("collapseRadius", 6f), vals.getFloat("collapseDamage", 32f),
                        vals.getString("school", "irons_spellbooks:eldritch"));
            }, Math.max(1, vals.getInt("turnDelayTicks", 2)) * 4);
            return;
        }

        // Each turn schedules only the next one, so exactly one coil task is pending at a time.
        DelayedTaskScheduler.schedule(() -> coil(level, caster, vals, center, strandA, strandB, collapse, turn + 1),
                Math.max(1, vals.getInt("turnDelayTicks", 2)));
    }
}
