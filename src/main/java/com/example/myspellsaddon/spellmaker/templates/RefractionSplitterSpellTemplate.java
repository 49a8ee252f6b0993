/*
 * Runs a timed laser structure that re-invokes tick once per server tick through
 * DelayedTaskScheduler until the caster check fails or the hold count runs out. Each tick re-reads
 * every parameter and rebuilds the beam from the caster's eye along its current facing, so the
 * structure follows the caster's aim. The beam is cut short at the first block collider, and its
 * clipped length decides how many ribs fit. On damage ticks the main beam is processed before the
 * ribs, and one per-tick set lets each entity take only the first hit it meets that tick.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Refraction Splitter (Laser): a straight main beam with periodic
 * perpendicular side rays ("ribs") sent out from intervals along its length,
 * giving a herringbone/spine look.
 *
 * Damages along the whole structure rather than at a target: the main beam
 * damages first, then the ribs on both sides. Each entity is hit at most once
 * per damage tick.
 */
public class RefractionSplitterSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on ribs per tick. With default spacing 3 over a 24-block beam only 8 ribs are
     * needed, but spacing 0.5 over 24 blocks would ask for 48, which this clips to 24.
     */
    private static final int MAX_RIBS = 24;

    @Override public String id() { return "refraction_splitter"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Refraction Splitter"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended next.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("mainParticle", "minecraft:end_rod", "Main Beam Particle"),
                ParamDef.particleParam("ribParticle", "minecraft:electric_spark", "Rib Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("mainRange", 24.0F, "Main Beam Range"),
                ParamDef.floatParam("mainThickness", 0.6F, "Main Beam Collision Thickness"),
                ParamDef.floatParam("mainDamage", 6.0F, "Main Beam Damage Per Tick"),

                ParamDef.floatParam("ribSpacing", 3.0F, "Blocks Between Ribs"),
                ParamDef.floatParam("ribLength", 4.0F, "Rib Length Each Side"),
                ParamDef.floatParam("ribThickness", 0.4F, "Rib Collision Thickness"),
                ParamDef.floatParam("ribDamage", 4.0F, "Rib Damage Per Tick"),

                ParamDef.intParam("holdTicks", 14, "How Long the Structure Holds"),
                ParamDef.intParam("damageIntervalTicks", 4, "Damage Interval"),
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
        // Clamped to at least 1, so a zero or negative holdTicks still renders and damages for a
        // single tick.
        int hold = Math.max(1, values.getInt("holdTicks", 14));
        tick(level, caster, values, 0, hold);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, int age, int hold) {
        // Ends the self-scheduling chain. With hold 14, ages 0 to 13 run and age 14 returns
        // without scheduling again.
        if (!caster.m_6084_() || age >= hold) return;

        float mainRange = p.getFloat("mainRange", 24.0F);
        float mainThickness = p.getFloat("mainThickness", 0.6F);
        float mainDamage = p.getFloat("mainDamage", 6.0F);
        // Floor of 0.5 keeps the rib-count division below from dividing by zero or exploding for
        // tiny spacings.
        float ribSpacing = Math.max(0.5F, p.getFloat("ribSpacing", 3.0F));
        float ribLength = p.getFloat("ribLength", 4.0F);
        float ribThickness = p.getFloat("ribThickness", 0.4F);
        float ribDamage = p.getFloat("ribDamage", 4.0F);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions mainParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("mainParticle", "minecraft:end_rod"));
        ParticleOptions ribParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("ribParticle", "minecraft:electric_spark"));

        // Particles draw every tick, but damage lands only when age is a multiple of the interval.
        // With interval 4 and hold 14 that is ages 0, 4, 8 and 12. The interval is clamped to at
        // least 1 to avoid modulo by zero.
        boolean dmgTick = (age % Math.max(1, p.getInt("damageIntervalTicks", 4))) == 0;

        Vec3 axis = caster.m_20154_().m_82541_();
        // Ribs are built from the horizontal part of the facing, so they always lie flat even when
        // the caster aims up or down.
        Vec3 sideDir = new Vec3(axis.f_82479_, 0, axis.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal vector (squared length
        // under 1.0E-4), so it falls back to +Z instead of normalising noise.
        sideDir = sideDir.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : sideDir.m_82541_();
        // Rotates the horizontal direction 90 degrees about the vertical, (x, z) to (-z, x),
        // giving the crosswise rib direction.
        Vec3 rib = new Vec3(-sideDir.f_82481_, 0, sideDir.f_82479_);

        Vec3 eye = caster.m_146892_();
        Vec3 mainEnd = eye.m_82549_(axis.m_82490_(mainRange));
        HitResult blockHit = level.m_45547_(new ClipContext(eye, mainEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A block hit shortens the beam. Rib count and particle density below both follow this
        // clipped length, not mainRange.
        if (blockHit.m_6662_() != HitResult.Type.MISS) mainEnd = blockHit.m_82450_();
        double actualLen = eye.m_82554_(mainEnd);

        // Built fresh each tick, so the same entity can be damaged again on the next damage tick.
        Set<LivingEntity> hit = new HashSet<>();
        // About 3 particles per block with a minimum of 10.
        if (mainParticle != null) SpellMakerUtil.spawnParticleLine(level, mainParticle, eye, mainEnd, Math.max(10, (int) (actualLen * 3)));
        if (dmgTick) {
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, eye, mainEnd, caster, mainThickness)) {
                if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, mainDamage, school, p);
            }
        }

        // For example, a 10-block clipped beam with spacing 3 gives (int)(10/3) = 3 ribs at 3, 6
        // and 9 blocks. Since i * spacing never exceeds actualLen, ribs stay inside the clipped
        // beam.
        int ribCount = Math.min(MAX_RIBS, (int) (actualLen / ribSpacing));
        // Starts at 1, so no rib sits on the caster's eye.
        for (int i = 1; i <= ribCount; i++) {
            Vec3 node = eye.m_82549_(axis.m_82490_(ribSpacing * i));
            // Each rib runs ribLength to both sides of its node, so its total span is twice
            // ribLength.
            Vec3 rl = node.m_82546_(rib.m_82490_(ribLength));
            Vec3 rr = node.m_82549_(rib.m_82490_(ribLength));
            if (ribParticle != null) SpellMakerUtil.spawnParticleLine(level, ribParticle, rl, rr, Math.max(6, (int) (ribLength * 4)));
            if (dmgTick) {
                for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, rl, rr, caster, ribThickness)) {
                    if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, ribDamage, school, p);
                }
            }
        }

        // Queues the next age one tick later with the same captured ParamValues.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, age + 1, hold), 1);
    }
}
