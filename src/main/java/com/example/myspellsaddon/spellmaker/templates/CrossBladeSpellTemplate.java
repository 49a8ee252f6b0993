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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cross Blade — a spinning star of damaging blade-lines around the caster.
 *
 * It spawns {@code armCount} horizontal lines of length bladeRadius radiating
 * from a single centre point. The whole shape rotates about the vertical axis.
 * Collision against the blade lines is checked every N ticks using manual
 * ticking via DelayedTaskScheduler, so contact damage is intermittent rather
 * than every game tick.
 *
 * followCaster=true: centre tracks the caster's current position every tick.
 * followCaster=false: centre is locked to the caster's position at the moment
 * the spell was cast — the blades stay planted while the caster walks away.
 */
public class CrossBladeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "cross_blade"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Cross Blade"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                // Visual
                ParamDef.particleParam("bladeParticle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                // Geometry
                ParamDef.floatParam("bladeRadius", 3.0f, "Blade Arm Length"),
                ParamDef.intParam("armCount", 4, "Number of Blade Arms"),
                ParamDef.floatParam("spinSpeed", 15.0f, "Spin Speed (deg/tick)"),
                ParamDef.boolParam("followCaster", true, "Follow Caster (false = stays planted)"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)"),

                // Hitbox
                ParamDef.floatParam("lineHitboxThickness", 0.3f, "Blade Collision Thickness"),

                // Damage
                ParamDef.floatParam("touchDamage", 2.5f, "Damage Per Contact"),
                ParamDef.intParam("damageIntervalTicks", 5, "How Often Contact Damage Applies"),

                // Per-entity contact cooldown: when this many ticks haven't elapsed since an
                // entity was last damaged by this spell instance, it's skipped.
                ParamDef.intParam("hitCooldownTicks", 15, "Per-Entity Hit Cooldown"),

                // Damage over time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Optional bound-spell override.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Optional bound-spell override.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        boolean followCaster = values.getBoolean("followCaster", true);
        // When following, this is null and is never read, because tick recomputes the centre
        // itself.
        Vec3 initialCenter = followCaster ? null : caster.m_20182_();

        // Clamped to at least 1 so the first tick always runs.
        int durationTicks = Math.max(1, values.getInt("durationTicks", 100));
        // Shared mutable map so all arms see the same "last hit tick" per entity.
        // Key = entity UUID, value = spell age (in ticks) when last damaged by this blade instance.
        Map<UUID, Integer> lastHitTick = new HashMap<>();
        tick(level, caster, values, initialCenter, durationTicks, 0, lastHitTick);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 fixedCenter, int durationTicks, int age,
                      Map<UUID, Integer> lastHitTick) {
        // The spell ends early if the caster dies, even when the blades are planted.
        if (!caster.m_6084_() || age >= durationTicks) return;

        boolean followCaster = values.getBoolean("followCaster", true);
        // The following centre tracks the caster's current feet position; the planted centre stays
        // at the caster's feet position at cast time.
        Vec3 center = followCaster
                ? caster.m_20182_()
                : fixedCenter;

        float bladeRadius = values.getFloat("bladeRadius", 3.0f);
        // At least two arms; with fewer the shape would no longer be a cross.
        int armCount = Math.max(2, values.getInt("armCount", 4));
        // Spin angle in degrees grows linearly with age; at 15 deg/tick one turn takes 24 ticks.
        float spinAngle = age * values.getFloat("spinSpeed", 15.0f);

        // Compute arm endpoints (offsets relative to the centre).
        Vec3[] armEnds = new Vec3[armCount];
        for (int i = 0; i < armCount; i++) {
            // Arms are spaced evenly: with 4 arms they sit 90 degrees apart, offset by the current
            // spin.
            double theta = Math.toRadians(spinAngle) + 2.0 * Math.PI * i / armCount;
            armEnds[i] = new Vec3(
                    Math.cos(theta) * bladeRadius,
                    0,
                    Math.sin(theta) * bladeRadius);
        }

        // Visuals.
        var particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("bladeParticle", "minecraft:sweep_attack"));
        if (particle != null) {
            for (Vec3 armEnd : armEnds) {
                SpellMakerUtil.spawnParticleLine(
                        level, particle,
                        center, center.m_82549_(armEnd), 6);
            }
        }

        // Contact damage on every Nth tick.
        int damageIntervalTicks = Math.max(1, values.getInt("damageIntervalTicks", 5));
        // Age 0 is a multiple of every interval, so damage is always checked on the first tick.
        if (age % damageIntervalTicks == 0) {
            checkCollision(level, caster, values, center, armEnds, bladeRadius, age, lastHitTick);
        }

        // Schedule the next tick.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, center, durationTicks, age + 1, lastHitTick),
                1);
    }

    private void checkCollision(ServerLevel level, LivingEntity caster, ParamValues values,
                                Vec3 center, Vec3[] armEnds, float bladeRadius,
                                int age, Map<UUID, Integer> lastHitTick) {
        float thickness = values.getFloat("lineHitboxThickness", 0.3f);
        float touchDamage = values.getFloat("touchDamage", 2.5f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Zero disables the cooldown, leaving damageIntervalTicks as the only limit on hit rate.
        int hitCooldownTicks = Math.max(0, values.getInt("hitCooldownTicks", 15));

        // Broad-phase entity list (bounding box around the whole cross).
        AABB bounds = new AABB(
                center.f_82479_ - bladeRadius, center.f_82480_ - 1, center.f_82481_ - bladeRadius,
                center.f_82479_ + bladeRadius, center.f_82480_ + 1, center.f_82481_ + bladeRadius);
        List<LivingEntity> inBounds = level.m_6443_(LivingEntity.class, bounds,
                e -> e != caster && e.m_6084_());

        for (LivingEntity e : inBounds) {
            // Per-entity cooldown: skip if hit too recently by any arm of this blade.
            Integer last = lastHitTick.get(e.m_20148_());
            // Example: hit at age 10 with cooldown 15 means skipped until age 25.
            if (last != null && age - last < hitCooldownTicks) continue;

            // Narrow-phase: closest distance to any blade segment.
            boolean hit = false;
            for (Vec3 armEnd : armEnds) {
                Vec3 armStart = center;
                Vec3 armEndWorld = center.m_82549_(armEnd);
                // Distance is measured from the entity's position point, not its hitbox, so a
                // large mob only counts when that point lies within thickness of an arm.
                double dist = closestDistanceToSegment(e.m_20182_(), armStart, armEndWorld);
                if (dist <= thickness) { hit = true; break; }
            }
            if (hit) {
                SpellMakerUtil.applyDamage(level, caster, caster, e,
                        touchDamage, school, values);
                lastHitTick.put(e.m_20148_(), age);
            }
        }
    }

    /** Closest distance from point {@code p} to the segment {@code [a, b]}. */
    private static double closestDistanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double lenSq = ab.m_82556_();
        // A near-zero arm length, such as bladeRadius 0, reduces to the distance to the start
        // point and avoids dividing by zero.
        if (lenSq < 1.0e-6) return p.m_82554_(a);
        // t is the projection of p onto the segment, clamped so the nearest point stays between a
        // and b.
        double t = Mth.m_14008_(
                p.m_82546_(a).m_82526_(ab) / lenSq, 0.0, 1.0);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
