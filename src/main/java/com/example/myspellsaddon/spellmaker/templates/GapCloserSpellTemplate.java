/*
 * Moves the caster, then sweeps damage around the new spot, all in one call. cast looks for the
 * nearest living entity near a point ahead of the caster. With a target, it computes a destination
 * on the line toward it, stopped short; without one, it asks stopAtBlocks for a point along the
 * look direction. After drawing the dash trail and passing the destination to m_6021_, it sweeps
 * 16 spokes out from the caster's mid-height. Entities along the spokes are damaged, with one hit
 * set for the whole sweep.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Gap Closer" (COMBO) — dashes the caster toward the nearest living entity within {@code dashRange}
 * (or dashes up to {@code blankDash} blocks forward, short of any block, with no target), staying
 * short of it by {@code stopShort} — and instantly, in the same cast, radial-sweeps a short slash halo
 * ({@code slashReach}/{@code slashThickness}/{@code slashDamage}) around the caster at the new
 * location, whether or not a target was found.
 */
public class GapCloserSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "gap_closer";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override
    public String displayName() {
        return "Gap Closer";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("dashParticle", "minecraft:cloud", "Dash Particle"),
                ParamDef.particleParam("slashParticle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("dashRange", 14.0f, "Max Dash Distance to a Target"),
                ParamDef.floatParam("stopShort", 1.6f, "How Far Short of the Target You Land"),
                ParamDef.floatParam("blankDash", 6.0f, "Dash Distance With No Target"),
                ParamDef.floatParam("slashReach", 3.5f, "Radial Slash Reach"),
                ParamDef.floatParam("slashThickness", 0.5f, "Slash Collision Thickness"),
                ParamDef.floatParam("slashDamage", 12.0f, "Slash Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Returns before any movement when the bound-spell override handles the cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        ParticleOptions dashParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("dashParticle", "minecraft:cloud"));

        // Start of the dash, kept for the trail and for the blank-dash line.
        Vec3 from = caster.m_20182_();
        // The search centre is m_20154_ scaled by 2.0 added to m_146892_, not the caster's own
        // position; dashRange is the radius passed to findNearestLiving.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                values.getFloat("dashRange", 14.0f), caster);

        Vec3 dest;
        if (target != null) {
            Vec3 toTarget = target.m_20182_().m_82546_(caster.m_20182_());
            // Dash length is the distance minus stopShort, floored at 0.1. A distance of 10 with a
            // stopShort of 1.6 gives 8.4, while a target already within 1.7 still gives a 0.1 step
            // toward it.
            double d = Math.max(0.1, toTarget.m_82553_() - values.getFloat("stopShort", 1.6f));
            dest = caster.m_20182_().m_82549_(toTarget.m_82541_().m_82490_(d));
        } else {
            // Without a target, the segment from the start to blankDash along m_20154_ is clipped
            // by stopAtBlocks.
            dest = SpellMakerUtil.stopAtBlocks(level, caster, from,
                    from.m_82549_(caster.m_20154_().m_82490_(values.getFloat("blankDash", 6.0f))));
        }

        if (dashParticle != null) {
            // Both ends of the trail are raised by 1 on the second axis.
            SpellMakerUtil.spawnParticleLine(level, dashParticle,
                    from.m_82520_(0, 1, 0), dest.m_82520_(0, 1, 0), 12);
        }
        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);

        // Instantly radial-slash around the caster at the new location.
        float reach = values.getFloat("slashReach", 3.5f);
        float thickness = values.getFloat("slashThickness", 0.5f);
        float damage = values.getFloat("slashDamage", 12.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions slash = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("slashParticle", "minecraft:sweep_attack"));

        // Read after m_6021_, so the ring centres on the new position, raised by half of m_20206_.
        Vec3 c = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        int spokes = 16;
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 prev = null;
        // i runs 0..16 inclusive, giving 17 points 22.5 degrees apart. The last point equals the
        // first at 2π, which closes the ring with 16 particle arcs. The first spoke is swept
        // twice, but the shared hit set keeps that from doubling damage.
        for (int i = 0; i <= spokes; i++) {
            double a = (Math.PI * 2 * i) / spokes;
            // Offsets only the first and third components, so every spoke end sits level with c at
            // distance reach.
            Vec3 pt = c.m_82520_(Math.cos(a) * reach, 0, Math.sin(a) * reach);
            if (prev != null && slash != null) {
                SpellMakerUtil.spawnParticleLine(level, slash, prev, pt, 4);
            }
            // Damage follows the spoke line from c to pt with slashThickness, not the particle arc
            // from prev to pt.
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, c, pt, caster, thickness)) {
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                }
            }
            prev = pt;
        }
    }
}
