/*
 * Fires a staggered volley of line attacks at one aimed point, from points spaced on a horizontal
 * ring around the caster. cast computes the aim point, the ring positions and the delays once,
 * then schedules one fireBolt per clone. Each fireBolt shows a muzzle burst, draws a particle line
 * to the aim and damages each entity gathered along that line once. The aim and clone positions
 * are fixed at cast time, so later movement of the caster does not move them. The m_6084_ check on
 * the caster, the damage and the particles are evaluated anew when each bolt fires.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
 * "Mirror Barrage" — clone points in a ring around the caster each fire a
 * particle bolt at the aimed point, damaging everything along the line.
 * Firing is staggered via DelayedTaskScheduler so the burst unfolds as a
 * visible wave rather than one instant volley, capped at MAX_CLONES clones.
 */
public class MirrorBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * Applied in cast after the count is floored at 1.
     */
    private static final int MAX_CLONES = 12;

    @Override
    public String id() {
        return "mirror_barrage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Mirror Barrage";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("cloneParticle", "minecraft:soul", "Clone Muzzle Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 22.0F, "Aim Range"),
                ParamDef.intParam("cloneCount", 5, "Number of Clones (capped at 12)"),
                ParamDef.floatParam("cloneRing", 3.0F, "Clone Ring Radius Around Caster"),
                ParamDef.intParam("fireStaggerTicks", 2, "Ticks Between Each Clone Firing"),
                ParamDef.floatParam("boltThickness", 0.4F, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 6.0F, "Damage Per Bolt"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 22.0F));
        // Clamped to 1..12: a setting of 20 becomes 12, and 0 becomes 1.
        int cloneCount = Math.min(MAX_CLONES, Math.max(1, values.getInt("cloneCount", 5)));
        float ring = values.getFloat("cloneRing", 3.0F);
        int stagger = Math.max(1, values.getInt("fireStaggerTicks", 2));
        // The ring is centred half of the caster's m_20206_ above its m_20182_ position.
        Vec3 center = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);

        for (int i = 0; i < cloneCount; i++) {
            // Evenly spaced angles starting at 0; with 5 clones they are 72 degrees apart.
            double azimuth = (Math.PI * 2.0) * i / cloneCount;
            Vec3 clonePos = center.m_82520_(Math.cos(azimuth) * ring, 0.0, Math.sin(azimuth) * ring);
            // The first clone fires after delay 0, then one every stagger ticks; with the defaults
            // of 5 clones and 2, the delays are 0, 2, 4, 6 and 8.
            int delay = i * stagger;
            // Each iteration captures its own clonePos, while all clones share the single aim
            // point.
            DelayedTaskScheduler.schedule(() -> fireBolt(level, caster, values, clonePos, aim), delay);
        }
    }

    private void fireBolt(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 from, Vec3 aim) {
        // Checked at fire time, so bolts scheduled later are dropped if the caster fails m_6084_
        // in between.
        if (!caster.m_6084_()) {
            return;
        }
        float thickness = values.getFloat("boltThickness", 0.4F);
        float damage = values.getFloat("damage", 6.0F);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions cloneParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("cloneParticle", "minecraft:soul"));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:crit"));

        if (cloneParticle != null) {
            level.m_8767_(cloneParticle, from.f_82479_, from.f_82480_, from.f_82481_, 10, 0.2, 0.4, 0.2, 0.02);
        }
        if (boltParticle != null) {
            // The particle count is twice from.m_82554_(aim), truncated and at least 6: a value of
            // 10 gives 20, and 2 gives the floor of 6.
            SpellMakerUtil.spawnParticleLine(level, boltParticle, from, aim, Math.max(6, (int) (from.m_82554_(aim) * 2.0)));
        }

        // One hit per bolt per entity, even if it is gathered more than once along the line.
        Set<LivingEntity> struck = new HashSet<>(SpellMakerUtil.gatherAlongLine(level, from, aim, caster, thickness));
        // Bolts are independent, so an entity lying on several clones' lines is hit once by each
        // of those bolts.
        for (LivingEntity target : struck) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
