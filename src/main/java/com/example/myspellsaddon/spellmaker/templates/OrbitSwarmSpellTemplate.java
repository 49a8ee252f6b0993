/*
 * cast clamps the counts and starts orbit with an array of per-mote launched flags that every
 * orbit tick shares. Each tick, orbit draws the unlaunched motes on a spinning ring around a point
 * at 0.6 of the caster's height. When a mote's launch time arrives, orbit marks it launched and
 * hands it to fly. fly takes one HomingStepUtil step per tick toward the target's m_146892_()
 * point and applies damage on arrival. orbit stops scheduling once every mote has launched, while
 * each fly chain runs on its own.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
 * <b>Orbit Swarm</b> (UNIQUE) — each mote orbits the caster for a while, then detaches from its own
 * angle around the caster and homes onto the nearest living target in range. The peel is staggered
 * so motes don't all break off in a single burst. Uses {@link HomingStepUtil} for the
 * turn-toward-target and move-forward step.
 */
public class OrbitSwarmSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper limit on motes per cast, also shown in the moteCount label.
     */
    private static final int MAX_MOTES = 16;
    /**
     * A flying mote that hasn't arrived after this many steps stops without dealing damage.
     */
    private static final int MAX_LIFETIME_TICKS = 120;

    @Override
    public String id() {
        return "orbit_swarm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Orbit Swarm";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("moteParticle", "minecraft:end_rod", "Mote Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("moteCount", 6, "Number of Motes (capped at " + MAX_MOTES + ")"),
                ParamDef.floatParam("orbitRadius", 2.2f, "Orbit Radius Around Caster"),
                ParamDef.floatParam("orbitSpinSpeed", 18.0f, "Orbit Spin Speed (deg/tick)"),
                ParamDef.intParam("orbitTicks", 20, "Ticks Motes Orbit Before Any Peel"),
                ParamDef.intParam("peelStaggerTicks", 5, "Ticks Between Each Mote Launching"),
                ParamDef.floatParam("acquireRange", 16.0f, "Range to Find a Mote's Target"),
                ParamDef.floatParam("speed", 1.0f, "Mote Homing Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.4f, "Turn Strength (0-1)"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Mote"),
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
        // moteCount is clamped to 1–16, orbitTicks to at least 0, and the stagger to at least 1
        // tick.
        int moteCount = Math.min(MAX_MOTES, Math.max(1, values.getInt("moteCount", 6)));
        int orbitTicks = Math.max(0, values.getInt("orbitTicks", 20));
        int stagger = Math.max(1, values.getInt("peelStaggerTicks", 5));
        // Shared by every orbit tick of this cast. A flag is never cleared once set, so each mote
        // launches at most once.
        boolean[] launched = new boolean[moteCount];
        orbit(level, caster, values, moteCount, orbitTicks, stagger, launched, 0);
    }

    private void orbit(ServerLevel level, LivingEntity caster, ParamValues values,
                        int moteCount, int orbitTicks, int stagger, boolean[] launched, int age) {
        // If caster.m_6084_() turns false, orbiting stops and any motes not yet launched never
        // fire.
        if (!caster.m_6084_()) return;
        boolean anyStillOrbiting = false;
        float orbitRadius = values.getFloat("orbitRadius", 2.2f);
        float spin = values.getFloat("orbitSpinSpeed", 18.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("moteParticle", "minecraft:end_rod"));
        // The hub is recomputed every tick, so the ring follows the caster as they move.
        Vec3 hub = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6D, 0);

        for (int i = 0; i < moteCount; i++) {
            if (launched[i]) continue;
            // Mote i launches at orbitTicks + i * stagger. With the defaults, six motes launch at
            // ticks 20, 25, 30, 35, 40 and 45.
            int launchAt = orbitTicks + i * stagger;
            if (age >= launchAt) {
                launched[i] = true;
                // A mote with no living target within acquireRange is still marked launched and
                // simply disappears.
                LivingEntity target = SpellMakerUtil.findNearestLiving(level, hub, values.getFloat("acquireRange", 16.0f), caster);
                if (target == null) continue;
                // Uses the ring angle for the current age, placed at hub height without the
                // vertical bob. The first heading points straight at the target's m_146892_()
                // point.
                double ang = Math.toRadians(age * spin) + Math.PI * 2 * i / moteCount;
                Vec3 start = hub.m_82520_(Math.cos(ang) * orbitRadius, 0, Math.sin(ang) * orbitRadius);
                fly(level, caster, values, target, start, target.m_146892_().m_82546_(start).m_82541_(), 0);
            } else {
                anyStillOrbiting = true;
                double ang = Math.toRadians(age * spin) + Math.PI * 2 * i / moteCount;
                // While orbiting, motes bob up to 0.3 blocks vertically at twice the ring's
                // angular rate.
                Vec3 pos = hub.m_82520_(Math.cos(ang) * orbitRadius, Math.sin(ang * 2) * 0.3D, Math.sin(ang) * orbitRadius);
                if (particle != null) {
                    level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.02, 0.02, 0.02, 0.005);
                }
            }
        }
        // When no mote was drawn this tick, every mote has launched and orbit stops scheduling.
        if (!anyStillOrbiting) return;
        DelayedTaskScheduler.schedule(() -> orbit(level, caster, values, moteCount, orbitTicks, stagger, launched, age + 1), 1);
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues values,
                      LivingEntity target, Vec3 pos, Vec3 heading, int tick) {
        // Each mote's chain ends when the caster or target fails m_6084_(), or after 120 steps.
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_LIFETIME_TICKS) return;
        double speed = Math.max(0.05f, values.getFloat("speed", 1.0f));
        float turnStrength = values.getFloat("turnStrength", 0.4f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("moteParticle", "minecraft:end_rod"));

        // The returned position and heading are passed to the next tick, so the turning builds up
        // over time. turnStrength is passed on as read, with no clamping here.
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, target.m_146892_(), speed, turnStrength);
        if (particle != null) {
            level.m_8767_(particle, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_, 2, 0.02, 0.02, 0.02, 0.005);
        }
        // Damage happens only when HomingStepUtil reports arrival; this method does no other
        // collision check.
        if (step.arrived) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    values.getFloat("damage", 5f),
                    values.getString("school", "irons_spellbooks:evocation"),
                    values);
            return;
        }
        DelayedTaskScheduler.schedule(() -> fly(level, caster, values, target, step.position, step.heading, tick + 1), 1);
    }
}
