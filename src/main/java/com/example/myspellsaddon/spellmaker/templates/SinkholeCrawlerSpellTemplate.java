/*
 * Sends a burrow along the ground from just ahead of the caster, one scheduled step at a time,
 * steering toward the nearest living entity within huntRadius with a random turn each step, then
 * raises a short column of falling-block props and damages everything around it. cast picks a
 * horizontal heading, snaps the start to the ground and clamps the step budget; burrow advances,
 * snaps, draws a trail and either erupts near its target or re-queues itself after
 * stepIntervalTicks. erupt places the props, damages the gathered entities once each and schedules
 * prop removal. The target is searched again on every step, so the burrow can switch to a closer
 * entity mid-path.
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

/** Burrows along the ground toward the nearest living target, surfacing with a spike of earth (a pile
 *  of falling-block props) that hits anything nearby - or erupts where it is once it runs out of steps. */
public class SinkholeCrawlerSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper limit for maxSteps: the clamp in cast turns a requested 100 into 40, and 0 or a
     * negative value into 1.
     */
    private static final int MAX_STEPS = 40;

    @Override public String id() { return "sinkhole_crawler"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Sinkhole Crawler"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:cobblestone", "Eruption Block Visual"),
            ParamDef.particleParam("trailParticle", "minecraft:crit", "Underground Trail Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("huntRadius", 24f, "Radius to Hunt For a Target"),
            ParamDef.intParam("maxSteps", 20, "Max Burrow Steps (capped at 40)"),
            ParamDef.floatParam("stepLength", 1f, "Distance Covered Per Step"),
            ParamDef.floatParam("wobbleDegrees", 45f, "Random Heading Wobble Per Step"),
            ParamDef.intParam("stepIntervalTicks", 3, "Ticks Between Steps"),
            ParamDef.floatParam("surfaceRange", 2.5f, "Distance From Target That Triggers Surfacing"),
            ParamDef.intParam("eruptionHeight", 3, "Eruption Spike Height"),
            ParamDef.floatParam("collisionThickness", 1.3f, "Eruption Contact Radius"),
            ParamDef.floatParam("damage", 9f, "Eruption Damage"),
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
        // The vertical component is dropped so the burrow moves only horizontally; looking almost
        // straight up or down leaves too little, and the fixed (0, 0, 1) heading is used instead.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 heading = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The start point lies 1.5 blocks along the heading from the caster, dropped onto whatever
        // groundSnap finds below it.
        Vec3 pos = groundSnap(level, caster, caster.m_20182_().m_82549_(heading.m_82490_(1.5)));
        int maxSteps = Math.min(MAX_STEPS, Math.max(1, values.getInt("maxSteps", 20)));
        burrow(level, caster, values, pos, heading, 0, maxSteps);
    }

    private void burrow(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 pos, Vec3 heading, int step, int maxSteps) {
        // Running out of steps erupts at the current spot; when the caster check fails instead,
        // erupt returns at once, so no spike appears.
        if (!caster.m_6084_() || step >= maxSteps) { erupt(level, caster, values, pos); return; }

        float huntRadius = values.getFloat("huntRadius", 24f);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, huntRadius, caster);
        // With no target in range the previous heading is kept, still subject to the wobble below.
        Vec3 desired = target != null ? target.m_20182_().m_82546_(pos) : heading;
        Vec3 desiredFlat = new Vec3(desired.f_82479_, 0, desired.f_82481_);
        Vec3 aim = desiredFlat.m_82556_() < 0.0001 ? heading : desiredFlat.m_82541_();

        // Random wobble so the burrow path doesn't look like it's on rails.
        double wobble = Math.toRadians((level.f_46441_.m_188500_() * 2 - 1) * values.getFloat("wobbleDegrees", 45f));
        // aim is rotated by wobble within the horizontal plane using x' = x cos w − z sin w and z'
        // = x sin w + z cos w; the factor (r * 2 − 1) spreads the turn to both sides, so
        // wobbleDegrees 45 allows turns of up to 45 degrees either way.
        Vec3 newHeading = new Vec3(
            aim.f_82479_ * Math.cos(wobble) - aim.f_82481_ * Math.sin(wobble), 0,
            aim.f_82479_ * Math.sin(wobble) + aim.f_82481_ * Math.cos(wobble)).m_82541_();

        // Floored at 0.1 so a zero or negative stepLength still moves the burrow.
        float stepLength = Math.max(0.1f, values.getFloat("stepLength", 1f));
        Vec3 nextPos = groundSnap(level, caster, pos.m_82549_(newHeading.m_82490_(stepLength)));

        ParticleOptions trail = SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:crit"));
        if (trail != null) level.m_8767_(trail, nextPos.f_82479_, nextPos.f_82480_ + 0.1, nextPos.f_82481_, 4, 0.2, 0.05, 0.2, 0.01);

        float surfaceRange = values.getFloat("surfaceRange", 2.5f);
        // The threshold is surfaceRange squared, e.g. 2.5 gives 6.25; surfacing erupts at nextPos
        // right away instead of scheduling another step.
        if (target != null && nextPos.m_82557_(target.m_20182_()) <= surfaceRange * surfaceRange) {
            erupt(level, caster, values, nextPos);
            return;
        }

        final Vec3 fNext = nextPos, fHeading = newHeading;
        // Floored at 1 so a 0 setting still waits between steps; with the defaults, 20 steps at 3
        // ticks each let the burrow run for about 60 ticks.
        int interval = Math.max(1, values.getInt("stepIntervalTicks", 3));
        DelayedTaskScheduler.schedule(() -> burrow(level, caster, values, fNext, fHeading, step + 1, maxSteps), interval);
    }

    private void erupt(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 pos) {
        if (!caster.m_6084_()) return;
        BlockState state = resolveState(values);
        // At least 1, so every eruption that gets past the caster check shows a prop.
        int height = Math.max(1, values.getInt("eruptionHeight", 3));

        // Stack frozen falling-block props vertically for a visible spike; they are removed after 30 ticks.
        List<FallingBlockEntity> props = new ArrayList<>();
        // One prop per block from pos upward, offsets 0 to height − 1, so height 3 fills three
        // stacked blocks.
        for (int h = 0; h < height; h++) {
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + h, pos.f_82481_), state));
        }

        float radius = Math.max(0.1f, values.getFloat("collisionThickness", 1.3f));
        float damage = values.getFloat("damage", 9f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // The damage sphere is centred halfway up the spike (1.5 blocks above pos for height 3),
        // and each gathered entity is damaged once per eruption.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, pos.m_82520_(0, height * 0.5, 0), radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
        }

        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), 30);
    }

    /**
     * Casts a block-collider ray that ignores fluids from 2 above to 8 below point and returns the
     * hit position; on a miss point comes back unchanged, so over a deep drop the burrow keeps its
     * height.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
            point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:cobblestone"));
        Block block = Block.m_49814_(item);
        // An item whose block comes back as Blocks.f_50016_ is swapped for Blocks.f_50652_, so the
        // props always have a replacement block state.
        if (block == Blocks.f_50016_) block = Blocks.f_50652_;
        return block.m_49966_();
    }
}
