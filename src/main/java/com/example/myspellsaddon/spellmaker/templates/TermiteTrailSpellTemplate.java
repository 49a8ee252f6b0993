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

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
 * Sends several <i>termites</i> crawling out from the caster, fanned {@code fanSpreadDegrees} across the
 * caster's horizontal facing.
 *
 * <p>Each termite runs on its own: every step it looks for the nearest living entity within its
 * {@code huntRadius} and turns toward it (or keeps its last heading if there is none), mixes in a random
 * wobble, and moves {@code stepLength} forward snapped to the ground. Each step places one frozen
 * block-prop segment that is removed after {@code segmentLingerTicks}, and damages anything along that
 * step's path (deduped per step). A termite stops after {@code wanderSteps} steps or when the caster dies.
 */
public class TermiteTrailSpellTemplate implements SpellMakerTemplate {

    /** Upper bound on {@code termiteCount}. */
    private static final int MAX_TERMITES = 6;

    /** Upper bound on {@code wanderSteps} per termite. */
    private static final int MAX_STEPS = 40;

    @Override public String id() { return "termite_trail"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Termite Trail"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mud", "Trail Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("termiteCount", 3, "Number of Termites, Each Crawling a Different Direction (capped at " + MAX_TERMITES + ")"),
                ParamDef.floatParam("fanSpreadDegrees", 90f, "Initial Spread Between Termites"),
                ParamDef.floatParam("huntRadius", 20f, "Radius Each Termite Hunts For Its Own Target"),
                ParamDef.intParam("wanderSteps", 20, "Number of Steps Per Termite (capped at " + MAX_STEPS + ")"),
                ParamDef.floatParam("stepLength", 0.9f, "Distance Covered Per Step"),
                ParamDef.floatParam("wobbleDegrees", 55f, "Random Wobble Mixed Into the Homing Turn Each Step"),
                ParamDef.intParam("stepIntervalTicks", 3, "Ticks Between Steps"),
                ParamDef.intParam("segmentLingerTicks", 25, "How Long Each Trail Segment Stays"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Trail Contact Thickness"),
                ParamDef.floatParam("damage", 3f, "Damage Per Segment Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A caster looking straight up or down has no horizontal facing, so the fan falls back to
        // +Z instead of normalizing a near-zero vector.
        Vec3 baseHeading = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();

        // Both counts are clamped to at least 1 and at most the caps, so zero, negative or
        // oversized params still send 1 to 6 termites of 1 to 40 steps each.
        int count = Math.min(MAX_TERMITES, Math.max(1, values.getInt("termiteCount", 3)));
        double spreadRad = Math.toRadians(values.getFloat("fanSpreadDegrees", 90f));
        int maxSteps = Math.min(MAX_STEPS, Math.max(1, values.getInt("wanderSteps", 20)));

        for (int i = 0; i < count; i++) {
            // Termites are spread evenly from -spread/2 to +spread/2. For example, 3 termites at
            // 90 degrees sit at -45, 0 and +45 degrees, and a single termite goes straight ahead.
            double jitter = (count == 1) ? 0 : (((double) i / (count - 1)) - 0.5) * spreadRad;
            // Adds up to +/- 7.5 degrees of random jitter so that termites sharing a fan slot do
            // not trace identical paths.
            jitter += (level.f_46441_.m_188500_() - 0.5) * Math.toRadians(15);
            // This is a 2D rotation of the base heading about the vertical axis by the jitter
            // angle, and the result is renormalized.
            Vec3 heading = new Vec3(
                    baseHeading.f_82479_ * Math.cos(jitter) - baseHeading.f_82481_ * Math.sin(jitter),
                    0,
                    baseHeading.f_82479_ * Math.sin(jitter) + baseHeading.f_82481_ * Math.cos(jitter)).m_82541_();
            Vec3 pos = groundSnap(level, caster, caster.m_20182_().m_82549_(heading.m_82490_(1.0)));
            wander(level, caster, values, pos, heading, 0, maxSteps);
        }
    }

    /**
     * Runs one step and then reschedules itself with step + 1, so each termite is a chain of
     * delayed tasks rather than a loop. It holds the caster and the level across ticks until the
     * steps run out or the caster dies.
     */
    private void wander(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 pos, Vec3 heading,
                        int step, int maxSteps) {
        // Stops once the caster dies or the steps run out; segments already laid are still removed by
        // their own scheduled tasks.
        if (!caster.m_6084_() || step >= maxSteps) return;

        float huntRadius = v.getFloat("huntRadius", 20f);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, huntRadius, caster);

        // Home in on this termite's own target if it has one in range; otherwise just keep the last
        // heading, still laying trail either way.
        Vec3 desired = target != null ? target.m_20182_().m_82546_(pos) : heading;
        Vec3 desiredFlat = new Vec3(desired.f_82479_, 0, desired.f_82481_);
        // A target standing directly above or below the termite gives a near-zero flat vector, so
        // the termite keeps its previous heading.
        Vec3 aim = desiredFlat.m_82556_() < 0.0001 ? heading : desiredFlat.m_82541_();

        // Random wobble of up to +/- wobbleDegrees mixed into the homing turn.
        double wobble = Math.toRadians((level.f_46441_.m_188500_() * 2 - 1) * v.getFloat("wobbleDegrees", 55f));
        Vec3 newHeading = new Vec3(
                aim.f_82479_ * Math.cos(wobble) - aim.f_82481_ * Math.sin(wobble),
                0,
                aim.f_82479_ * Math.sin(wobble) + aim.f_82481_ * Math.cos(wobble)).m_82541_();

        // Step length and thickness have a floor of 0.1, so a zero or negative param still moves
        // the termite and still gives a usable contact width.
        float stepLength = Math.max(0.1f, v.getFloat("stepLength", 0.9f));
        Vec3 next = groundSnap(level, caster, pos.m_82549_(newHeading.m_82490_(stepLength)));

        // Lay this step's trail segment and damage anything along the step's path.
        BlockState state = resolveState(v);
        // The segment is kept in a list so the removal task captures it as it was when this step
        // ran.
        List<FallingBlockEntity> segment = new ArrayList<>();
        segment.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(next.f_82479_, next.f_82480_, next.f_82481_), state));

