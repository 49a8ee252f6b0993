/*
 * Performs one instant vertical sweep in front of the caster: points are laid along an arc in the
 * vertical plane of the flattened look direction, and each consecutive pair forms a segment that
 * emits particles and collects targets. A hit set shared by all segments means each target takes
 * the damage and upward launch once per cast, however many segments cross it. Nothing is
 * scheduled; all work finishes inside cast.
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

public class RisingSlashSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on segments, since each one runs its own particle line and target search.
     */
    private static final int MAX_SEGMENTS = 48;

    @Override
    public String id() {
        return "rising_slash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Rising Slash";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 3.5f, "Slash Reach"),
                ParamDef.floatParam("arcDegrees", 120f, "Vertical Sweep Arc (degrees)"),
                ParamDef.floatParam("distance", 1.5f, "Distance in Front of Caster"),
                ParamDef.intParam("segments", 16, "Blade Edge Segments (smoothness)"),
                ParamDef.floatParam("slashThickness", 0.4f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 11f, "Damage"),
                ParamDef.floatParam("launchStrength", 1.1f, "Upward Launch Applied to Hits"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float reach = values.getFloat("reach", 3.5f);
        float arcDegrees = values.getFloat("arcDegrees", 120f);
        float distance = values.getFloat("distance", 1.5f);
        // segments is kept between 2 and 48.
        int segments = Math.min(MAX_SEGMENTS, Math.max(2, values.getInt("segments", 16)));
        float thickness = values.getFloat("slashThickness", 0.4f);
        float damage = values.getFloat("damage", 11f);
        float launchStrength = values.getFloat("launchStrength", 1.1f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sweep_attack"));

        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look with almost no horizontal part falls back to (0, 0, 1), so the arc always has a
        // forward direction.
        flatLook = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        Vec3 up = new Vec3(0, 1, 0);
        // The pivot sits distance blocks ahead of the caster, raised by a fifth of m_20206_.
        Vec3 pivot = caster.m_20182_().m_82549_(flatLook.m_82490_(distance)).m_82520_(0, caster.m_20206_() * 0.2, 0);

        // The blade edge sweeps through a vertical arc centred on the flat look direction
        double half = Math.toRadians(arcDegrees) / 2.0;
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 prev = null;

        for (int i = 0; i <= segments; i++) {
            // With 120 degrees and 16 segments, half is 60 degrees and the angle steps by 7.5
            // degrees from -60 to +60, giving 17 points and 16 segments.
            double angle = -half + (2.0 * half) * i / segments;
            // Angle 0 points straight along flatLook; positive angles tilt the direction upward,
            // negative ones downward.
            Vec3 dir = flatLook.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 edgePoint = pivot.m_82549_(dir.m_82490_(reach));
            // The first point only seeds prev, so segments start at the second point.
            if (prev != null) {
                if (particle != null) {
                    SpellMakerUtil.spawnParticleLine(level, particle, prev, edgePoint, 4);
                }
                for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, prev, edgePoint, caster, thickness)) {
                    // hit.add returns false for a target already struck by an earlier segment, so
                    // it is not hit again.
                    if (hit.add(target)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                        // A launchStrength of 0 leaves velocity alone; otherwise it is added to
                        // the target's current vertical motion.
                        if (launchStrength != 0f) {
                            target.m_20256_(target.m_20184_().m_82520_(0, launchStrength, 0));
                            target.f_19864_ = true;
                        }
                    }
                }
            }
            prev = edgePoint;
        }
    }
}
