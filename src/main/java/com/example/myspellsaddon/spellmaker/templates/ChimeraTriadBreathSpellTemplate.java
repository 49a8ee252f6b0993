/*
 * Fires a level fan of jets from the caster, spaced evenly across a cone around the look heading
 * and cycling fire, poison and lightning by index. Each jet draws its particle line and at once
 * damages every living entity in a corridor around it. Everything happens inside the single cast
 * call, with nothing scheduled afterward.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

/** Mythic. The three-headed breath. Fires a fan of elemental jets in order:
 * fire first, then poison, then lightning, cycling until the fan is full.
 *
 * <p>Particle-line collision: every elemental jet's "spine" is a particle trail, and damage
 * is applied to anything inside the corridor around each spine. */
public class ChimeraTriadBreathSpellTemplate implements SpellMakerTemplate {
    /** Hard cap on total jets. */
    private static final int MAX_JET_COUNT = 64;

    @Override public String id() { return "chimera_triad_breath"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Chimera Triad Breath"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("fireParticle", "minecraft:flame", "Fire Jet Particle"),
                ParamDef.particleParam("poisonParticle", "minecraft:witch", "Poison Jet Particle"),
                ParamDef.particleParam("lightningParticle", "minecraft:electric_spark", "Lightning Jet Particle"),
                ParamDef.schoolParam("fireSchool", "irons_spellbooks:fire", "Fire School"),
                ParamDef.schoolParam("poisonSchool", "irons_spellbooks:nature", "Poison School"),
                ParamDef.schoolParam("lightningSchool", "irons_spellbooks:lightning", "Lightning School"),
                ParamDef.intParam("jetCount", 9, "Total Jets in the Fan"),
                ParamDef.floatParam("coneAngleDegrees", 90f, "Spread Cone Angle"),
                ParamDef.floatParam("jetRange", 8f, "Jet Range"),
                ParamDef.floatParam("fireDamage", 6f, "Fire Jet Damage"),
                ParamDef.floatParam("poisonDamage", 4f, "Poison Jet Damage"),
                ParamDef.floatParam("lightningDamage", 5f, "Lightning Jet Damage"),
                ParamDef.floatParam("collisionRadius", 1.2f, "Jet Collision Thickness"),
                ParamDef.boolParam("poisonAppliesDot", true, "Poison Jets Apply Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "Poison DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "Poison DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A bound-spell override that handles the cast ends it before any jet fires.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        ParticleOptions fireP = SpellMakerUtil.resolveParticle(v.getResourceLocation("fireParticle", "minecraft:flame"));
        ParticleOptions poisonP = SpellMakerUtil.resolveParticle(v.getResourceLocation("poisonParticle", "minecraft:witch"));
        ParticleOptions lightningP = SpellMakerUtil.resolveParticle(v.getResourceLocation("lightningParticle", "minecraft:electric_spark"));
        String fireSchool = v.getString("fireSchool", "irons_spellbooks:fire");
        String poisonSchool = v.getString("poisonSchool", "irons_spellbooks:nature");
        String lightningSchool = v.getString("lightningSchool", "irons_spellbooks:lightning");
        // Only poison jets use the DoT settings, and only while poisonAppliesDot is on; fire and
        // lightning jets always pass false.
        boolean poisonDot = v.getBoolean("poisonAppliesDot", true);
        int dotDurationTicks = v.getInt("dotDurationTicks", 60);
        int dotTickInterval = v.getInt("dotTickInterval", 10);

        Vec3 origin = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // Heading of the look vector in the horizontal plane; its vertical part is ignored, so
        // jets stay level even when the caster looks up or down.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);

        // Jet count clamps to 1..64, while the cone angle, range and collision radius are used as
        // given.
        int count = Math.min(MAX_JET_COUNT, Math.max(1, v.getInt("jetCount", 9)));
        double cone = v.getFloat("coneAngleDegrees", 90f);
        double coneRad = Math.toRadians(cone);
        double range = v.getFloat("jetRange", 8f);
        float collisionRadius = v.getFloat("collisionRadius", 1.2f);

        for (int i = 0; i < count; i++) {
            // Jets run from one cone edge to the other inclusive: 9 jets over 90 degrees sit 11.25
            // degrees apart from -45 to +45 around the heading, and a single jet goes straight
            // ahead.
            double t = count == 1 ? 0.5 : (double) i / (count - 1);
            double angle = baseAngle - coneRad / 2.0 + coneRad * t;
            Vec3 jetDir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 jetEnd = origin.m_82549_(jetDir.m_82490_(range));

            // Element cycles fire -> poison -> lightning as the fan's index advances.
            int elementIndex = i % 3;
            ParticleOptions particle;
            String school;
            float damage;
            boolean applyDot = false;
            switch (elementIndex) {
                case 0 -> { particle = fireP; school = fireSchool; damage = v.getFloat("fireDamage", 6f); }
                case 1 -> { particle = poisonP; school = poisonSchool; damage = v.getFloat("poisonDamage", 4f); applyDot = poisonDot; }
                default -> { particle = lightningP; school = lightningSchool; damage = v.getFloat("lightningDamage", 5f); }
            }

            // A missing particle only skips the visual; the jet still deals damage.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, origin, jetEnd, 8);
            }
            // Targets are gathered once, at cast time.
            List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(level, origin, jetEnd, caster, collisionRadius);
            for (LivingEntity target : struck) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, applyDot, dotDurationTicks,
                        dotTickInterval);
            }
        }
    }
}