        float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 0.6f));
        float damage = v.getFloat("damage", 3f);
        String school = v.getString("school", "irons_spellbooks:nature");
        // A fresh set is made on every step, so the same entity can be hit again on later steps
        // and by other termites. Only repeats within a single step's line are skipped.
        Set<LivingEntity> hit = new HashSet<>();
        for (LivingEntity hitTarget : SpellMakerUtil.gatherAlongLine(level, pos, next, caster, thickness)) {
            if (hit.add(hitTarget)) SpellMakerUtil.applyDamage(level, caster, caster, hitTarget, damage, school, v);
        }

        // The linger time is at least one tick, so the segment is never removed in the same tick
        // it was placed.
        int linger = Math.max(1, v.getInt("segmentLingerTicks", 25));
        DelayedTaskScheduler.schedule(() -> segment.forEach(Entity::m_146870_), linger);

        // The next step runs after stepIntervalTicks through DelayedTaskScheduler.
        int interval = Math.max(1, v.getInt("stepIntervalTicks", 3));
        DelayedTaskScheduler.schedule(
                () -> wander(level, caster, v, next, newHeading, step + 1, maxSteps), interval);
    }

    /**
     * Snaps a point onto the first colliding block surface found between 2 blocks above and 8 blocks
     * below it. Keeps the original point if nothing is hit.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        var hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss the point stays in the air or underground as given, and the segment is placed
        // there.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues v) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:mud"));
        Block block = Block.m_49814_(item);
        // Items with no block form resolve to air, and those fall back to a fixed block so the
        // segment is always visible.
        if (block == Blocks.f_50016_) block = Blocks.f_220864_;
        return block.m_49966_();
    }
}
