/*
 * Fires a seed bolt along the caster's look and, where it stops, grows a spreading patch of thorn
 * tendrils that damage and slow what they touch. The bolt advances one step per tick until a
 * block, an entity, its range or its step cap stops it; plant then lays out evenly spaced starting
 * tendrils and hands them to growPatch. growPatch runs on a fixed tick interval, extending each
 * tip in range, sometimes forking, and joining nearby tips. Tips and their directions live in two
 * parallel lists that every growPatch step mutates and passes to the next, and segment does the
 * particles and contact effects for every piece drawn.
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

public class ThornSeedSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on the tip count; the user value is also raised to at least 2.
     */
    private static final int MAX_TENDRILS_CAP = 80;
    /**
     * Step ceiling for the bolt; hitting it ends the bolt without planting, as with speed 0.05 and
     * range 20, which would need 400 steps.
     */
    private static final int MAX_BOLT_STEPS = 60;

    @Override
    public String id() { return "thorn_seed"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override
    public String displayName() { return "Thorn Seed"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Seed Bolt Particle"),
                ParamDef.particleParam("thornParticle", "minecraft:spore_blossom_air", "Thorn Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("boltRange", 20f, "Seed Bolt Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Seed Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("maxRadius", 7f, "How Far the Patch Spreads From the Seed"),
                ParamDef.intParam("startTendrils", 5, "Tendrils Sprouting From the Seed"),
                ParamDef.intParam("maxTendrils", 40, "Max Total Tendril Tips (capped at 80)"),
                ParamDef.floatParam("segmentLength", 1.3f, "Length Each Tendril Extends Per Step"),
                ParamDef.floatParam("wander", 0.6f, "How Much a Tendril Wanders Per Step"),
                ParamDef.intParam("growIntervalTicks", 6, "Ticks Between Growth Steps"),
                ParamDef.intParam("growSteps", 8, "Number of Growth Steps"),
                ParamDef.floatParam("connectDistance", 1.6f, "Distance at Which Two Tips Knit Together"),
                ParamDef.floatParam("thornThickness", 0.6f, "Thorn Segment Collision Thickness"),
                ParamDef.floatParam("thornDamage", 3f, "Damage Per Segment Contact"),
                ParamDef.intParam("rootTicks", 40, "Slowness Duration Applied on Contact"),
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
        // Normalized so that distance along dir equals blocks travelled.
        Vec3 dir = caster.m_20154_().m_82541_();
        bolt(level, caster, values, caster.m_146892_(), dir, 0, 0);
    }

    /**
     * Seed bolt that travels forward along a straight line until it hits a block, touches an
     * entity or reaches its range. Where it stops is the growth origin.
     */
    private void bolt(ServerLevel level, LivingEntity caster, ParamValues values,
                       Vec3 origin, Vec3 dir, double traveled, int step) {
        if (!caster.m_6084_() || step >= MAX_BOLT_STEPS) return;

        float range = values.getFloat("boltRange", 20f);
        float speed = Math.max(0.05f, values.getFloat("boltSpeed", 1.4f));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltParticle", "minecraft:crit"));

        // Positions are recomputed from the fixed origin each step instead of accumulated, and
        // next is clamped so the last step ends exactly at the range.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));
        if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, a, b, 3);

        HitResult blockHit = level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        boolean hitEntity = !SpellMakerUtil.gatherAlongLine(level, a, b, caster, 0.5).isEmpty();
        // The bolt continues only while the step hit no block and no entity and the range is not
        // yet reached; any of these stops it and plants.
        if (blockHit.m_6662_() == HitResult.Type.MISS && !hitEntity && next < range) {
            DelayedTaskScheduler.schedule(() -> bolt(level, caster, values, origin, dir, next, step + 1), 1);
        } else {
            // A block hit plants at the exact contact point; an entity touch or reaching range
            // plants at the step's end point b, lifted 0.1 blocks.
            Vec3 landing = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : b;
            plant(level, caster, values, new Vec3(landing.f_82479_, landing.f_82480_ + 0.1, landing.f_82481_));
        }
    }

    private void plant(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 seed) {
        int startTendrils = Math.max(1, values.getInt("startTendrils", 5));
        List<Vec3> tips = new ArrayList<>();
        List<Vec3> dirs = new ArrayList<>();
        for (int i = 0; i < startTendrils; i++) {
            // Starting angles are spaced evenly, 72 degrees apart for 5 tendrils, each shifted by
            // a random 0 to 0.4 radians.
            double a = i * Math.PI * 2 / startTendrils + level.f_46441_.m_188500_() * 0.4;
            // Every starting tip begins at the seed; tips and dirs share indices and must stay the
            // same length.
            tips.add(seed);
            dirs.add(new Vec3(Math.cos(a), 0, Math.sin(a)));
        }
        int growSteps = Math.max(1, values.getInt("growSteps", 8));
        growPatch(level, caster, values, seed, tips, dirs, 0, growSteps);
    }

    private void growPatch(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 seed, List<Vec3> tips, List<Vec3> dirs, int step, int growSteps) {
        if (!caster.m_6084_() || step >= growSteps) return;
        float maxRadius = values.getFloat("maxRadius", 7f);
        // Clamped into 2..80.
        int maxTendrils = Math.min(MAX_TENDRILS_CAP, Math.max(2, values.getInt("maxTendrils", 40)));
        float segLen = values.getFloat("segmentLength", 1.3f);
        float wander = values.getFloat("wander", 0.6f);
        float connectDist = values.getFloat("connectDistance", 1.6f);
        float thickness = values.getFloat("thornThickness", 0.6f);
        float damage = values.getFloat("thornDamage", 3f);
        int rootTicks = Math.max(1, values.getInt("rootTicks", 40));
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions thorn = SpellMakerUtil.resolveParticle(values.getResourceLocation("thornParticle", "minecraft:spore_blossom_air"));

        // Each existing tip still inside the radius pushes one segment outward.
        Set<LivingEntity> hit = new HashSet<>();
        // The size is fixed before the loop, so forks added during this step first grow on the
        // next one.
        int n = tips.size();
        for (int i = 0; i < n; i++) {
            Vec3 tip = tips.get(i);
            // Squared distances avoid a square root; with radius 7 a tip at 49 or more squared
            // blocks from the seed stops growing but still counts toward maxTendrils and knitting.
            if (tip.m_82557_(seed) >= maxRadius * maxRadius) continue;
            // A random turn in [-wander, wander) radians, about plus or minus 34 degrees at the
            // default 0.6.
            double turn = (level.f_46441_.m_188500_() - 0.5) * 2.0 * wander;
            Vec3 d = dirs.get(i);
            // Rotates the horizontal direction about the vertical axis by the turn angle.
            Vec3 nd = new Vec3(d.f_82479_ * Math.cos(turn) - d.f_82481_ * Math.sin(turn), 0,
                    d.f_82479_ * Math.sin(turn) + d.f_82481_ * Math.cos(turn)).m_82541_();
            Vec3 end = tip.m_82549_(nd.m_82490_(segLen));
            segment(level, caster, values, tip, end, thorn, thickness, damage, school, rootTicks, hit);
            tips.set(i, end);
            dirs.set(i, nd);
            // Occasionally fork into a new tendril.
            if (tips.size() < maxTendrils && level.f_46441_.m_188501_() < 0.3f) {
                // A fork leaves at 55 degrees to one side, chosen at random, from the new
                // segment's end.
                double forkTurn = (level.f_46441_.m_188499_() ? 1 : -1) * Math.toRadians(55);
                Vec3 fd = new Vec3(nd.f_82479_ * Math.cos(forkTurn) - nd.f_82481_ * Math.sin(forkTurn), 0,
                        nd.f_82479_ * Math.sin(forkTurn) + nd.f_82481_ * Math.cos(forkTurn)).m_82541_();
                tips.add(end);
                dirs.add(fd);
            }
        }
        // Knit close tips together with connecting segments.
        for (int i = 0; i < tips.size(); i++) {
            for (int j = i + 1; j < tips.size(); j++) {
                // Pairs closer than 0.2 blocks are excluded, which skips a fork and its parent tip
                // since both start at the same end point.
                if (tips.get(i).m_82557_(tips.get(j)) <= connectDist * connectDist
                        && tips.get(i).m_82557_(tips.get(j)) > 0.04) {
                    segment(level, caster, values, tips.get(i), tips.get(j), thorn, thickness, damage, school, rootTicks, hit);
                }
            }
        }
        int interval = Math.max(1, values.getInt("growIntervalTicks", 6));
        // The same lists are handed to the next step, so its tips continue from where this step
        // left them.
        DelayedTaskScheduler.schedule(() ->
                growPatch(level, caster, values, seed, tips, dirs, step + 1, growSteps), interval);
    }

    private void segment(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 a, Vec3 b,
                         ParticleOptions particle, float thickness, float damage, String school,
                         int rootTicks, Set<LivingEntity> hit) {
        // Particle count scales at four per block with a floor of three, so a 1.3-block segment
        // gets 5.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b,
                Math.max(3, (int) (a.m_82554_(b) * 4)));
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // The set is created fresh for each growPatch step, so an entity touched by several
            // segments is affected once per step but can be hit again on later steps.
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                // The effect lasts rootTicks at amplifier 2, with the ambient flag off and
                // particles visible.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, rootTicks, 2, false, true));
            }
        }
    }
}
