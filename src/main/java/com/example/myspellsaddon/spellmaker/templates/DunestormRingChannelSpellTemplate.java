/*
 * Runs a channelled spell as a chain of one-tick scheduled steps that together sweep a rotating
 * wedge of damage around the caster. cast checks for a bound-spell override, clamps the duration
 * and starts channelTick at age 0. Each channelTick reschedules itself one tick later and, on ages
 * that are multiples of tickInterval, calls pulseSweep with the pulse number. pulseSweep spawns
 * ground-snapped block props along the wedge edge, draws particle spokes, schedules the props'
 * removal and hits entities inside the wedge. The chain ends when the caster dies or the age
 * reaches the channel length.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A channeled "Sweeping Wedge": each pulse places a short-lived arc of block props around the
 * caster, damages and slows targets inside the wedge, and the wedge direction advances by
 * {@code rotationDegreesPerPulse} every pulse.
 */
public class DunestormRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on channelTicks, which also bounds how many one-tick steps a single cast
     * schedules.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on ringSteps; each pulse spawns ringSteps + 1 props, so at most 33.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() {
        return "dunestorm_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Dunestorm Ring Channel (Sweeping Wedge)";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:sand", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),

                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),

                ParamDef.floatParam("ringRadius", 6.0f, "Wedge Radius Around the Caster"),
                ParamDef.floatParam("arcDegrees", 70.0f, "Wedge Width (degrees)"),
                ParamDef.floatParam("rotationDegreesPerPulse", 50.0f,
                        "Degrees the Wedge's World-Space Direction Advances Each Pulse"),
                ParamDef.intParam("ringSteps", 10, "Props Along the Wedge's Outer Edge (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),

                ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:darkness", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 40, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to 1..200; a zero or negative value still gives one step, which fires a single
        // pulse at age 0.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values,
                             int age, int channelTicks) {
        // Checked first, so a dead caster stops both the pulses and any further rescheduling.
        if (!caster.m_6084_() || age >= channelTicks) return;

        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        // Pulses fire at ages 0, tickInterval, 2*tickInterval and so on; with 100 ticks and an
        // interval of 20 that is ages 0, 20, 40, 60 and 80, giving pulse indexes 0 to 4.
        if (age % tickInterval == 0) {
            pulseSweep(level, caster, values, age / tickInterval);
        }

        // The next step is scheduled one tick later even between pulses, so age counts ticks since
        // the cast.
        DelayedTaskScheduler.schedule(
                () -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseSweep(ServerLevel level, LivingEntity caster, ParamValues values, int pulseIndex) {
        float radius = values.getFloat("ringRadius", 6.0f);
        float arcDegrees = values.getFloat("arcDegrees", 70.0f);
        float rotationDeg = values.getFloat("rotationDegreesPerPulse", 50.0f);
        // Clamped to 2..32, so the edge always has at least three props.
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(2, values.getInt("ringSteps", 10)));

        BlockState state = resolveState(values);
        Vec3 center = caster.m_20182_();
        // The wedge's centre direction is rotationDeg times the pulse index, so with 50 degrees
        // the pulses face 0, 50, 100, 150 and 200 degrees in turn.
        double startAngleRad = Math.toRadians(rotationDeg * pulseIndex);
        // Angle 0 points along +X, and the vector has no height, so the wedge direction stays
        // horizontal.
        Vec3 sweepDir = new Vec3(Math.cos(startAngleRad), 0.0, Math.sin(startAngleRad));

        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i <= ringSteps; i++) {
            double t = ringSteps == 0 ? 0.0 : (double) i / ringSteps;
            // t runs from 0 to 1, so the prop angles span minus half to plus half the arc; with 70
            // degrees and 10 steps that is -35 to +35 in 7-degree steps.
            double angleRad = Math.toRadians(-arcDegrees / 2.0 + arcDegrees * t);
            Vec3 dir = rotateAroundY(sweepDir, angleRad);
            Vec3 point = center.m_82549_(dir.m_82490_(radius));
            // Each edge point is moved onto nearby ground so the props neither float nor sink into
            // terrain.
            Vec3 snapped = groundSnap(level, caster, point);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:campfire_cosy_smoke"));
        if (particle != null) {
            // Five spokes at -1/2, -1/4, 0, 1/4 and 1/2 of the arc run from the caster to the edge
            // and outline the wedge; for 70 degrees they sit at -35, -17.5, 0, 17.5 and 35
            // degrees.
            for (int i = -2; i <= 2; i++) {
                double angleRad = Math.toRadians(arcDegrees * (i / 4.0));
                Vec3 dir = rotateAroundY(sweepDir, angleRad);
                SpellMakerUtil.spawnParticleLine(level, particle, center,
                        center.m_82549_(dir.m_82490_(radius)), 8);
            }
        }

        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // The task captures this pulse's props list, so all of its props are removed together
        // after the linger delay, separately from later pulses.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);

        float damage = values.getFloat("damagePerPulse", 3.0f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:eldritch");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("secondaryEffect", "minecraft:darkness"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 40));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            Vec3 toTarget = target.m_20182_().m_82546_(center);
            double dist = toTarget.m_82553_();
            // An entity at the caster's exact position has no direction to measure, so it is
            // skipped instead of normalizing a zero-length vector.
            if (dist < 0.0001) continue;
            // The angle comes from the dot product of the two unit vectors; toTarget keeps its
            // height difference, so a target well above or below the caster measures a wider angle
            // than its horizontal bearing.
            double angleBetween = Math.toDegrees(
                    Math.acos(sweepDir.m_82541_().m_82526_(toTarget.m_82541_())));
            if (angleBetween > arcDegrees / 2.0) continue; // outside the swept wedge

            // Each target inside the wedge takes the pulse damage, then slowness at amplifier 1
            // for staggerTicks; it is hit again on every later pulse whose wedge covers it.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Slowness acts as the stagger on contact
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
            // The secondary effect is applied only when the configured id resolved to an effect.
            if (secondary != null) {
                target.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Rotation around the Y axis only — keeps the wedge horizontal at all times.
     */
    private static Vec3 rotateAroundY(Vec3 v, double angleRad) {
        // For v = (1, 0, 0) and 90 degrees this gives (0, 0, -1), so a positive angle turns +X
        // toward -Z.
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray runs from 2 blocks above to 8 blocks below the point, stops at block collision
        // shapes and ignores fluids, so ground is only found within that 10-block column.
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0.0, 2.0, 0.0), point.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss the original point is kept, so a prop above a drop deeper than 8 blocks stays
        // in mid-air.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:sand"));
        // An item with no block form maps to air, and air is swapped for a fixed fallback block so
        // the props are still visible blocks.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_49992_;
        }
        // Only the block's default state is used, so no block-state properties come from the
        // visual item.
        return block.m_49966_();
    }
}
