/*
 * Casts a single instant slash in the ground plane. It samples points along a horizontal arc of
 * radius reach, centred on the caster's flattened look direction and raised by heightOffset. Each
 * pair of neighbouring points forms one blade-edge segment, which draws a particle line and
 * gathers living entities along it. A set shared across the segments limits damage to once per
 * entity per cast. When the bound-spell override succeeds, it replaces the whole slash.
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
 * Instant ground-plane slash: fans out from the caster in an arc facing their look direction,
 * sweeping an edge of {@code reach} blocks at {@code heightOffset} above caster feet. All params
 * plus bound-spell options.
 */
public class ArcSlashSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on segments; together with the floor of 2 it caps each cast at 48 line gathers.
     */
    private static final int MAX_SEGMENTS = 48;

    @Override public String id() { return "arc_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Arc Slash"; }

    @Override
    public List<ParamDef> params() {
        // Mutable copy, so the shared spell-only params can be appended after the template's own
        // list.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 4.0f, "Slash Reach"),
                ParamDef.floatParam("arcDegrees", 140f, "Slash Arc Width (degrees)"),
                ParamDef.floatParam("heightOffset", 1.0f, "Slash Height Above Caster Feet"),
                ParamDef.intParam("segments", 16, "Blade Edge Segments (smoothness)"),
                ParamDef.floatParam("slashThickness", 0.40f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float reach        = values.getFloat("reach", 4.0f);
        float arcDegrees   = values.getFloat("arcDegrees", 140f);
        float heightOffset = values.getFloat("heightOffset", 1.0f);
        // Clamped to 2..48, so a request of 100 yields 48 and 0 yields 2, and the division by
        // segments in the loop never sees zero.
        int segments       = Math.min(MAX_SEGMENTS, Math.max(2, values.getInt("segments", 16)));
        float thickness    = values.getFloat("slashThickness", 0.40f);
        float damage       = values.getFloat("damage", 12.0f);
        String school      = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sweep_attack"));

        // forward and right vectors from the caster's yaw (ground plane)
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look straight up or down leaves almost no horizontal part, so below the 1.0e-4
        // threshold a fixed +Z forward is used instead of normalising a near-zero vector.
        flatLook = flatLook.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // right lies in the ground plane perpendicular to flatLook, so cos/sin blends of the two
        // stay unit length.
        Vec3 right = flatLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();

        Vec3 center = caster.m_20182_().m_82520_(0, heightOffset, 0);
        // Half the arc in radians: the default 140 degrees gives 70 degrees, about 1.222 rad, on
        // each side of forward.
        double half = Math.toRadians(arcDegrees) / 2.0;
        Set<LivingEntity> hit = new HashSet<>();

        Vec3 prev = null;
        // Runs segments + 1 times so both arc ends are sampled; with 16 segments the angle steps
        // by 8.75 degrees from -70 to +70.
        for (int i = 0; i <= segments; i++) {
            double angle = -half + (2.0 * half * i / segments);
            // flatLook and right are perpendicular unit vectors, so this blend is a unit direction
            // at the given angle from forward.
            Vec3 dir = flatLook.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
            Vec3 edgePoint = center.m_82549_(dir.m_82490_(reach));
            // The first point only seeds prev; segments are processed from the second point on.
            if (prev != null) {
                if (particle != null) {
                    SpellMakerUtil.spawnParticleLine(level, particle, prev, edgePoint, 4);
                }
                for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, prev, edgePoint, caster, thickness)) {
                    // add fails for an entity already struck by an earlier segment, so overlapping
                    // gathers never stack damage within one cast.
                    if (hit.add(target)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                    }
                }
            }
            prev = edgePoint;
        }
    }
}
