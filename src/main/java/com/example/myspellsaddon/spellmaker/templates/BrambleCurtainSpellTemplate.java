/*
 * Casts in two stages, each driven by tasks that reschedule themselves. cast hands the caster's
 * normalized look direction to bolt, which advances one short segment per tick and checks blocks
 * and living entities along it. On impact or at full range, bolt hands off to growCurtain, which
 * extends a left tip and a right tip sideways from the landing point every growIntervalTicks.
 * segment then draws each new piece and damages and slows whatever touches it. Every stage rereads
 * its parameters from the same ParamValues and stops once the caster is no longer alive.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bramble Curtain — a seed bolt travels along the caster's look direction; where it lands, a curtain of
 * particle thorns grows outward on both sides segment by segment, damaging and slowing whatever it touches.
 */
public class BrambleCurtainSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on seed bolt steps; once reached the bolt fizzles without growing a curtain. */
    private static final int MAX_BOLT_STEPS = 60;
    /** Hard cap on grown curtain segments per side, regardless of what {@code maxWidthSegments} asks for. */
    private static final int MAX_WIDTH_SEGMENTS = 10;

    @Override public String id() { return "bramble_curtain"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Bramble Curtain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Seed Bolt Particle"),
                ParamDef.particleParam("thornParticle", "minecraft:spore_blossom_air", "Thorn Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("boltRange", 20f, "Seed Bolt Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Seed Bolt Speed (blocks/tick)"),
                ParamDef.intParam("maxWidthSegments", 6, "Segments Grown Per Side (capped at 10)"),
                ParamDef.floatParam("segmentLength", 1.4f, "Length Each Curtain Segment Extends"),
                ParamDef.intParam("growIntervalTicks", 5, "Ticks Between Growth Steps"),
                ParamDef.floatParam("collisionThickness", 0.7f, "Curtain Contact Thickness"),
                ParamDef.floatParam("thornDamage", 4f, "Damage Per Segment Contact"),
                ParamDef.intParam("rootTicks", 40, "Slowness Duration on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        Vec3 dir = caster.m_20154_().m_82541_();
        // The bolt starts at the caster's eye position with zero distance traveled. The same
        // origin and direction are reused on every step, so the position is always origin plus
        // direction times traveled.
        bolt(level, caster, values, caster.m_146892_(), dir, 0.0, 0);
    }

    private void bolt(final ServerLevel level, final LivingEntity caster, final ParamValues values,
                      final Vec3 origin, final Vec3 dir, final double traveled, final int step) {
        // Each recursive call counts one step, and at MAX_BOLT_STEPS the chain ends without a
        // curtain. With range 20 and the minimum speed of 0.05, full range would need 400 steps,
        // so the bolt stops after about 3 blocks.
        if (!caster.m_6084_() || step >= MAX_BOLT_STEPS) {
            return;
        }

        final float range = values.getFloat("boltRange", 20f);
        final float speed = Math.max(0.05f, values.getFloat("boltSpeed", 1.4f));
        final ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:crit"));

        // next is clamped to range, so the last segment ends exactly at range. With range 20 and
        // speed 1.4, step 14 covers 19.6 to 20.0 and then takes the landing branch.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));

        if (boltParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, boltParticle, a, b, 3);
        }

        HitResult blockHit = level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        boolean hitEntity = !SpellMakerUtil.gatherAlongLine(level, a, b, caster, 0.5).isEmpty();

        // Flight ends on any of three events: a block hit, a living entity within 0.5 of the
        // segment, or reaching range. Only a block hit supplies an exact point; otherwise the
        // curtain roots at segment end b, even when an entity was touched partway along.
        if (blockHit.m_6662_() != HitResult.Type.MISS || hitEntity || next >= range) {
            Vec3 landing = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : b;

            Vec3 flatDir = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
            // Looking almost straight up or down leaves a horizontal length squared below 1.0E-4,
            // so a fixed x-axis direction is used rather than normalizing a near-zero vector.
            flatDir = flatDir.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : flatDir.m_82541_();
            // Mapping (x, 0, z) to (-z, 0, x) gives a horizontal perpendicular; a flat direction
            // of (0, 0, 1) yields right = (-1, 0, 0).
            Vec3 right = new Vec3(-flatDir.f_82481_, 0.0, flatDir.f_82479_);

            growCurtain(level, caster, values,
                    new Vec3(landing.f_82479_, landing.f_82480_ + 0.1, landing.f_82481_),
                    right, landing, landing, 0);
            return;
        }

        DelayedTaskScheduler.schedule(
                () -> bolt(level, caster, values, origin, dir, next, step + 1), 1);
    }

    private void growCurtain(final ServerLevel level, final LivingEntity caster, final ParamValues values,
                             final Vec3 seed, final Vec3 right, final Vec3 leftTip, final Vec3 rightTip,
                             final int step) {
        // The value is clamped to 1..MAX_WIDTH_SEGMENTS, so 0 becomes 1 and 25 becomes 10. With
        // the default 6 steps and a segmentLength of 1.4, each side reaches 8.4 blocks, 16.8 in
        // total.
        final int maxSteps = Math.min(MAX_WIDTH_SEGMENTS, Math.max(1, values.getInt("maxWidthSegments", 6)));
        if (!caster.m_6084_() || step >= maxSteps) {
            return;
        }

        final float segLen = values.getFloat("segmentLength", 1.4f);
        final float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.7f));
        final float damage = values.getFloat("thornDamage", 4f);
        final int rootTicks = Math.max(1, values.getInt("rootTicks", 40));
        final String school = values.getString("school", "irons_spellbooks:nature");
        final ParticleOptions thorn = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("thornParticle", "minecraft:spore_blossom_air"));

        // Each step adds only the piece between the previous tip and the extended tip, so older
        // pieces are never redrawn or rechecked for contact.
        Vec3 newLeft = leftTip.m_82546_(right.m_82490_(segLen));
        Vec3 newRight = rightTip.m_82549_(right.m_82490_(segLen));

        // The hit set is new for each growth step and shared by both sides. A target touching both
        // new pieces is damaged once this step but can be hit again by later pieces.
        Set<LivingEntity> hit = new HashSet<>();
        segment(level, caster, values, leftTip, newLeft, thorn, thickness, damage, school, rootTicks, hit);
        segment(level, caster, values, rightTip, newRight, thorn, thickness, damage, school, rootTicks, hit);

        final int interval = Math.max(1, values.getInt("growIntervalTicks", 5));
        DelayedTaskScheduler.schedule(
                () -> growCurtain(level, caster, values, seed, right, newLeft, newRight, step + 1), interval);
    }

    private void segment(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 a, Vec3 b,
                         ParticleOptions particle, float thickness, float damage, String school, int rootTicks,
                         Set<LivingEntity> hit) {
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, 5);
        }
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // When Set.add returns false, the target was already hit this step and is skipped. New
            // targets take thorn damage from the caster plus a slowness effect at amplifier 2
            // lasting rootTicks.
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, rootTicks, 2, false, true));
            }
        }
    }
}
