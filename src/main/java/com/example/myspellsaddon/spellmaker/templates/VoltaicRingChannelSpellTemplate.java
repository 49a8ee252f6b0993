/*
 * Runs the same one-tick self-scheduling channel as a ring channel, but each pulse covers a cone
 * aimed along caster.m_20154_(). pulseCone reads all values fresh and places an arc of frozen
 * FallingBlock props at range from the caster's position. It then draws five particle lines from
 * caster.m_146892_(), schedules prop removal, and damages targets whose direction from that origin
 * lies within coneAngleDegrees of the aim. rotateAroundY turns the aim vector for both the arc and
 * the lines, while groundSnap and resolveState support prop placement.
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
 * "Voltaic Ring Channel" — a channeled cone in front of the caster.
 *
 * <p>Per pulse (every {@code tickInterval} ticks over {@code channelTicks} of
 * channeling, capped at 200 ticks): frozen FallingBlock props are placed along
 * the cone's outer arc (block chosen via {@code blockVisual}), particle lines
 * trace the cone from the caster's eyes, and anyone inside the cone takes
 * damage, stagger (Slowness) and the optional secondary effect.</p>
 */
public class VoltaicRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps channelTicks, so the channel schedules at most 200 steps.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Caps arcSteps; the arc places arcSteps + 1 props, so at most 33 per pulse.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "voltaic_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Voltaic Ring Channel (Cone)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:copper_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),

                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),

                ParamDef.floatParam("range", 9.0f, "Cone Range"),
                ParamDef.floatParam("coneAngleDegrees", 40.0f, "Cone Half-Angle (degrees off center)"),
                ParamDef.intParam("arcSteps", 10, "Props Placed Along the Cone's Outer Edge (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),

                ParamDef.floatParam("damagePerPulse", 4.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:glowing", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 100, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result from tryBoundSpellOverride means the cast is handled there and no channel
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to 1..200, so 0 becomes 1 and 300 becomes 200.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS,
                Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * Each call schedules the next with age + 1 one tick later until caster.m_6084_() is false or
     * age reaches channelTicks. Pulses fire whenever age is a multiple of tickInterval, for
     * example at ages 0, 20, 40, 60 and 80 with the defaults.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values,
                             int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) return;

        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        if (age % tickInterval == 0) {
            pulseCone(level, caster, values);
        }
        DelayedTaskScheduler.schedule(
                () -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseCone(ServerLevel level, LivingEntity caster, ParamValues values) {
        float range = values.getFloat("range", 9.0f);
        float coneAngleDegrees = values.getFloat("coneAngleDegrees", 40.0f);
        // arcSteps is clamped to 2..32, so the arc always has at least three props.
        int arcSteps = Math.min(MAX_RING_STEPS, Math.max(2, values.getInt("arcSteps", 10)));
        BlockState state = resolveState(values);

        // Props are placed around the caster's position, while the particle lines and the hit test
        // measure from origin.
        Vec3 center = caster.m_20182_();
        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_();

        List<FallingBlockEntity> props = new ArrayList<>();
        // t runs from 0 to 1 inclusive, sweeping the angle from -coneAngleDegrees to
        // +coneAngleDegrees; with 40 degrees and 10 steps the props sit at -40, -32, ..., 32, 40
        // degrees, 11 in all.
        for (int i = 0; i <= arcSteps; i++) {
            double t = arcSteps == 0 ? 0 : (double) i / arcSteps;
            double angleRad = Math.toRadians(-coneAngleDegrees + (2 * coneAngleDegrees * t));
            Vec3 dir = rotateAroundY(forward, angleRad);
            // Prop points are measured from the caster's feet along the horizontal part of the look
            // vector, before being snapped to the ground.
            Vec3 point = center.m_82549_(new Vec3(dir.f_82479_, 0, dir.f_82481_).m_82541_().m_82490_(range));
            // Each arc point is snapped onto the surface below before the prop is spawned at its
            // block position.
            Vec3 snapped = groundSnap(level, caster, point);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:electric_spark"));
        if (particle != null) {
            // Five lines at -cone, -cone/2, 0, +cone/2 and +cone degrees, which for 40 gives -40,
            // -20, 0, 20 and 40; each line runs range units from origin and passes 8 to
            // spawnParticleLine.
            for (int i = -2; i <= 2; i++) {
                double angleRad = Math.toRadians(coneAngleDegrees * (i / 2.0));
                Vec3 dir = rotateAroundY(forward, angleRad);
                SpellMakerUtil.spawnParticleLine(level, particle, origin, origin.m_82549_(dir.m_82490_(range)), 8);
            }
        }

        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // All props from this pulse are removed together after propLingerTicks, floored at 1.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);

        float damage = values.getFloat("damagePerPulse", 4.5f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:lightning");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("secondaryEffect", "minecraft:glowing"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 100));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        // Candidates come from a sphere of range around center, and range is checked again below
        // because the cone test measures from origin instead.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, range, caster)) {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double dist = toTarget.m_82553_();
            // Targets beyond range from origin are skipped, as are targets at almost zero
            // distance, whose direction cannot be normalised for the angle test.
            if (dist > range || dist < 0.0001) continue;
            // The angle is the acos of the dot product of the unit aim and unit target vectors, in
            // degrees: straight ahead gives 0 and a right angle gives 90. Anything above the
            // half-angle is skipped, so the cone's full width is twice coneAngleDegrees.
            double angleBetween = Math.toDegrees(Math.acos(forward.m_82541_().m_82526_(toTarget.m_82541_())));
            if (angleBetween > coneAngleDegrees) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Stagger is MobEffects.f_19597_ at amplifier 1 for staggerTicks and is reapplied on
            // each pulse the target stays in the cone; the secondary effect follows only if its id
            // resolves.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    staggerTicks, 1, false, true));
            if (secondary != null) {
                target.m_7292_(new MobEffectInstance(secondary, secondaryDuration,
                        secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Rotates v about the vertical axis by angleRad, leaving y unchanged, with x' = x cos + z sin
     * and z' = -x sin + z cos; rotating (0, 0, 1) by 90 degrees gives (1, 0, 0).
     */
    private static Vec3 rotateAroundY(Vec3 v, double angleRad) {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /**
     * Casts a collider ray from 2 above to 8 below the point, ignoring fluids; on a miss the
     * unsnapped point is returned.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hitResult = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hitResult.m_6662_() != HitResult.Type.MISS ? hitResult.m_82450_() : point;
    }

    /**
     * When the blockVisual item's block is Blocks.f_50016_ it falls back to Blocks.f_152504_;
     * otherwise the default state of the item's block is used.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:copper_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_152504_;
        return block.m_49966_();
    }
}
