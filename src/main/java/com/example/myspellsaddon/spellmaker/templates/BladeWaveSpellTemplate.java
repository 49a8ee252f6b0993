/*
 * Sends a widening horizontal line forward from the caster. cast fixes a flattened forward
 * direction, a sideways direction and a start point, then travel advances the line by speed per
 * call and re-schedules itself until range is covered. Each call draws the current front as a
 * particle segment and damages living entities along it. One UUID set, created in cast and
 * captured by every scheduled call, makes each entity take damage at most once per cast, however
 * many fronts pass over it.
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
 * Blade Wave (UNIQUE). A horizontal slash perpendicular to the caster's
 * facing that travels outward as a widening line of particles, driven by
 * the caster's look direction. Each advancing front damages anything its
 * widening band currently passes over, so the hit width grows as the
 * wave itself grows. Each entity is hit at most once.
 */
public class BladeWaveSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "blade_wave";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Blade Wave";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Wave Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 14f, "Travel Distance"),
                ParamDef.floatParam("speed", 1.2f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("startWidth", 2f, "Blade Width at Launch"),
                ParamDef.floatParam("endWidth", 5f, "Blade Width at Max Range"),
                ParamDef.floatParam("heightOffset", 0.8f, "Blade Height Above Caster Feet"),
                ParamDef.floatParam("waveThickness", 0.5f, "Wave Collision Thickness"),
                ParamDef.floatParam("damage", 12f, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 look = caster.m_20154_();
        // Dropping the second component of the look vector keeps the wave level; when what remains
        // is near zero, a fixed direction replaces it so that m_82541_ and the right vector get a
        // usable input.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        flatLook = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // The two ends of every front sit on opposite sides of mid along this vector, halfWidth
        // away from it.
        Vec3 right = flatLook.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 origin = caster.m_20182_().m_82520_(0, values.getFloat("heightOffset", 0.8f), 0);
        travel(level, caster, values, origin, flatLook, right, 0.0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 forward,
                        Vec3 right, double traveled, Set<UUID> hit) {
        if (!caster.m_6084_()) return;
        float range = values.getFloat("range", 14f);
        // This runs before the division by range below, so range is positive whenever that
        // division happens, and a range of zero or less ends the cast at once.
        if (traveled >= range) return;
        // The 0.05 floor guarantees traveled grows on every call, so the chain reaches range and
        // stops; a zero or negative speed would reschedule forever.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.2f));
        float startWidth = values.getFloat("startWidth", 2f);
        float endWidth = values.getFloat("endWidth", 5f);
        float thickness = values.getFloat("waveThickness", 0.5f);
        float damage = values.getFloat("damage", 12f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sweep_attack"));

        // next is clamped so the last front lands exactly at range: with range 14 and speed 1.2,
        // fronts sit at 1.2, 2.4 and so on up to 13.2, then 14, twelve in all.
        double next = Math.min(range, traveled + speed);
        double progress = next / range;
        // Width interpolates from startWidth to endWidth by progress: with defaults at next 1.2,
        // width is 2 + 3 × 0.0857 ≈ 2.26, so halfWidth ≈ 1.13; at 14 halfWidth is 2.5.
        float halfWidth = (float) ((startWidth + (endWidth - startWidth) * progress) / 2.0);
        Vec3 mid = origin.m_82549_(forward.m_82490_(next));
        Vec3 a = mid.m_82546_(right.m_82490_(halfWidth));
        Vec3 b = mid.m_82549_(right.m_82490_(halfWidth));
        if (particle != null) {
            // The particle count scales with halfWidth and has a floor of 6: halfWidth 1.13 gives
            // 4, raised to 6, and 2.5 gives 10.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(6, (int) (halfWidth * 4)));
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // hit.add is false for a UUID seen on an earlier front, which limits damage to once
            // per entity for the whole wave.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
        DelayedTaskScheduler.schedule(
                () -> travel(level, caster, values, origin, forward, right, next, hit), 1);
    }
}
