/*
 * Casts a constellation at a point aimed up to 18 blocks away: three star positions on an arc, a
 * particle burst at each, beams joining consecutive stars, and one area pulse at the centre. After
 * that, fireHunter fires arrowCount shots one after another, each scheduled arrowDelayTicks after
 * the last. Each shot goes from above the first star to a living entity found in a box around the
 * centre. The centre, the star list and the beam particle are computed once in cast and carried
 * unchanged through every shot.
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

public class OrionCelestialHuntSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "orion_celestial_hunt"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Orion's Celestial Hunt"; }

    @Override public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only params
        // are appended after it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Constellation Beam"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("constellationRadius", 6.0f, "Constellation Radius"),
                ParamDef.floatParam("starHeight", 2.0f, "Star Height"),
                ParamDef.floatParam("starDamage", 4.0f, "Star Pulse Damage"),
                ParamDef.floatParam("arrowDamage", 15.0f, "Hunter Arrow Damage"),
                ParamDef.intParam("arrowCount", 3, "Hunter Arrows"),
                ParamDef.intParam("arrowDelayTicks", 8, "Arrow Delay")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The aim range is fixed at 18 here and is not read from values.
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18.0f);
        ParticleOptions star = SpellMakerUtil.resolveParticle(values.getResourceLocation("starParticle", "minecraft:end_rod"));
        ParticleOptions beam = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:electric_spark"));
        List<Vec3> stars = new ArrayList<>(); double r = values.getFloat("constellationRadius", 6.0f);
        // Stars sit at -90°, -9° and 72° on a circle of constellationRadius, each raised by
        // starHeight, so they span a 162° arc rather than a full ring.
        for (int i = 0; i < 3; i++) { double angle = -Math.PI / 2 + i * Math.PI * 0.45D; stars.add(c.m_82520_(Math.cos(angle) * r, values.getFloat("starHeight", 2.0f), Math.sin(angle) * r)); }
        // Each star gets a burst of 30 particles, skipped when resolveParticle returns null.
        if (star != null) for (Vec3 s : stars) level.m_8767_(star, s.f_82479_, s.f_82480_, s.f_82481_, 30, 0.25, 0.25, 0.25, 0.03);
        // Beams join star 0 to star 1 and star 1 to star 2, but not star 2 back to star 0; each
        // path is a function of t built with m_165921_ between the two stars.
        for (int i = 0; i < stars.size() - 1; i++) { Vec3 start = stars.get(i), end = stars.get(i + 1); if (beam != null) BranchingParticleUtil.drawPath(level, beam, t -> start.m_165921_(end, t), 18); }
        // The pulse radius is 0.55 of constellationRadius, which is 3.3 blocks at the default 6.
        BranchingParticleUtil.damageArea(level, caster, c, r * 0.55f, values.getFloat("starDamage", 4.0f), values.getString("school", "irons_spellbooks:evocation"));
        fireHunter(level, caster, values, c, stars, beam, 0);
    }

    private void fireHunter(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, List<Vec3> stars, ParticleOptions beam, int shot) {
        // arrowCount is re-read on each shot, so a count of 0 or less ends the chain before any
        // arrow is fired.
        if (!caster.m_6084_() || shot >= values.getInt("arrowCount", 3)) return;
        // Every shot starts one block above the first star, whatever the target.
        Vec3 origin = stars.get(0).m_82520_(0, 1, 0);
        // The search box spans 20 by 12 by 20 around the centre and skips the caster and entities
        // failing m_6084_(); findFirst takes the first match in list order, not the nearest.
        LivingEntity target = level.m_6443_(LivingEntity.class, new AABB(center.f_82479_ - 10, center.f_82480_ - 6, center.f_82481_ - 10, center.f_82479_ + 10, center.f_82480_ + 6, center.f_82481_ + 10), e -> e != caster && e.m_6084_()).stream().findFirst().orElse(null);
        if (target != null) {
            Vec3 end = target.m_146892_();
            if (beam != null) BranchingParticleUtil.drawPath(level, beam, t -> origin.m_165921_(end, t), 20);
            // Uses the applyDamage overload with false, 0, 0 in place of values.
            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("arrowDamage", 15.0f), values.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
        }
        // Scheduled even when no target was found, so a miss still uses up one of the arrowCount
        // shots; the delay is floored at 1 tick.
        DelayedTaskScheduler.schedule(() -> fireHunter(level, caster, values, center, stars, beam, shot + 1), Math.max(1, values.getInt("arrowDelayTicks", 8)));
    }
}
