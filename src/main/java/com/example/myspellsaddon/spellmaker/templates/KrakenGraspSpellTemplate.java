/*
 * Runs one Kraken's Grasp cast around a point chosen by SpellMakerUtil.getTargetedPoint within 18
 * blocks. Tentacles are spaced evenly on a ring of ringRadius around that point, and each one
 * spawns foam, draws a path tied to the center and deals slam damage at its ring position, all at
 * once. A single delayed task then hits the center with the constrict damage. The center point,
 * the resolved particles and the ParamValues object are shared with that task, which reads its
 * radius and damage from values only when it runs.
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
 * Mythic — Kraken's Grasp. Ink tentacles with a foam splash rise at a ring
 * around the targeted point and slam, damaging around each tentacle; after
 * {@code constrictDelayTicks} the grasp constricts at the center for a
 * larger area hit.
 */
public class KrakenGraspSpellTemplate implements SpellMakerTemplate {
    /** Upper bound on {@code tentacleCount}. */
    private static final int MAX_TENTACLE_COUNT = 48;

    @Override public String id() { return "kraken_grasp"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Kraken's Grasp"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the addAll below would throw
        // on it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("tentacleParticle", "minecraft:squid_ink", "Tentacle Particle"),
                ParamDef.particleParam("foamParticle", "minecraft:bubble_pop", "Foam Splash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("tentacleCount", 8, "Tentacle Count"),
                ParamDef.floatParam("ringRadius", 6f, "Tentacle Ring Radius"),
                ParamDef.floatParam("slamDamage", 6f, "Tentacle Slam Damage"),
                ParamDef.intParam("constrictDelayTicks", 10, "Constrict Delay"),
                ParamDef.floatParam("constrictRadius", 3.5f, "Constrict Radius"),
                ParamDef.floatParam("constrictDamage", 22f, "Constrict Damage"),
                ParamDef.floatParam("collisionRadius", 1.6f, "Tentacle Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result ends the cast here, so neither the ring slam nor the constrict happens.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18f);
        // A null particle only skips its visual; the damage calls below still run.
        ParticleOptions tentacle = SpellMakerUtil.resolveParticle(values.getResourceLocation("tentacleParticle", "minecraft:squid_ink"));
        ParticleOptions foam = SpellMakerUtil.resolveParticle(values.getResourceLocation("foamParticle", "minecraft:bubble_pop"));
        // Clamped to 1..48, so 0 becomes 1 and 100 becomes 48, and the division by count below
        // never divides by zero.
        int count = Math.min(MAX_TENTACLE_COUNT, Math.max(1, values.getInt("tentacleCount", 8)));
        double r = values.getFloat("ringRadius", 6f);

        for (int i = 0; i < count; i++) {
            // Even angular spacing, for example count 8 gives steps of π/4, so i = 2 lands at π/2,
            // offset (0, 0, 6) from the center with the default radius.
            double a = i * Math.PI * 2 / count;
            Vec3 pos = c.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
            if (foam != null) level.m_8767_(foam, pos.f_82479_, pos.f_82480_, pos.f_82481_, 20, 0.4, 0.1, 0.4, 0.03);
            // 16 samples along the path given by pos.m_165921_(c, t).
            if (tentacle != null) BranchingParticleUtil.drawPath(level, tentacle, t -> pos.m_165921_(c, t), 16);
            // Tentacle slam — instant damage at each point of the ring.
            BranchingParticleUtil.damageArea(level, caster, pos,
                    values.getFloat("collisionRadius", 1.6f), values.getFloat("slamDamage", 6f),
                    values.getString("school", "irons_spellbooks:ice"));
        }

        // Runs once after the delay; a constrict delay of 0 or below is raised to 1 tick.
        DelayedTaskScheduler.schedule(() -> {
            // If caster.m_6084_() is false when the task runs, the constrict is skipped entirely.
            if (!caster.m_6084_()) return;
            if (tentacle != null) level.m_8767_(tentacle, c.f_82479_, c.f_82480_ + 1.0, c.f_82481_, 150, 2.5, 1.5, 2.5, 0.08);
            // A separate call from the ring slams, so a target within both areas takes both hits.
            BranchingParticleUtil.damageArea(level, caster, c, values.getFloat("constrictRadius", 3.5f),
                    values.getFloat("constrictDamage", 22f), values.getString("school", "irons_spellbooks:ice"));
        }, Math.max(1, values.getInt("constrictDelayTicks", 10)));
    }
}
