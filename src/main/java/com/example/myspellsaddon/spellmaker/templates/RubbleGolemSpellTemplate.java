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
 * Rubble Golem (SUMMON) — a stack of {@link FallingBlockEntity} props that shambles across the
 * ground and crushes whatever gets under it, then collapses in a final burst.
 *
 * <p>The golem is built with {@link SpellMakerUtil#spawnFrozenFallingBlockProp} once per vertical
 * block. Each step the whole stack is moved to the next position, snapped to the ground so it
 * follows slopes. The heading steers toward the nearest living target within {@code huntRadius}
 * and wobbles randomly by up to {@code wobbleDegrees} each step. Every step, living entities within
 * {@code collisionThickness} of the golem's body are crushed — each entity at most once over the
 * entire walk.
 *
 * <p>The walk ends after {@code maxSteps} (capped at {@link #MAX_STEPS}), when the caster dies, when
 * all props are gone, or when the golem reaches its target. All paths end in the same collapse:
 * the props are discarded and a wider {@code collapseRadius} burst deals extra damage.
 */
public class RubbleGolemSpellTemplate implements SpellMakerTemplate {

    /** Hard ceiling on total steps — bounds the {@link DelayedTaskScheduler} chain length regardless of the {@code maxSteps} value passed in. */
    private static final int MAX_STEPS = 40;

    @Override public String id() { return "rubble_golem"; }

    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override public String displayName() { return "Rubble Golem"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobblestone", "Golem Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Step Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target"),
                ParamDef.intParam("golemHeight", 3, "Golem Height in Blocks"),
                ParamDef.intParam("maxSteps", 25, "Max Steps Before Collapsing (capped at 40)"),
                ParamDef.floatParam("stepLength", 0.8f, "Distance Covered Per Step"),
                ParamDef.floatParam("wobbleDegrees", 35f, "Random Heading Wobble Per Step (degrees)"),
                ParamDef.intParam("stepIntervalTicks", 4, "Ticks Between Steps"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Crush Contact Radius"),
                ParamDef.floatParam("damage", 5f, "Crush Damage"),
                ParamDef.floatParam("collapseRadius", 3f, "Final Collapse Burst Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look straight up or down has almost no horizontal part, so it falls back to +z rather
        // than normalizing a near-zero vector.
        Vec3 heading = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Start a couple blocks in front of the caster, not inside them.
        Vec3 pos = groundSnap(level, caster, caster.m_20182_().m_82549_(heading.m_82490_(2.0)));

        BlockState state = resolveState(values);
        // At least one prop, so the golem always has a body and the walk's alive check is
        // meaningful.
        int height = Math.max(1, values.getInt("golemHeight", 3));

        // Build the stack: one frozen prop per vertical block; index 0 is the lowest prop.
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int h = 0; h < height; h++) {
            // Props are spawned at block coordinates, but walk later places them at exact
            // positions, so the first step can shift them slightly.
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + h, pos.f_82481_), state));
        }

        // Clamped to [1, MAX_STEPS]; for example, a request of 100 becomes 40 and a request of 0
        // becomes 1.
        int maxSteps = Math.min(MAX_STEPS, Math.max(1, values.getInt("maxSteps", 25)));

        // Shared dedup set across every step's crush sweep — "damage each entity at most once over the whole amble".
        Set<LivingEntity> hit = new HashSet<>();
        walk(level, caster, values, props, pos, heading, height, 0, maxSteps, hit);
    }

    /**
     * One step of the golem. Each step either collapses or schedules the next, so the chain always
     * ends in exactly one collapse call.
     */
    private void walk(ServerLevel level, LivingEntity caster, ParamValues values,
                      List<FallingBlockEntity> props, Vec3 pos, Vec3 heading,
                      int height, int step, int maxSteps, Set<LivingEntity> hit) {
        // End the walk if the caster died, the step cap is reached, or no prop is left alive.
        if (!caster.m_6084_() || step >= maxSteps || props.stream().noneMatch(Entity::m_6084_)) {
            collapse(level, caster, values, props, pos);
            return;
        }

        // Re-acquire the nearest target each step.
        float huntRadius = values.getFloat("huntRadius", 20f);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, huntRadius, caster);

        // Heading adjustment: steer toward the target (horizontally) if one exists, then apply a random
        // wobble — rotation around the Y axis only.
        Vec3 toward = target != null ? target.m_20182_().m_82546_(pos) : heading;
        Vec3 towardFlat = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        // A target directly above or below the golem gives no horizontal direction, so the
        // previous heading is kept.
        Vec3 desired = towardFlat.m_82556_() < 0.0001 ? heading : towardFlat.m_82541_();
        // The wobble is uniform in ±wobbleDegrees and applied after steering, so even a locked
        // target is approached along a jittering path.
        double wobble = Math.toRadians((level.f_46441_.m_188500_() * 2 - 1) * values.getFloat("wobbleDegrees", 35f));
        Vec3 newHeading = new Vec3(
                desired.f_82479_ * Math.cos(wobble) - desired.f_82481_ * Math.sin(wobble),
                0,
                desired.f_82479_ * Math.sin(wobble) + desired.f_82481_ * Math.cos(wobble)).m_82541_();

        // Advance, then re-snap to the ground under the new point (slope walking), and move every prop.
        float stepLength = Math.max(0.1f, values.getFloat("stepLength", 0.8f));
        Vec3 nextPos = groundSnap(level, caster, pos.m_82549_(newHeading.m_82490_(stepLength)));
        for (int h = 0; h < props.size(); h++) {
            FallingBlockEntity prop = props.get(h);
            // The stack index gives the height offset, so prop h sits h blocks above the snapped
            // ground point; dead props keep their slot and are skipped.
            if (prop.m_6084_()) prop.m_6034_(nextPos.f_82479_, nextPos.f_82480_ + h, nextPos.f_82481_);
        }

        // Crush the entities occupying the volume the golem just moved into, centered on its body.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
        float damage = values.getFloat("damage", 5f);
        String school = values.getString("school", "irons_spellbooks:nature");
        List<LivingEntity> crushed = SpellMakerUtil.gatherInRadius(
                level, nextPos.m_82520_(0, height * 0.5, 0), thickness, caster);
        for (LivingEntity e : crushed) {
            if (hit.add(e)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
            }
        }

        // Collapse early once the golem has reached the target.
        if (target != null && nextPos.m_82557_(target.m_20182_()) <= thickness * thickness) {
            // Collapses at nextPos, where the props now stand, not at the stale pos.
            collapse(level, caster, values, props, nextPos);
            return;
        }

        // Otherwise schedule the next step at stepIntervalTicks pacing.
        int interval = Math.max(1, values.getInt("stepIntervalTicks", 4));
        DelayedTaskScheduler.schedule(
                () -> walk(level, caster, values, props, nextPos, newHeading, height, step + 1, maxSteps, hit),
                interval);
    }

    /**
     * Single collapse path shared by every way the walk ends. Discards the props, then, if the
     * caster is still alive, deals 1.5x {@code damage} to everything within {@code collapseRadius}.
     */
    private void collapse(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<FallingBlockEntity> props, Vec3 pos) {
        // Props are always discarded, even when the caster is dead, so no frozen blocks are left
        // behind.
        props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;

        float radius = values.getFloat("collapseRadius", 3f);
        // The burst ignores the walk's hit set, so an entity already crushed can take this 1.5×
        // damage as well: 7.5 with the default 5.
        float damage = values.getFloat("damage", 5f) * 1.5f;
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, pos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
    }

    /** Snap {@code point} onto the first solid block found scanning from 2 blocks above to 8 blocks below it. */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a hit, the point becomes the surface contact point itself; on a miss (no ground
        // within that span) the point is kept as is.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    /** Resolve {@code blockVisual} (an Item registry id, not a Block) to a {@link BlockState}, falling back to cobblestone. */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:cobblestone"));
        Block block = Block.m_49814_(item);
        // Items without a block form map to air, which would make an invisible prop, so air falls
        // back to cobblestone.
        if (block == Blocks.f_50016_) block = Blocks.f_50652_;
        return block.m_49966_();
    }
}
