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
 * Runs a shrinking ring attack around the point getTargetedPoint returns for a distance of 18.
 * Each rotation draws a particle ring, damages the area at the current radius, then schedules the
 * next rotation through DelayedTaskScheduler. After the last rotation, one more delayed task fires
 * the collapse particles and the collapse damage at the centre. The centre and the resolved
 * particles are fixed at cast time and passed through every step, while numeric settings are read
 * from values again on each step.
 */
public class AbyssalMaelstromSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "abyssal_maelstrom"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Abyssal Maelstrom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("swirlParticle", "minecraft:bubble_column_up", "Whirlpool Particle"),
                ParamDef.particleParam("collapseParticle", "minecraft:bubble_pop", "Collapse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("rotations", 6, "Spiral Rotations"),
                ParamDef.floatParam("startRadius", 8.0F, "Starting Radius"),
                ParamDef.floatParam("shrinkPerRotation", 1.1F, "Radius Shrink Per Rotation"),
                ParamDef.floatParam("rotationDamage", 4.0F, "Per-Rotation Damage"),
                ParamDef.intParam("rotationDelayTicks", 4, "Rotation Delay"),
                ParamDef.floatParam("collapseRadius", 3.0F, "Collapse Radius"),
                ParamDef.floatParam("collapseDamage", 24.0F, "Collapse Damage")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Computed once, so the maelstrom stays where it started even if the caster moves
        // afterwards.
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18.0F);
        ParticleOptions swirl = SpellMakerUtil.resolveParticle(values.getResourceLocation("swirlParticle", "minecraft:bubble_column_up"));
        ParticleOptions collapse = SpellMakerUtil.resolveParticle(values.getResourceLocation("collapseParticle", "minecraft:bubble_pop"));
        spin(level, caster, values, c, swirl, collapse, 0);
    }

    private void spin(ServerLevel level, LivingEntity caster, ParamValues values,
            Vec3 c, ParticleOptions swirl, ParticleOptions collapse, int rotation) {
        // Checked on every step, so a caster that stops passing m_6084_ ends the chain and the
        // collapse never happens.
        if (!caster.m_6084_()) return;
        int rotations = Math.max(1, values.getInt("rotations", 6));
        // Radius shrinks linearly with a floor of 0.8: with the defaults, 8.0 minus 1.1 per
        // rotation gives 8.0, 6.9, 5.8, 4.7, 3.6 and 2.5 for rotations 0 to 5.
        double radius = Math.max(0.8, values.getFloat("startRadius", 8.0F)
                - rotation * values.getFloat("shrinkPerRotation", 1.1F));

        if (swirl != null) {
            for (int i = 0; i < 40; i++) {
                // Places 40 evenly spaced points, offset by 0.5 radians per rotation so each ring
                // looks turned; y bobs between -0.5 and -0.1 relative to the centre.
                double a = (i * Math.PI * 2.0 / 40.0) + rotation * 0.5;
                double x = Math.cos(a) * radius;
                double z = Math.sin(a) * radius;
                double y = -0.3 + Math.sin(a * 2.0) * 0.2;
                level.m_8767_(swirl, c.f_82479_ + x, c.f_82480_ + y, c.f_82481_ + z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        BranchingParticleUtil.damageArea(level, caster, c, radius,
                values.getFloat("rotationDamage", 4.0F), values.getString("school", "irons_spellbooks:ice"));

        // With rotations at 6, the steps run 0 through 5; at step 5 the collapse is scheduled one
        // delay later instead of another spin, and the return keeps a further spin from being
        // queued.
        if (rotation >= rotations - 1) {
            DelayedTaskScheduler.schedule(() -> {
                if (collapse != null) {
                    level.m_8767_(collapse, c.f_82479_, c.f_82480_, c.f_82481_, 120, 1.5, 0.8, 1.5, 0.08);
                }
                BranchingParticleUtil.damageArea(level, caster, c, values.getFloat("collapseRadius", 3.0F),
                        values.getFloat("collapseDamage", 24.0F), values.getString("school", "irons_spellbooks:ice"));
            }, Math.max(1, values.getInt("rotationDelayTicks", 4)));
            return;
        }
        DelayedTaskScheduler.schedule(() -> spin(level, caster, values, c, swirl, collapse, rotation + 1),
                Math.max(1, values.getInt("rotationDelayTicks", 4)));
    }
}
