/*
 * Builds a temporary pillar of blocks on the ground at the aimed point, then runs a once-per-tick
 * loop that emits particles and damages entities around the pillar's base until the duration ends.
 * Unless a bound-spell override takes the cast, `cast` snaps the aimed point to the ground and
 * converts each block of the column. It records every changed block in one `saved` list. `tick`
 * then reschedules itself one tick at a time through `DelayedTaskScheduler` and carries that same
 * list until a final call hands it to `GroundTransformUtil.revert`.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Utility: a column of the chosen block visual rises from the ground at the
 * aimed spot and holds for the configured duration, damaging anything near
 * its base at intervals, before reverting through the usual
 * {@link GroundTransformUtil} save/revert workflow.
 */
public class ScaffoldUpdraftSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for the column height; a requested height of 20 becomes 12, and 0 or a negative
     * value becomes 1.
     */
    private static final int MAX_HEIGHT = 12;
    /**
     * Upper bound on how many ticks the column stands before it reverts; it keeps long values from
     * holding converted blocks indefinitely.
     */
    private static final int MAX_DURATION_TICKS = 200;

    @Override public String id() { return "scaffold_updraft"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Scaffold Updraft"; }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first, then the shared spell-only parameters are
        // appended, so the mutable `ArrayList` copy is required.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:scaffolding", "Column Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Column Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.intParam("height", 8, "Column Height (capped at " + MAX_HEIGHT + ")"),
                ParamDef.intParam("durationTicks", 140, "Duration Before Reverting (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.floatParam("baseRadius", 2.5f, "Radius Zapped Around the Base"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Base Zaps"),
                ParamDef.floatParam("damage", 3f, "Damage Per Zap"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell takes over the cast, no blocks are converted and no tick loop starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 point = SpellMakerUtil.getTargetedPoint(level, caster, v.getFloat("aimRange", 16f));
        // The base is the ground contact under the aimed point, or the raw point when the ground
        // probe finds nothing.
        Vec3 base = groundSnap(level, caster, point);

        BlockState state = resolveState(v);
        // Clamped to the range 1 to MAX_HEIGHT, so the loop below always places at least one
        // block.
        int height = Math.min(MAX_HEIGHT, Math.max(1, v.getInt("height", 8)));
        List<GroundTransformUtil.SavedBlock> saved = new ArrayList<>();
        // h = 0 is the block at the base itself, so a height of 8 fills the base and the seven
        // blocks above it.
        for (int h = 0; h < height; h++) {
            BlockPos pos = BlockPos.m_274561_(base.f_82479_, base.f_82480_ + h, base.f_82481_);
            GroundTransformUtil.convertOne(level, pos, state, saved);
        }

        // Clamped to the range 1 to MAX_DURATION_TICKS; the default 140 is kept unchanged.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, v.getInt("durationTicks", 140)));
        // Starts the loop at age 0. With duration 140, calls run for ages 0 to 140, and the call
        // at age 140 only reverts.
        tick(level, caster, v, saved, base, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      List<GroundTransformUtil.SavedBlock> saved, Vec3 base, int age, int duration) {
        // This is the only exit from the loop, and it restores every block recorded in `saved`. It
        // runs either when the caster check fails or once the age reaches the duration.
        if (!caster.m_6084_() || age >= duration) {
            GroundTransformUtil.revert(level, saved);
            return;
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:cloud"));
        // Bursts fire only on every tenth age (0, 10, …, 130 for a duration of 140), although the
        // particle is resolved on every call.
        if (particle != null && age % 10 == 0) {
            level.m_8767_(particle,
                    base.f_82479_, base.f_82480_ + 1.0, base.f_82481_,
                    6, 0.4, 1.0, 0.4, 0.02);
        }

        // The floor of 1 prevents a modulo by zero below. With the default 20 and duration 140,
        // zaps land at ages 0, 20, …, 120, seven in all.
        int interval = Math.max(1, v.getInt("tickIntervalTicks", 20));
        if (age % interval == 0) {
            float radius = v.getFloat("baseRadius", 2.5f);
            float dmg = v.getFloat("damage", 3f);
            String school = v.getString("school", "irons_spellbooks:nature");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, base, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, school, v);
            }
        }

        // Each call schedules exactly one successor with a one-tick delay, so the age advances by
        // one per server tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, saved, base, age + 1, duration), 1);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray is cast from 2 blocks above the point down to 8 blocks below it. It tests block
        // colliders and ignores fluids, so the column stands on solid ground rather than on water.
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // When the ray misses, the un-snapped aimed point is used, so the column may start in
        // mid-air.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues v) {
        Item vi = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:scaffolding"));
        Block b = Block.m_49814_(vi);
        if (b == Blocks.f_50016_) {
            b = Blocks.f_50616_; // fallback when the picked item has no block form
        }
        return b.m_49966_();
    }
}
