/*
 * Casts a two-point orbit around a targeted spot up to 18 blocks away, then finishes it with an
 * area blast. cast resolves the centre and both particles once and passes them to orbit. orbit
 * schedules itself again through DelayedTaskScheduler with step + 1 until the last step. Each step
 * draws two mirrored raven points and damages at most one living entity found in a box around the
 * centre. The final step draws rune paths and damages the whole area instead of scheduling again.
 * All state travels in the lambda arguments, and nothing is stored on the template.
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

public class OdinRavenStarfallSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "odin_raven_starfall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Odin's Raven Starfall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("ravenParticle", "minecraft:soul_fire_flame", "Raven Particle"),
                ParamDef.particleParam("runeParticle", "minecraft:enchant", "Rune Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("orbitRadius", 5f, "Raven Orbit Radius"),
                ParamDef.intParam("orbitSteps", 6, "Orbit Steps"),
                ParamDef.intParam("stepDelayTicks", 8, "Orbit Delay"),
                ParamDef.floatParam("markDamage", 5f, "Raven Mark Damage"),
                ParamDef.floatParam("convergenceDamage", 20f, "Convergence Damage")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound spell override ends the cast here, so no orbit is scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, 18);
        ParticleOptions raven = SpellMakerUtil.resolveParticle(values.getResourceLocation("ravenParticle", "minecraft:soul_fire_flame"));
        ParticleOptions rune = SpellMakerUtil.resolveParticle(values.getResourceLocation("runeParticle", "minecraft:enchant"));
        // Starts at step 0. Later steps reuse the particles resolved here instead of resolving
        // them again.
        orbit(level, caster, values, center, raven, rune, 0);
    }

    private void orbit(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, ParticleOptions raven, ParticleOptions rune, int step) {
        // Checked on every step, so once caster.m_6084_() is false the rest of the chain is
        // dropped, including the final blast.
        if (!caster.m_6084_()) return;
        double radius = values.getFloat("orbitRadius", 5.0f);
        // Each step advances 60 degrees, so six steps (the default orbitSteps) cover one full
        // turn. For example, step 2 gives 2π/3.
        double angle = step * Math.PI / 3.0D;
        // The two points sit on opposite sides of the circle. Their heights bob about 2 blocks
        // above the centre at different rates (1.7 and 1.4), so they don't move in lockstep. At
        // step 0, left is centre + (radius, 2, 0) and right is centre + (-radius, 3, 0).
        Vec3 left = center.m_82520_(Math.cos(angle) * radius, 2.0D + Math.sin(angle * 1.7D), Math.sin(angle) * radius);
        Vec3 right = center.m_82520_(-Math.cos(angle) * radius, 2.0D + Math.cos(angle * 1.4D), -Math.sin(angle) * radius);
        if (raven != null) {
            level.m_8767_(raven, left.f_82479_, left.f_82480_, left.f_82481_, 35, 0.3, 0.3, 0.3, 0.02);
            level.m_8767_(raven, right.f_82479_, right.f_82480_, right.f_82481_, 35, 0.3, 0.3, 0.3, 0.02);
        }
        // The box reaches radius to each side horizontally, 3 blocks below the centre and 5 above,
        // and the caster is excluded. findFirst takes whichever entity the query lists first, not
        // the nearest one.
        LivingEntity marked = level.m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(
                        center.f_82479_ - radius, center.f_82480_ - 3.0D, center.f_82481_ - radius,
                        center.f_82479_ + radius, center.f_82480_ + 5.0D, center.f_82481_ + radius),
                entity -> entity != caster && entity.m_6084_()).stream().findFirst().orElse(null);
        // One entity at most is marked per step, so the default six steps give up to six mark
        // hits, the last one on the same step as the blast.
        if (marked != null) {
            SpellMakerUtil.applyDamage(level, caster, caster, marked,
                    values.getFloat("markDamage", 5.0f),
                    values.getString("school", "irons_spellbooks:ender"), false, 0, 0);
        }
        // An orbitSteps value below 1 is raised to 1, so the first call is already the last step
        // and goes straight to the blast.
        int steps = Math.max(1, values.getInt("orbitSteps", 6));
        // With steps = 6, the blast runs at step 5, after five scheduled delays.
        if (step >= steps - 1) {
            if (rune != null) {
                // Four rune paths start on the orbit circle at quarter turns (0, 90, 180 and 270
                // degrees), 1.5 blocks above the centre. Each path goes to drawPath as a function
                // of t built from start and center.
                for (int i = 0; i < 4; i++) {
                    double runeAngle = i * Math.PI / 2.0D;
                    Vec3 start = center.m_82520_(Math.cos(runeAngle) * radius, 1.5D, Math.sin(runeAngle) * radius);
                    BranchingParticleUtil.drawPath(level, rune, t -> start.m_165921_(center, t), 16);
                }
                level.m_8767_(rune, center.f_82479_, center.f_82480_ + 1.5D, center.f_82481_, 180, radius, 1.5D, radius, 0.05D);
            }
            // The blast reaches 2 blocks past the orbit radius, for example 7 with the default
            // radius of 5. It is applied whether or not the rune particle resolved.
            BranchingParticleUtil.damageArea(level, caster, center, radius + 2.0D,
                    values.getFloat("convergenceDamage", 20.0f),
                    values.getString("school", "irons_spellbooks:ender"));
            return;
        }
        // A delay under 1 tick is raised to 1, so each step runs at least one tick after the one
        // before.
        DelayedTaskScheduler.schedule(() -> orbit(level, caster, values, center, raven, rune, step + 1), Math.max(1, values.getInt("stepDelayTicks", 8)));
    }
}
