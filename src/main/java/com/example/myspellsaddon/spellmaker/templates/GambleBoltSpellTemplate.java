/*
 * Fires a bolt that advances one segment per tick instead of resolving instantly. cast rolls a
 * damage multiplier once, fixes the start point and direction, and hands off to travel. travel
 * draws and damages along one segment, then schedules itself one tick later with the advanced
 * distance. The rolled damage, origin, dir and hit set stay unchanged through the whole chain,
 * while range, speed, thickness, school and particle are reread from values on every step.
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

/**
 * "Gamble Bolt" (UNIQUE) — rolls a random multiplier from 1x up to {@code maxMultiplier} for every
 * cast, then fires a travelling projectile whose damage is {@code baseDamage × roll}.
 *
 * The bolt is travelled tick-by-tick rather than ray-cast instantly; particle density scales
 * with the rolled value so a big roll looks like a flashier bolt mid-travel.
 */
public class GambleBoltSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "gamble_bolt";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Gamble Bolt";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("baseDamage", 4.0f, "Base Damage (before the roll)"),
                ParamDef.intParam("maxMultiplier", 5, "Highest Possible Multiplier (roll is 1..this)"),
                ParamDef.floatParam("range", 22.0f, "Bolt Range"),
                ParamDef.floatParam("speed", 1.3f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no roll is made and no bolt starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to at least 1 so the random bound stays positive; a maxMultiplier of 0 or below
        // always rolls 1.
        int maxMult = Math.max(1, values.getInt("maxMultiplier", 5));
        // The roll is 1..maxMult: with the default 5 and a baseDamage of 4, damage lands on 4, 8,
        // 12, 16 or 20.
        int roll = 1 + level.f_46441_.m_188503_(maxMult);
        float damage = values.getFloat("baseDamage", 4.0f) * roll;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_().m_82541_();
        // Starts at distance 0 with an empty UUID set, which the whole flight then shares.
        travel(level, caster, values, origin, dir, damage, roll, 0, new HashSet<>());
    }

    /**
     * Each call covers the segment from traveled to next along dir from the fixed origin, so the
     * bolt keeps its cast-time path whatever the caster does afterwards. The chain ends once
     * m_6084_ on the caster is false or the distance reaches range.
     */
    private void travel(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 dir,
                         float damage, int roll, double traveled, Set<UUID> hit) {
        if (!caster.m_6084_()) return;
        float range = values.getFloat("range", 22.0f);
        if (traveled >= range) return;

        // The 0.05 floor guarantees that traveled grows on every step, so the chain always reaches
        // range and stops.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.3f));
        float thickness = values.getFloat("boltThickness", 0.4f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // Caps the last step at range. With range 22 and speed 1.3, sixteen 1.3-block steps reach
        // 20.8, a final step reaches 22.0, and the next call returns at once.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));

        if (particle != null) {
            // Denser trail when rolled high, so a big roll is visibly flashy mid-flight.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, 3 + roll);
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // Keyed by UUID, so an entity hit on one tick is skipped on every later tick of this
            // bolt.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // A delay of 1 runs the next segment a tick later; all of the bolt's state lives in the
        // captured arguments.
        DelayedTaskScheduler.schedule(() -> travel(level, caster, values, origin, dir, damage, roll, next, hit), 1);
    }
}
