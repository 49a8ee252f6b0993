/*
 * Builds a spinning tower of blade arms above a point the caster aims at. cast clamps the timings,
 * creates a fresh last-hit map and starts tick at age 0. Each tick call draws and damages along
 * every arm of every ring raised so far, then schedules the next call one tick later. The base
 * point, the age counter and the last-hit map pass down the chain, while params are re-read from
 * values on every tick. The chain ends at total ticks, or earlier when the check on the caster
 * fails.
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
 * Rising spin-blade tower at a targeted point. Blades assemble ring-by-ring from the
 * base up (each ring appears every {@code buildIntervalTicks}), then hold as a whole until
 * {@code holdTicks} after the last ring appears, then vanish. The full duration is one scheduler
 * chain. Blades both harm ({@code damage} per contact, with a per-entity {@code hitCooldownTicks})
 * and visually spin. All params plus bound-spell options.
 */
public class AscendingSpireSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on maxRings, also shown in the param label; it bounds the arms processed per
     * tick.
     */
    private static final int MAX_RINGS = 12;

    @Override public String id() { return "ascending_spire"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Ascending Spire"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("bladeParticle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("ringRadius", 3.0f, "Blade Ring Radius"),
                ParamDef.floatParam("ringSpacing", 1.6f, "Vertical Gap Between Rings"),
                ParamDef.intParam("armCount", 4, "Blades Per Ring"),
                ParamDef.floatParam("spinSpeed", 16.0f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("maxRings", 6, "Max Rings (capped at " + MAX_RINGS + ")"),
                ParamDef.intParam("buildIntervalTicks", 6, "Ticks Between Rings Appearing"),
                ParamDef.intParam("holdTicks", 60, "Hold After Last Ring (ticks)"),
                ParamDef.floatParam("bladeThickness", 0.40f, "Blade Collision Thickness"),
                ParamDef.floatParam("damage", 3.0f, "Damage Per Contact"),
                ParamDef.intParam("damageIntervalTicks", 5, "Damage Tick Interval"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown"),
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

        // The targeted point is raised half a block, so ring r sits at 0.5 + r × ringSpacing above
        // it.
        Vec3 base = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f))
                .m_82520_(0, 0.5, 0);

        int maxRings      = Math.min(MAX_RINGS, Math.max(1, values.getInt("maxRings", 6)));
        int build         = Math.max(1, values.getInt("buildIntervalTicks", 6));
        int hold          = Math.max(1, values.getInt("holdTicks", 60));
        // Lifetime in ticks: with defaults, 6 × 6 + 60 = 96; the last ring appears at age 30, so
        // the full tower stands for 66 ticks.
        int total         = maxRings * build + hold;
        // Per-entity age of the last hit, checked against hitCooldownTicks
        Map<UUID, Integer> lastHit = new HashMap<>();
        // lastHit is created once per cast and shared by every call in the chain, so cooldowns
        // carry across ticks but not across casts.
        tick(level, caster, values, base, 0, total, build, maxRings, lastHit);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base,
                      int age, int total, int build, int maxRings, Map<UUID, Integer> lastHit) {
        // Returning here schedules nothing further, and that is what ends the chain.
        if (!caster.m_6084_() || age >= total) return;

        // With build 6, ages 0–5 show one ring, ages 6–11 two, and so on until the cap.
        int ringsUp = Math.min(maxRings, (age / build) + 1);  // 1 at age 0, one more per build interval
        float ringRadius = values.getFloat("ringRadius", 3.0f);
        float ringSpacing = values.getFloat("ringSpacing", 1.6f);
        // At least two arms per ring, spaced evenly at 360/armCount degrees.
        int armCount = Math.max(2, values.getInt("armCount", 4));
        float spin = values.getFloat("spinSpeed", 16.0f);
        float thickness = values.getFloat("bladeThickness", 0.40f);
        float damage = values.getFloat("damage", 3.0f);
        // Floored at 1 so the modulo below never divides by zero; a cooldown of 0 turns the
        // per-entity gate off.
        int dmgInterval = Math.max(1, values.getInt("damageIntervalTicks", 5));
        int cooldown = Math.max(0, values.getInt("hitCooldownTicks", 10));
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("bladeParticle", "minecraft:sweep_attack"));
        // Damage runs only on ages divisible by dmgInterval, which with defaults means ages 0, 5,
        // 10 and so on.
        boolean damageThisTick = (age % dmgInterval == 0);

        for (int r = 0; r < ringsUp; r++) {
            Vec3 ringCenter = base.m_82520_(0, ringSpacing * r, 0);
            // Each tick advances the phase by spin degrees, and each higher ring is offset by a
            // further 25 degrees, which staggers the arms up the tower.
            double phase = Math.toRadians(age * spin + r * 25);
            for (int arm = 0; arm < armCount; arm++) {
                // With 4 arms they sit at phase, +90°, +180° and +270°.
                double theta = phase + (Math.PI * 2 * arm / armCount);
                Vec3 tip = ringCenter.m_82520_(Math.cos(theta) * ringRadius, 0, Math.sin(theta) * ringRadius);
                if (particle != null) {
                    SpellMakerUtil.spawnParticleLine(level, particle, ringCenter, tip, 5);
                }
                if (damageThisTick) {
                    for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, ringCenter, tip, caster, thickness)) {
                        Integer last = lastHit.get(target.m_20148_());
                        // With interval 5 and cooldown 10, a hit at age 0 blocks age 5 (5 < 10)
                        // and allows age 10. After a hit the stored age equals the current one, so
                        // any positive cooldown also stops other arms in the same tick from
                        // striking that entity again; with cooldown 0, every touching arm hits.
                        if (last != null && age - last < cooldown) continue;  // per-entity cooldown still running
                        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                        // Keyed by entity UUID and storing the age of the latest hit.
                        lastHit.put(target.m_20148_(), age);
                    }
                }
            }
        }
        // Each step runs as a task scheduled one tick later rather than as a nested call, so age
        // advances by one per game tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, base, age + 1, total, build, maxRings, lastHit), 1);
    }
}
