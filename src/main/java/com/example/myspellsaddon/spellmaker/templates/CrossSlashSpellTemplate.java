/*
 * Strikes two diagonal lines that cross in front of the caster, one from upper left to lower right
 * and one from upper right to lower left. cast builds a right/up basis around the aim direction
 * and places the four corners. It then calls strike twice on the same tick with one shared set, so
 * an entity caught by both strokes is damaged only once.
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
 * Cross Slash — two intersecting diagonal line-strikes forming an X in front of
 * the caster. The two strikes fire on the same tick. Each strike hits any
 * entity near its line, and each entity is damaged at most once per cast. A
 * {@code slashThickness} param controls how wide the collision band is around
 * each slash.
 */
public class CrossSlashSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "cross_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Cross Slash"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("distance", 3.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("armLength", 2.5f, "Length of Each Diagonal Stroke"),
                ParamDef.floatParam("slashThickness", 0.4f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 14.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Optional bound-spell override.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound spell that takes over ends the cast before any line is drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float distance = values.getFloat("distance", 3.0f);
        float armLength = values.getFloat("armLength", 2.5f);
        float thickness = values.getFloat("slashThickness", 0.4f);
        float damage = values.getFloat("damage", 14.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        var particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 forward = caster.m_20154_().m_82541_();
        // right is forward crossed with world up. When aiming almost straight up or down that
        // product nearly vanishes, so a squared length under 0.01 switches to crossing with world
        // X.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 0.01) right = forward.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // up is perpendicular to both forward and right, so the X lies in the plane facing the
        // caster and tilts with their aim.
        Vec3 up = right.m_82537_(forward).m_82541_();

        Vec3 center = caster.m_146892_().m_82549_(forward.m_82490_(distance));
        // Each corner sits armLength along up and armLength along right from the centre. With 2.5
        // it is about 3.54 blocks away, and each stroke spans about 7.07 blocks.
        Vec3 tl = center.m_82549_(up.m_82490_(armLength)).m_82546_(right.m_82490_(armLength));
        Vec3 br = center.m_82546_(up.m_82490_(armLength)).m_82549_(right.m_82490_(armLength));
        Vec3 tr = center.m_82549_(up.m_82490_(armLength)).m_82549_(right.m_82490_(armLength));
        Vec3 bl = center.m_82546_(up.m_82490_(armLength)).m_82546_(right.m_82490_(armLength));

        Set<LivingEntity> hit = new HashSet<>();
        // The first stroke claims entities first, and the second damages only those not already in
        // the set.
        strike(level, caster, values, tl, br, damage, school, thickness, particle, hit);
        strike(level, caster, values, tr, bl, damage, school, thickness, particle, hit);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 start, Vec3 end, float damage, String school, float thickness,
                        ParticleOptions particle,
                        Set<LivingEntity> hit) {
        if (particle != null) {
            // Samples are five per block with a floor of 4, so a 7.07-block stroke gets 35.
            int samples = Math.max(4, (int)(start.m_82554_(end) * 5));
            SpellMakerUtil.spawnParticleLine(level, particle, start, end, samples);
        }
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            // add returns false for an entity already in the set, which is what skips the second
            // hit.
            if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
    }
}
