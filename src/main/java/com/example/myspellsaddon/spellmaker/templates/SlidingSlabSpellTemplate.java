/*
 * Summons a slab of frozen falling-block props that shuttles forward and back in front of the
 * caster. cast derives a horizontal forward axis and its perpendicular, ground-snaps the start
 * point, and spawns the props column by column before starting slide. slide is a self-rescheduling
 * step that DelayedTaskScheduler runs once per tick. It moves every prop by interpolating between
 * from and to, and at the end of each leg it deals crush damage along the swept columns. It then
 * schedules the reverse leg after a pause with from and to swapped. All steps share the same props
 * list, matched to slab positions by index. When caster.m_6084_() is false or all passes are done,
 * every prop gets m_146870_ and the chain ends.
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

/**
 * SUMMON. A slab of frozen block props spawns a few blocks ahead of the caster, slides forward
 * to a fixed distance while crushing what it passes over, then slides back again, repeating
 * for the configured number of round trips.
 */
public class SlidingSlabSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps applied in cast. MAX_WIDTH bounds the half-width, so the slab is at most 11 columns
     * wide.
     */
    private static final int MAX_WIDTH = 5;
    private static final int MAX_DISTANCE = 15;
    private static final int MAX_PASSES = 3;

    @Override public String id() { return "sliding_slab"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Sliding Slab"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:iron_block", "Slab Block Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Slide Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("startDistance", 3f, "Distance Ahead the Slab Starts"),
            ParamDef.intParam("slideDistance", 8, "Slide Distance (capped at " + MAX_DISTANCE + ")"),
            ParamDef.intParam("slabWidthHalf", 1, "Slab Half-Width (capped at " + MAX_WIDTH + ")"),
            ParamDef.intParam("slabHeight", 2, "Slab Height"),
            ParamDef.intParam("slideTicks", 10, "Ticks Per One-Way Slide"),
            ParamDef.intParam("passes", 2, "Round Trips (capped at " + MAX_PASSES + ")"),
            ParamDef.intParam("pauseTicksBetweenPasses", 8, "Pause Between Passes"),
            ParamDef.floatParam("collisionThickness", 1.2f, "Slab Contact Thickness"),
            ParamDef.floatParam("crushDamage", 9f, "Crush Damage Per Pass"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Y is dropped so the slab travels horizontally. If what remains is under the 1.0E-4
        // threshold, +Z is used so the direction is never built from a near-zero vector.
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 forward = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Rotates forward 90 degrees about the vertical: (x,0,z) becomes (-z,0,x), so forward
        // (0,0,1) gives perp (-1,0,0).
        Vec3 perp = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 start = groundSnap(level, caster,
            caster.m_20182_().m_82549_(forward.m_82490_(v.getFloat("startDistance", 3f))));
        BlockState state = resolveState(v);
        // halfWidth 0..5 gives 1..11 columns; the default of 1 with height 2 spawns 3 × 2 = 6
        // props.
        int halfWidth = Math.min(MAX_WIDTH, Math.max(0, v.getInt("slabWidthHalf", 1)));
        int height = Math.max(1, v.getInt("slabHeight", 2));
        // Filled column-major (c outer, h inner). slide walks the same loops, so it can address
        // each prop by its running index.
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int c = -halfWidth; c <= halfWidth; c++) {
            Vec3 base = start.m_82549_(perp.m_82490_(c));
            for (int h = 0; h < height; h++) {
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(base.f_82479_, base.f_82480_ + h, base.f_82481_), state));
            }
        }
        // Clamped to 1..15 blocks along forward from the snapped start.
        int distance = Math.min(MAX_DISTANCE, Math.max(1, v.getInt("slideDistance", 8)));
        Vec3 end = start.m_82549_(forward.m_82490_(distance));
        int maxPasses = Math.min(MAX_PASSES, Math.max(1, v.getInt("passes", 2)));
        // The first leg runs forward from tick 0 of pass 0.
        slide(level, caster, v, props, perp, halfWidth, height, start, end, 0, 0, maxPasses, true);
    }

    private void slide(ServerLevel level, LivingEntity caster, ParamValues v, List<FallingBlockEntity> props,
            Vec3 perp, int halfWidth, int height, Vec3 from, Vec3 to, int tick, int pass, int maxPasses, boolean forward) {
        if (!caster.m_6084_()) { props.forEach(Entity::m_146870_); return; }
        // pass counts completed round trips and only increases after a backward leg. With
        // maxPasses 2 the legs run forward, back, forward, back before props are removed.
        if (pass >= maxPasses) {
            props.forEach(Entity::m_146870_);
            return;
        }
        int slideTicks = Math.max(1, v.getInt("slideTicks", 10));
        // Fraction of the leg done, capped at 1. With slideTicks 10, tick 5 places the slab
        // halfway.
        double t = Math.min(1.0, (double) tick / slideTicks);
        Vec3 interp = from.m_165921_(to, t);
        int i = 0;
        for (int c = -halfWidth; c <= halfWidth; c++) {
            Vec3 base = interp.m_82549_(perp.m_82490_(c));
            for (int h = 0; h < height; h++) {
                // Dead or missing props are skipped, but i still advances so later props keep
                // their own slots.
                if (i < props.size() && props.get(i).m_6084_()) {
                    props.get(i).m_6034_(base.f_82479_, base.f_82480_ + h, base.f_82481_);
                }
                i++;
            }
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:crit"));
        // Emitting particles only on even ticks halves the particle load during a slide.
        if (particle != null && tick % 2 == 0) {
            level.m_8767_(particle, interp.f_82479_, interp.f_82480_ + height * 0.5, interp.f_82481_, 4,
                halfWidth * 0.4 + 0.2, height * 0.3, halfWidth * 0.4 + 0.2, 0.02);
        }
        // tick runs from 0 up to slideTicks inclusive, so one leg takes slideTicks + 1 scheduled
        // steps before damage resolves.
        if (tick >= slideTicks) {
            // Slide completed one-way: crush anything between the from/to positions.
            float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 1.2f));
            float damage = v.getFloat("crushDamage", 9f);
            String school = v.getString("school", "irons_spellbooks:evocation");
            // Each column sweeps its own line from its start position to its end position, so the
            // lines together cover the swept rectangle. collisionThickness widens them into the
            // contact area.
            // De-duplicates hits within this leg only; a new set is made for each leg.
            Set<LivingEntity> hit = new HashSet<>();
            for (int c = -halfWidth; c <= halfWidth; c++) {
                Vec3 sweepA = from.m_82549_(perp.m_82490_(c));
                Vec3 sweepB = to.m_82549_(perp.m_82490_(c));
                for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, sweepA, sweepB, caster, thickness)) {
                    // Set.add returns false for an entity already struck on this leg, so
                    // overlapping column sweeps damage it only once.
                    if (hit.add(target)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                    }
                }
            }
            int pauseTicks = Math.max(1, v.getInt("pauseTicksBetweenPasses", 8));
            boolean nextForward = !forward;
            // The pass number is kept on the way out and advanced only when the backward leg
            // finishes.
            int nextPass = forward ? pass : pass + 1;
            // Swapping to and from makes the next leg retrace the same path in reverse, starting
            // again at tick 0.
            DelayedTaskScheduler.schedule(() ->
                slide(level, caster, v, props, perp, halfWidth, height, to, from, 0, nextPass, maxPasses, nextForward),
                pauseTicks);
            return;
        }
        // Not yet at the end of the leg, so the same leg continues one tick later.
        DelayedTaskScheduler.schedule(() ->
            slide(level, caster, v, props, perp, halfWidth, height, from, to, tick + 1, pass, maxPasses, forward), 1);
    }

    /**
     * Casts a ray from 2 above to 8 below the point against block colliders, ignoring fluids. A
     * MISS keeps the point as given; otherwise the hit position is used.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
            point.m_82520_(0, 2.0, 0), point.m_82520_(0, -8.0, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() == HitResult.Type.MISS ? point : hr.m_82450_();
    }

    /**
     * When the item maps to Blocks.f_50016_, Blocks.f_50075_ is substituted, so every prop gets a
     * real block state.
     */
    private static BlockState resolveState(ParamValues v) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50075_;
        return block.m_49966_();
    }
}
