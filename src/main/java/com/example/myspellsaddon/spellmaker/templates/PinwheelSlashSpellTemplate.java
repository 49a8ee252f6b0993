/*
 * Sweeps a damaging line of blade particles horizontally around the caster, one step per tick.
 * cast clamps the sweep and rotation settings, works out the total tick count and starts sweep at
 * age 0 with an empty hit map. Each sweep call reschedules itself one tick later with age + 1 and
 * passes on the same map, which holds the age at which each entity was last hit. The chain stops
 * once age reaches the total or the caster is no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A windmill of blade energy around the caster, on the Melee front.
 *
 * <p>No projectile - just a line of particles (the "blade") and a
 * damaging sweep line rotating horizontally around the caster over time.
 * Rotates a full circle every {@code sweepTicks}, {@code rotations} times
 * (capped at 8), then the spell finishes on its own. Each entity can be
 * hit again only after its per-entity hit cooldown has passed.
 */
public class PinwheelSlashSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pinwheel_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Pinwheel Slash"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 4.0f, "Blade Length"),
                ParamDef.floatParam("heightOffset", 1.0f, "Blade Height Above Caster Feet"),
                ParamDef.intParam("sweepTicks", 20, "Ticks for One Full Rotation"),
                ParamDef.intParam("rotations", 1, "Number of Full Rotations"),
                ParamDef.floatParam("slashThickness", 0.4f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 4.0f, "Damage Per Contact"),
                ParamDef.intParam("hitCooldownTicks", 8, "Per-Entity Hit Cooldown"),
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
        // Clamped to at least 1 because it is both a multiplier and the divisor of the angle
        // formula, so 0 would end the spell at once and divide by zero.
        int sweepTicks = Math.max(1, values.getInt("sweepTicks", 20));
        // Bounded to 1..8, so a configured 0 becomes 1 and 20 becomes 8; for example, sweepTicks
        // 20 with rotations 3 gives 60 ticks in all.
        int rotations = Math.max(1, Math.min(8, values.getInt("rotations", 1)));
        int totalTicks = sweepTicks * rotations;
        // This one map is the cooldown state for the whole cast, shared by every later tick
        // through the reschedule.
        sweep(level, caster, values, 0, totalTicks, sweepTicks, new HashMap<>());
    }

    /** one tick of the rotation. Finishes by simply not rescheduling once {@code age >= totalTicks} or the caster is no longer alive. */
    private void sweep(ServerLevel level, LivingEntity caster, ParamValues values,
                       int age, int totalTicks, int sweepTicks, Map<UUID, Integer> lastHit) {
        if (!caster.m_6084_() || age >= totalTicks) return;

        float reach = values.getFloat("reach", 4.0f);
        float thickness = values.getFloat("slashThickness", 0.4f);
        float damage = values.getFloat("damage", 4.0f);
        // A negative value becomes 0, which makes the cooldown check never skip, so a target is
        // damaged on every tick the line touches it.
        int cooldown = Math.max(0, values.getInt("hitCooldownTicks", 8));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:sweep_attack"));

        // The caster's position is read again each tick, so the blade follows a moving caster.
        Vec3 center = caster.m_20182_().m_82520_(0, values.getFloat("heightOffset", 1.0f), 0);
        // The angle restarts each rotation: with sweepTicks 20 and age 25, the step is 5 of 20,
        // which is a quarter turn (PI/2), so the edge lies at +z times reach.
        double angle = (Math.PI * 2.0 * (age % sweepTicks)) / sweepTicks;
        Vec3 edge = center.m_82549_(new Vec3(Math.cos(angle) * reach, 0, Math.sin(angle) * reach));

        // An unresolved particle only hides the blade; damage below still applies.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, center, edge, 6);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, center, edge, caster, thickness)) {
            Integer last = lastHit.get(target.m_20148_());
            // With a cooldown of 8 and a hit at age 3, ages 4 to 10 are skipped and age 11 hits
            // again, since 11 - 3 is not less than 8.
            if (last != null && age - last < cooldown) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // The map is keyed by UUID, and the age stored here is what the check above compares
            // against.
            lastHit.put(target.m_20148_(), age);
        }
        DelayedTaskScheduler.schedule(
                () -> sweep(level, caster, values, age + 1, totalTicks, sweepTicks, lastHit), 1);
    }
}
