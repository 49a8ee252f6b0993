/*
 * Drives a timed chain of block-column bursts across the ground. cast flattens the caster's facing
 * to a horizontal unit direction, ground-snaps a start point 1.5 blocks ahead, resolves the block
 * state once, clamps the length and runs segment 0 right away. Each crackStep ground-snaps its own
 * point, spawns a column of props, shows particles, damages entities near the column's middle,
 * schedules the props' removal after holdTicks, and schedules the next index after
 * segmentDelayTicks. Because removal and advance are scheduled separately, several segments stand
 * at once when the hold is longer than the delay. The two static helpers keep no state.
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

/**
 * A crack runs along the ground in the caster's horizontal facing direction.
 * Segment by segment, with a delay between them, columns of blocks burst up,
 * damage anything nearby and retract again after a short hold. Each segment's
 * position is fixed in advance: start point + facing direction * index,
 * snapped to the ground.
 */
public class FaultLineSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_LENGTH = 20;
    /**
     * The burst height shares the length cap of 20.
     */
    private static final int MAX_BURST_HEIGHT = MAX_LENGTH;

    @Override public String id() { return "fault_line"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Fault Line"; }

    @Override
    public List<ParamDef> params() {
        // These defaults are repeated in the getX calls in cast and crackStep, so a change here
        // must be made in both places.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobbled_deepslate", "Crack Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("length", 12, "Crack Length (capped at " + MAX_LENGTH + ")"),
                ParamDef.intParam("segmentDelayTicks", 3, "Ticks Between Segments as the Crack Races Forward"),
                ParamDef.intParam("burstHeight", 2, "Segment Burst Height (capped at " + MAX_BURST_HEIGHT + ")"),
                ParamDef.intParam("holdTicks", 10, "How Long a Segment Stays Up Before Retracting"),
                ParamDef.floatParam("collisionThickness", 1.1f, "Segment Contact Radius"),
                ParamDef.floatParam("burstDamage", 5f, "Damage Per Segment Burst"),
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
        final Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the facing has almost no horizontal part, the flattened vector is near zero and
        // cannot be normalized, so +z is used instead.
        final Vec3 along = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        final Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(along.m_82490_(1.5)));
        // The state is resolved once and reused by every segment.
        final BlockState state = resolveState(values);
        // The length is clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
        final int length = Math.min(MAX_LENGTH, Math.max(1, values.getInt("length", 12)));
        crackStep(level, caster, values, start, along, state, 0, length);
    }

    /** One segment of the crack: bursts up, damages anything around its column,
     * schedules the blocks' removal, then schedules the next segment. The chain
     * ends once `index` reaches `length` or the caster dies. */
    private void crackStep(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 along,
                           BlockState state, int index, int length) {
        // The caster is checked again at every segment, so the chain stops partway if the check
        // fails.
        if (!caster.m_6084_() || index >= length) return;
        // Each segment is snapped separately so the crack follows the terrain. Index 3 sits 3
        // blocks along `along` from start, then snapped.
        Vec3 pos = groundSnap(level, caster, start.m_82549_(along.m_82490_(index)));
        // burstHeight is read on every step and clamped to 1..20.
        int height = Math.min(MAX_BURST_HEIGHT, Math.max(1, values.getInt("burstHeight", 2)));
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int h = 0; h < height; h++) {
            // One prop is placed per level, stacked upward from pos. Height 2 gives props at pos.y
            // and pos.y + 1.
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + h, pos.f_82481_), state));
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (particle != null) {
            // The particles are centered halfway up the column, where the damage sphere below is
            // also centered.
            level.m_8767_(particle, pos.f_82479_, pos.f_82480_ + height * 0.5, pos.f_82481_, 10, 0.3, 0.3, 0.3, 0.03);
        }
        float radius = values.getFloat("collisionThickness", 1.1f);
        float damage = values.getFloat("burstDamage", 5f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // For height 2 the sphere center is 1 block above pos, with a default radius of 1.1.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, pos.m_82520_(0, height * 0.5, 0), radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
        // The minimum of 1 keeps the removal at least one tick after the spawn.
        int hold = Math.max(1, values.getInt("holdTicks", 10));
        // Only this step's own props are removed here. Props from other segments are untouched.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), hold);
        // The minimum of 1 means the next segment never runs in the same tick. With length 12 and
        // delay 3, the last segment fires 33 ticks after the first.
        int delay = Math.max(1, values.getInt("segmentDelayTicks", 3));
        DelayedTaskScheduler.schedule(() -> crackStep(level, caster, values, start, along, state, index + 1, length), delay);
    }

    /**
     * Casts a ray from 2 blocks above to 8 blocks below the point and returns the hit location.
     * Ground outside that span is missed, and the point is then returned unchanged.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    /**
     * Maps the blockVisual item to its block. A block equal to the compared constant is swapped
     * for a fixed replacement, and the result is always that block's default state.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:cobbled_deepslate"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_152551_ : block).m_49966_();
    }
}
