/*
 * Launches a fan of bolts that each trace their own corkscrew path outward from the caster's eye
 * position, advancing one segment per tick. cast builds a frame around the look direction once,
 * then starts one travel chain per bolt with a start phase of angleStep * i. Each travel call
 * takes one segment between two spiralPoint results, draws it, damages what lies along it, and
 * reschedules itself for the next tick until the distance reaches range. The origin and frame are
 * captured at cast time, so later caster movement does not bend the bolts.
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Unique - several bolts launch at once, each spiralling out along its own phase around the flight line. */
public class SpiralBarrageSpellTemplate implements SpellMakerTemplate {

    /** Safety cap - each bolt tracks its own traveled-distance chain every tick until it expires. */
    private static final int MAX_BOLTS = 24;

    @Override public String id() { return "spiral_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Spiral Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:small_flame", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("boltCount", 8, "Number of Bolts (capped at " + MAX_BOLTS + ")"),
                ParamDef.floatParam("range", 18f, "Bolt Range"),
                ParamDef.floatParam("speed", 1.0f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("spiralWidth", 2.5f, "Max Corkscrew Radius"),
                ParamDef.floatParam("spiralTurns", 2.0f, "Corkscrew Turns Over Full Range"),
                ParamDef.floatParam("angleStep", 137.5f, "Degrees Between Each Bolt's Start Phase"),
                ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 5f, "Damage Per Bolt"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        int boltCount = Math.min(MAX_BOLTS, Math.max(1, values.getInt("boltCount", 8)));
        Vec3 origin = caster.m_146892_();
        Vec3 axis = caster.m_20154_().m_82541_();

        // right is perpendicular to the look and the world vertical; when the look is almost
        // straight up or down that cross product is near zero, so the world X axis is used
        // instead.
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 0.01) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // up is perpendicular to both right and axis, so right and up span the plane the spiral
        // turns in.
        Vec3 up = right.m_82537_(axis).m_82541_();

        float angleStep = values.getFloat("angleStep", 137.5f);
        for (int i = 0; i < boltCount; i++) {
            // With the default 137.5 degrees, bolt 0 starts at 0, bolt 1 at 137.5 and bolt 2 at
            // 275, so start phases spread without lining bolts up.
            double phase = Math.toRadians(angleStep * i);
            // Each bolt gets its own hit set, so a target can be damaged once by each bolt, yet
            // still be hit by several different bolts.
            travel(level, caster, values, origin, axis, right, up, phase, 0.0, new HashSet<>());
        }
    }

    /** Recursive step - advances one bolt along its own corkscrew arc until it reaches its range. */
    private void travel(ServerLevel level, LivingEntity caster, ParamValues values,
                                Vec3 origin, Vec3 axis, Vec3 right, Vec3 up, double phase,
                                double traveled, Set<UUID> hit) {
        if (!caster.m_6084_()) return;

        float range = values.getFloat("range", 18f);
        // This also ends a bolt at once when range is zero or negative, before spiralPoint would
        // divide by it.
        if (traveled >= range) return;

        // The 0.05 floor means traveled grows every tick, so each bolt reaches range and its chain
        // ends.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.0f));
        float spiralWidth = values.getFloat("spiralWidth", 2.5f);
        float turns = values.getFloat("spiralTurns", 2.0f);
        float thickness = values.getFloat("boltThickness", 0.4f);
        float damage = values.getFloat("damage", 5f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:small_flame"));

        // Clamped to range so the last segment ends exactly at the spiral's full width; range 18
        // and speed 1 give 18 segments.
        double next = Math.min(range, traveled + speed);
        Vec3 a = spiralPoint(origin, axis, right, up, phase, traveled, range, spiralWidth, turns);
        Vec3 b = spiralPoint(origin, axis, right, up, phase, next, range, spiralWidth, turns);

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, 3);

        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // Damage is applied only when the target's UUID is newly added to this bolt's set.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // One tick later the same bolt continues from next, keeping the same hit set.
        DelayedTaskScheduler.schedule(
                () -> travel(level, caster, values, origin, axis, right, up, phase, next, hit), 1);
    }

    /** Where along a bolt's corkscrew arc a given travel distance lands - keeps the whole spiral on-axis
     *  near the caster and fans out to full width by the end of the bolt's range. */
    private Vec3 spiralPoint(Vec3 origin, Vec3 axis, Vec3 right, Vec3 up,
                                      double phase, double dist, float range, float spiralWidth, float turns) {
        // progress runs from 0 at the caster to 1 at range; the radius grows linearly with it
        // while theta adds turns full revolutions. With defaults, at 9 blocks progress is 0.5, r =
        // 1.25 and theta is phase plus one full turn.
        double progress = dist / range;
        double theta = phase + progress * turns * 2.0 * Math.PI;
        double r = spiralWidth * progress;
        return origin.m_82549_(axis.m_82490_(dist))
                .m_82549_(right.m_82490_(Math.cos(theta) * r))
                .m_82549_(up.m_82490_(Math.sin(theta) * r));
    }
}
