/*
 * Casts a spreading cluster of nodes that later form a damaging web. cast picks a bounded node
 * count and starts every node at caster.m_146892_(). Each node gets a random direction inside a
 * cone around caster.m_20154_(), scaled by scatterSpeed. It then hands two parallel lists,
 * positions and velocities, to tick. tick moves the nodes, draws and applies links, and schedules
 * itself one tick later with age + 1 until caster.m_6084_() is false or age reaches duration.
 * Every tick call shares and rewrites the same two lists in place, so index i in nodes always
 * pairs with index i in vels.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
 * Casts a cluster of small gravity orbs that speed outward from the caster,
 * then float upward, linking with neighbours into a collision web. The web
 * lingers for {@code durationTicks} and tangles anything crossing a link.
 */
public class GravityWebSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on nodeCount, because tick checks every pair of nodes: 20 nodes give 20*19/2 =
     * 190 pair checks each tick.
     */
    private static final int MAX_NODES = 20;

    @Override public String id() { return "gravity_web"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Gravity Web"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and addAll then appends the shared
        // spell-only params.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("nodeParticle", "minecraft:end_rod", "Node Particle"),
                ParamDef.particleParam("linkParticle", "minecraft:electric_spark", "Link Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("nodeCount", 8, "Nodes Spewed (capped at 20)"),
                ParamDef.floatParam("scatterSpeed", 0.35f, "Initial Outward Scatter Speed"),
                ParamDef.floatParam("scatterConeDegrees", 70f, "Scatter Cone Angle"),
                ParamDef.floatParam("floatSpeed", 0.06f, "How Fast Nodes Rise Per Tick"),
                ParamDef.intParam("durationTicks", 120, "Web Lifetime (ticks)"),
                ParamDef.floatParam("linkRange", 6f, "Max Distance Two Nodes Link"),
                ParamDef.floatParam("linkThickness", 0.4f, "Link Line Collision Thickness"),
                ParamDef.intParam("damageIntervalTicks", 10, "Link Damage Interval"),
                ParamDef.floatParam("linkDamage", 3f, "Damage Per Link Contact"),
                ParamDef.floatParam("dragStrength", 0.25f, "Pull Toward Nearest Node Per Tick"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound override takes the cast, no nodes are made and no ticks are scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to 2..20 so at least one pair can ever link: 1 becomes 2, 50 becomes 20, and the
        // default stays 8.
        int nodeCount = Math.min(MAX_NODES, Math.max(2, values.getInt("nodeCount", 8)));
        float scatterSpeed = values.getFloat("scatterSpeed", 0.35f);
        // The cone is used in radians, so 70 degrees becomes about 1.22; each node's tilt from
        // forward is drawn from [0, cone).
        double cone = Math.toRadians(values.getFloat("scatterConeDegrees", 70f));

        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_();
        // Build a basis perpendicular to forward.
        Vec3 arb = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // p1 and p2 are normalised so that the cos/sin mix below gives an offset of length one at
        // any azimuth; arb switches to (1,0,0) when forward's f_82480_ is within 0.01 of ±1.
        Vec3 p1 = forward.m_82537_(arb).m_82541_();
        Vec3 p2 = forward.m_82537_(p1).m_82541_();

        List<Vec3> nodes = new ArrayList<>(nodeCount);
        List<Vec3> vels = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            // az spins the node anywhere around the forward axis, and ang then tilts it away from
            // forward by up to the cone angle.
            double az = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double ang = level.f_46441_.m_188500_() * cone;
            Vec3 off = p1.m_82490_(Math.cos(az)).m_82549_(p2.m_82490_(Math.sin(az)));
            // With ang 0 the direction is plain forward; as ang nears the cone the sideways part
            // grows, and the sum is renormalised to length one.
            Vec3 dir = forward.m_82490_(Math.cos(ang)).m_82549_(off.m_82490_(Math.sin(ang))).m_82541_();
            // Every node starts at the same origin; tick later replaces entries with set rather
            // than changing them.
            nodes.add(origin);
            vels.add(dir.m_82490_(scatterSpeed));
        }

        // A floor of 1 makes sure the first tick at age 0 runs even for zero or negative input.
        int duration = Math.max(1, values.getInt("durationTicks", 120));
        tick(level, caster, values, nodes, vels, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      List<Vec3> nodes, List<Vec3> vels, int age, int duration) {
        // Ends the self-rescheduling chain; once this returns no further tick is queued.
        if (!caster.m_6084_() || age >= duration) return;

        // Parameters are read again on every tick rather than captured once in cast.
        float floatSpeed = values.getFloat("floatSpeed", 0.06f);
        float linkRange = values.getFloat("linkRange", 6f);
        float linkThickness = values.getFloat("linkThickness", 0.4f);
        float linkDamage = values.getFloat("linkDamage", 3f);
        float dragStrength = values.getFloat("dragStrength", 0.25f);
        int dmgInterval = Math.max(1, values.getInt("damageIntervalTicks", 10));
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions nodeParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("nodeParticle", "minecraft:end_rod"));
        ParticleOptions linkParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("linkParticle", "minecraft:electric_spark"));

        // Move nodes: damp the burst outward, then drift upward.
        for (int i = 0; i < nodes.size(); i++) {
            // Velocity is scaled by 0.86 and then given floatSpeed upward, so the outward burst
            // fades while the rise grows. With defaults, the vertical speed settles near 0.06 /
            // 0.14 ≈ 0.43 per tick.
            Vec3 v = vels.get(i).m_82490_(0.86).m_82520_(0, floatSpeed, 0);
            vels.set(i, v);
            Vec3 p = nodes.get(i).m_82549_(v);
            nodes.set(i, p);
            if (nodeParticle != null) level.m_8767_(nodeParticle, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
        }

        // Age 0 never deals damage. With interval 10 and duration 120, damage lands at ages 10, 20
        // … 110, which is 11 pulses.
        boolean damageThisTick = age > 0 && age % dmgInterval == 0;
        for (int i = 0; i < nodes.size(); i++) {
            for (int j = i + 1; j < nodes.size(); j++) {
                Vec3 a = nodes.get(i), b = nodes.get(j);
                // Compares squared distances, so a linkRange of 6 means a squared limit of 36.
                if (a.m_82557_(b) > linkRange * linkRange) continue;
                // Links are drawn on every tick, even on ticks that deal no damage.
                if (linkParticle != null) SpellMakerUtil.spawnParticleLine(level, linkParticle, a, b, 5);
                if (!damageThisTick) continue;
                // An entity crossing several links is damaged and pulled once per link in the same
                // tick.
                for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level, a, b, caster, linkThickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, victim, linkDamage, school, values);
                    // Picks the closer endpoint by squared distance; on a tie b is used.
                    Vec3 nearest = victim.m_20182_().m_82557_(a) < victim.m_20182_().m_82557_(b) ? a : b;
                    Vec3 pull = nearest.m_82546_(victim.m_20182_());
                    // Pulls only when the victim is more than 0.5 from that endpoint, since 0.5
                    // squared is 0.25. The pull is normalised to dragStrength and always lifts by
                    // at least 0.05.
                    if (pull.m_82556_() > 0.25) {
                        pull = pull.m_82541_().m_82490_(dragStrength);
                        victim.m_20256_(victim.m_20184_().m_82520_(pull.f_82479_, Math.max(pull.f_82480_, 0.05), pull.f_82481_));
                        victim.f_19789_ = 0.0f;
                        victim.f_19864_ = true;
                    }
                }
            }
        }

        // Reschedules with the same lists and values, so the next tick continues from the
        // positions just written.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, nodes, vels, age + 1, duration), 1);
    }
}
