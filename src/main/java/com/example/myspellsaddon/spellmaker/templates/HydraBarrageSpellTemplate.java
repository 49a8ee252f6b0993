/*
 * Hydra Barrage fires every head at once in a single cast. It takes a horizontal yaw from the
 * caster's look vector and, for each head, picks a direction across the cone. The head spawns
 * offsetRadius out from a point 1.3 above the caster, and its beam runs beamRange further out.
 * Each head spawns its own particles and damages whatever gatherAlongLine finds on its own
 * segment, so the heads never share a target list.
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

/**
 * Hydra Barrage — several bite-beams fan out horizontally from the caster in an arc centered on the look direction,
 * each damaging everything along its own narrow lane.
 */
public class HydraBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on heads per cast, so the loop and particle output stay bounded however large
     * headCount is set.
     */
    private static final int MAX_HEAD_COUNT = 64;

    @Override public String id() { return "hydra_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Hydra Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("headParticle", "minecraft:crit", "Head Snap Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:soul_fire_flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),

                ParamDef.intParam("headCount", 7, "Head Count"),
                ParamDef.floatParam("coneAngleDegrees", 80f, "Spread Cone Angle"),
                ParamDef.floatParam("headOffsetRadius", 1.5f, "Distance From Caster Each Head Spawns At"),
                ParamDef.floatParam("beamRange", 12f, "Beam Range Per Head"),
                ParamDef.floatParam("biteDamage", 5f, "Per-Head Beam Damage"),
                ParamDef.floatParam("beamWidth", 0.2f, "Beam Hitbox Width"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If the override call returns true, no heads fire.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        ParticleOptions head = SpellMakerUtil.resolveParticle(values.getResourceLocation("headParticle", "minecraft:crit"));
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:soul_fire_flame"));
        String school = values.getString("school", "irons_spellbooks:nature");

        // Beams start 1.3 above the caster's position instead of at its feet.
        Vec3 origin = caster.m_20182_().m_82520_(0.0, 1.3, 0.0);
        Vec3 look = caster.m_20154_();
        // atan2(z, x) uses only the horizontal part of the look vector, so looking up or down
        // never tilts the beams; every head direction has y = 0.
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        // Clamped to 1..64: 0 becomes 1 and 100 becomes 64.
        int count = Math.min(MAX_HEAD_COUNT, Math.max(1, values.getInt("headCount", 7)));
        // The arc is centered on the look direction, so 80 degrees spans 40 degrees to either
        // side.
        double coneRad = Math.toRadians(values.getFloat("coneAngleDegrees", 80f));
        double offsetRadius = values.getFloat("headOffsetRadius", 1.5f);
        double beamRange = values.getFloat("beamRange", 12f);
        float biteDamage = values.getFloat("biteDamage", 5f);
        float beamWidth = values.getFloat("beamWidth", 0.2f);

        for (int i = 0; i < count; i++) {
            // Evenly space heads across the configured arc; a single head points straight ahead.
            double t = (count == 1) ? 0.5 : (double) i / (count - 1);
            // With 7 heads over 80 degrees, t steps by 1/6, giving offsets from baseAngle of -40,
            // about -26.7, -13.3, 0, 13.3, 26.7 and 40 degrees.
            double angle = baseAngle - coneRad / 2 + coneRad * t;
            Vec3 headDir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // headDir has unit length, so the head sits exactly offsetRadius from the origin and
            // the beam ends offsetRadius + beamRange away: 1.5 + 12 = 13.5 with the defaults.
            Vec3 headPos = origin.m_82549_(headDir.m_82490_(offsetRadius));
            Vec3 beamEnd = headPos.m_82549_(headDir.m_82490_(beamRange));

            // A null particle only skips the visuals; the damage below still runs.
            if (head != null) {
                level.m_8767_(head, headPos.f_82479_, headPos.f_82480_, headPos.f_82481_, 14, 0.2, 0.2, 0.2, 0.03);
            }
            if (beamParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, beamParticle, headPos, beamEnd, 10);
            }
            // Each head gathers its own list, so an entity inside two lanes takes biteDamage once
            // per lane.
            List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(level, headPos, beamEnd, caster, beamWidth);
            for (LivingEntity target : struck) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, biteDamage, school, values);
            }
        }
    }
}
