/*
 * Marks entities that step on a pentagram rune drawn on the ground at the caster's aim point. cast
 * finds the ground point and then starts two self-rescheduling loops through DelayedTaskScheduler
 * that share that point, the trigger window and the same ParamValues. drawGroundRune redraws the
 * star every 20 ticks. scanZone checks the trigger radius every checkIntervalTicks and hands each
 * newly found entity to PentagramMarkTracker.mark with the detonation, spread and damage-over-time
 * settings. Neither loop keeps a handle, so once started they run until their own stop checks end
 * them.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.PentagramMarkTracker;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * FAMILY: unique (contagion, distributed trap).
 *
 * A pentagram rune is drawn on the ground where the caster aims. While the
 * trigger window lasts, any entity inside the trigger radius gets marked via
 * {@link PentagramMarkTracker}, which handles the fuse, detonation and the
 * spread of the mark to nearby entities.
 *
 * Params: see {@link #params()}.
 */
public class SpreadingPentagramSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on maxSpreadDepth, used both in the parameter label and in the clamp inside
     * scanZone.
     */
    private static final int MAX_SPREAD_DEPTH = 6;

    @Override public String id() { return "spreading_pentagram"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Spreading Pentagram"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList so that the shared spell-only
        // parameters can be appended after it.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Rune Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("triggerRadius", 3.0f, "Ground Rune Trigger Radius"),
                ParamDef.intParam("triggerWindowTicks", 200,
                        "How Long the Rune Stays Active Recruiting New Carriers"),
                ParamDef.intParam("checkIntervalTicks", 5, "How Often the Rune Checks for Steppers"),
                ParamDef.intParam("detonateDelayTicks", 60,
                        "Fuse: Ticks From Being Marked to Detonating"),
                ParamDef.floatParam("detonateRadius", 3.0f, "Detonation AoE Radius"),
                ParamDef.floatParam("detonateDamage", 8.0f, "Detonation Damage"),
                ParamDef.floatParam("spreadRadius", 4.0f,
                        "Radius a Marked Mob Infects Others Within"),
                ParamDef.intParam("spreadIntervalTicks", 15, "How Often a Marked Mob Checks to Spread"),
                ParamDef.intParam("maxSpreadDepth", 3,
                        "Max Infection Chain Length (capped at " + MAX_SPREAD_DEPTH + ")"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time (on detonation)"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no rune is drawn and no loop is
        // scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        // Drop to ground so the rune draws on the floor, not float in air.
        HitResult ground = level.m_45547_(new ClipContext(aim.m_82520_(0, 2, 0), aim.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // If the block ray from 2 above to 8 below the aim point hits nothing, the rune stays at
        // the raw aim point, which may be in mid-air.
        Vec3 zone = ground.m_6662_() != HitResult.Type.MISS ? ground.m_82450_() : aim;
        // Clamped to at least 1 tick, so a zero or negative window still runs one scan and one
        // draw.
        int window = Math.max(1, values.getInt("triggerWindowTicks", 200));
        // Both loops start at elapsed 0 and capture the same zone and window.
        drawGroundRune(level, values, zone, 0, window);
        scanZone(level, caster, values, zone, 0, window);
    }

    /** Redraws the rune's star every 20 ticks until the trigger window has passed. */
    private void drawGroundRune(ServerLevel level, ParamValues values, Vec3 zone, int elapsed, int window) {
        // Uses a strict greater-than, so the draw at elapsed == window still happens. With window
        // 200 the star is drawn at 0, 20, …, 200, which is 11 times.
        if (elapsed > window) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        float radius = values.getFloat("triggerRadius", 3.0f);
        if (particle != null) {
            // Lifted 0.05 so the particles sit just above the floor surface.
            Vec3 center = zone.m_82520_(0, 0.05, 0);
            // Pentagram: points 0,1,2,3,4 on a circle; star order 0,2,4,1,3.
            Vec3[] points = new Vec3[5];
            for (int i = 0; i < 5; i++) {
                // Starts at -π/2 and steps 72°, so point 0 lies radius blocks toward negative z
                // and the other four follow around the circle.
                double angle = -Math.PI / 2 + i * (Math.PI * 2 / 5);
                points[i] = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            }
            // Joining every second point traces the star; the final 0 closes the fifth segment
            // back to the start.
            int[] star = {0, 2, 4, 1, 3, 0};
            for (int i = 0; i < star.length - 1; i++) {
                SpellMakerUtil.spawnParticleLine(level, particle, points[star[i]], points[star[i + 1]], 6);
            }
        }
        // Rescheduled even when the particle fails to resolve, so the loop still ends on schedule.
        DelayedTaskScheduler.schedule(() -> drawGroundRune(level, values, zone, elapsed + 20, window), 20);
    }

    /** Marks unmarked entities inside the rune until the window closes or the caster dies. */
    private void scanZone(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 zone, int elapsed, int window) {
        // Uses >= rather than drawGroundRune's >. With window 200 and interval 5, scans run at
        // elapsed 0, 5, …, 195, which is 40 scans.
        if (!caster.m_6084_() || elapsed >= window) return;
        float triggerRadius = values.getFloat("triggerRadius", 3.0f);
        float dmg = values.getFloat("detonateDamage", 8.0f);
        float detRadius = values.getFloat("detonateRadius", 3.0f);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions detParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        // Fuse and spread interval are clamped to at least 1 tick.
        int detonateDelay = Math.max(1, values.getInt("detonateDelayTicks", 60));
        float spreadRadius = values.getFloat("spreadRadius", 4.0f);
        int spreadInterval = Math.max(1, values.getInt("spreadIntervalTicks", 15));
        // Clamped into 0..MAX_SPREAD_DEPTH. For example, 10 becomes 6 and -2 becomes 0.
        int maxDepth = Math.min(MAX_SPREAD_DEPTH, Math.max(0, values.getInt("maxSpreadDepth", 3)));
        boolean keepDot = values.getBoolean("damageOverTime", false);
        int dotDur = values.getInt("dotDurationTicks", 60);
        int dotInt = values.getInt("dotTickInterval", 10);

        for (LivingEntity guy : SpellMakerUtil.gatherInRadius(level, zone, triggerRadius, caster)) {
            // Entities that are already marked are skipped, so a mob standing on the rune is not
            // passed to mark again on every scan.
            if (PentagramMarkTracker.isMarked(guy)) continue;
            // The literal 0 after maxDepth is what every entity marked directly by the rune
            // receives.
            PentagramMarkTracker.mark(guy, caster, dmg, detRadius, school, detParticle,
                    detonateDelay, spreadRadius, spreadInterval, maxDepth,
                    0, keepDot, dotDur, dotInt);
        }
        // Re-read on every scan, and clamped to at least 1 so the next scan is always scheduled
        // into the future.
        int nextCheck = Math.max(1, values.getInt("checkIntervalTicks", 5));
        DelayedTaskScheduler.schedule(
                () -> scanZone(level, caster, values, zone, elapsed + nextCheck, window), nextCheck);
    }

}
