/*
 * Fires a fan of instant hit-lines from the caster in one call. cast reads the params declared by
 * params() and builds a unit forward vector and a perpendicular right vector. For each shot it
 * mixes those two vectors by the shot's angle to get a direction, draws particles along the line
 * and damages the entities gathered along it. A single hit set spans all shots, so overlapping
 * shots cannot damage one entity twice. When tryBoundSpellOverride returns true, nothing else
 * runs.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Full Compass Volley" — fires a fan of instant shots from the caster's eyes, spread sideways
 * around the look direction by {@code spreadDegrees}. The number of shots comes from the
 * {@code shotCount} param (capped at 16); each target is damaged at most once per cast.
 */
public class FullCompassVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shots per cast, also shown in the shotCount label, so one cast does at most
     * 16 line gathers.
     */
    private static final int MAX_SHOTS = 16;

    @Override
    public String id() {
        return "full_compass_volley";
    }

    @Override
    public String displayName() {
        return "Full Compass Volley";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into a mutable ArrayList because List.of is fixed-size and spellOnlyParams is
        // appended afterwards; the keys here must match the ones cast reads.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Shot Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20.0f, "Shot Range"),
                ParamDef.intParam("shotCount", 8, "Number of Shots (capped at " + MAX_SHOTS + ")"),
                ParamDef.floatParam("spreadDegrees", 35.0f, "Fan Spread (degrees)"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Shot Collision Thickness"),
                ParamDef.floatParam("damage", 4.0f, "Damage Per Shot"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound-spell override replaces this cast entirely, so no shot is fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 from = caster.m_146892_();
        Vec3 forward = caster.m_20154_().m_82541_();

        // Build a "right" axis perpendicular to forward; the fan spreads along it.
        Vec3 worldUp = Math.abs(forward.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = forward.m_82537_(worldUp).m_82541_();
        right.m_82537_(forward).m_82541_();

        // Clamped to 1..16: a shotCount of 0 or below gives one shot, and 40 gives 16.
        int count = Math.min(MAX_SHOTS, Math.max(1, values.getInt("shotCount", 8)));
        float range = values.getFloat("range", 20.0f);
        float spreadRad = (float) Math.toRadians(values.getFloat("spreadDegrees", 35.0f));
        // The 0.05 floor keeps the collision width positive even for zero or negative input.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float damage = values.getFloat("damage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // Shared by every shot of this cast, so a target crossed by several shots takes damage
        // only from the first.
        Set<LivingEntity> hit = new HashSet<>();

        for (int i = 0; i < count; i++) {
            // t in [-0.5, 0.5] spreads the shots across the fan.
            double t = (count == 1) ? 0 : ((double) i / (count - 1)) - 0.5;
            double yawT = t * spreadRad;
            // Each shot turns forward toward right by its angle in the fan.
            Vec3 dir = forward.m_82490_(Math.cos(yawT)).m_82549_(right.m_82490_(Math.sin(yawT))).m_82541_();
            // Every shot has the full range length and starts from the same point.
            Vec3 to = from.m_82549_(dir.m_82490_(range));

            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, from, to, 6);
            }
            // Targets are damaged in the order gatherAlongLine returns them; when hit.add returns
            // false, the target has already been struck and is skipped.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
                if (hit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                }
            }
        }
    }
}
