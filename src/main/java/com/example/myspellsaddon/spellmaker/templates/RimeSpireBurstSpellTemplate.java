/*
 * Raises a spire of frozen falling-block props from the ground below the aimed point, then
 * crumbles it. cast finds the base by casting a ray downward, resolves a block state and starts
 * rise with layer 0. rise places one five-block layer, damages and launches living entities around
 * that layer, and reschedules itself through DelayedTaskScheduler for the next layer. Every call
 * shares one props list. After the last layer it schedules crumble, which removes all props and
 * deals a wider final hit. If the caster dies mid-chain, the props are removed and nothing further
 * is scheduled.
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
 * A frozen spire rises out of the ground beneath where you're looking, layer by layer, then holds
 * and crumbles, damaging everything around its base.
 */
public class RimeSpireBurstSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for spireHeight; the parameter is clamped to the range 1 to 8.
     */
    private static final int MAX_HEIGHT = 8;

    @Override public String id() { return "rime_spire_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Rime Spire Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Spire Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Spire Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 1.5f, "Spire Base Radius (damage / lift area)"),
                ParamDef.intParam("spireHeight", 5, "Spire Height in Blocks (capped at 8)"),
                ParamDef.intParam("riseTicks", 8, "Ticks the Spire Takes to Rise"),
                ParamDef.floatParam("liftStrength", 0.8f, "Upward Launch Applied While Rising"),
                ParamDef.floatParam("eruptDamage", 8.0f, "Damage as the Spire Erupts"),
                ParamDef.intParam("holdTicks", 20, "Hold Before Crumbling"),
                ParamDef.floatParam("crumbleDamage", 5.0f, "Shard-Fall Damage on Crumble"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        // The ray runs straight down from 2 blocks above the aim point to 6 blocks below it, so
        // the spire stands on the first collider surface found. On a miss, the aim point itself
        // becomes the base.
        HitResult down = level.m_45547_(new ClipContext(
                aim.m_82520_(0, 2, 0), aim.m_82520_(0, -6, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 base = down.m_6662_() != HitResult.Type.MISS ? down.m_82450_() : aim;

        Item visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:packed_ice"));
        // When the chosen item has no block form, the lookup yields air, and a fixed fallback
        // block is used instead.
        Block block = Block.m_49814_(visualItem);
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        BlockState state = block.m_49966_();
        // Clamped to 1..8; for example, 0 becomes 1 and 20 becomes 8.
        int spireHeight = Math.min(MAX_HEIGHT, Math.max(1, values.getInt("spireHeight", 5)));

        // This list is shared by every later rise and crumble call. It holds every placed prop so
        // they can all be removed together.
        List<FallingBlockEntity> props = new ArrayList<>();
        rise(level, caster, values, base, state, props, 0, spireHeight);
    }

    /** Builds the spire one layer at a time (a 5-block cross-section per layer), damaging and
     *  lifting anything near the new layer, then holds and crumbles.
     *  @param built layers already placed. */
    private void rise(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base,
                      BlockState state, List<FallingBlockEntity> props, int built, int spireHeight) {
        // If the caster dies mid-rise the chain stops here, removing the props already placed.
        if (!caster.m_6084_()) {
            props.forEach(Entity::m_146870_);
            return;
        }
        // These values are read again from the same ParamValues on each layer.
        float radius = values.getFloat("radius", 1.5f);
        float lift = values.getFloat("liftStrength", 0.8f);
        float eruptDamage = values.getFloat("eruptDamage", 8.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));

        // built is the number of layers placed so far. While it is below spireHeight, the next
        // layer goes at base y + built.
        if (built < spireHeight) {
            // 5-block cross-section at this layer's height.
            for (int[] off : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                // BlockPos.containing floors each coordinate, and the offsets form a plus shape.
                // For example, with base (10.3, 64, -2.7) and built 2, the centre block is (10,
                // 66, -3).
                BlockPos pos = BlockPos.m_274561_(base.f_82479_ + off[0], base.f_82480_ + built, base.f_82481_ + off[1]);
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state));
            }
            // resolveParticle may give null, and in that case the layer appears without particles.
            if (particle != null) level.m_8767_(particle, base.f_82479_, base.f_82480_ + built, base.f_82481_, 8, radius * 0.4, 0.3, radius * 0.4, 0.03);

            // No record of earlier hits is kept, so an entity gathered again at a later layer
            // takes eruptDamage again.
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, base.m_82520_(0, built, 0), radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, eruptDamage, school, values);
                // Horizontal motion is kept, and vertical motion becomes max(current, 0) + lift.
                // An entity falling at -0.5 leaves at 0.8, and one rising at 0.3 leaves at 1.1.
                t.m_20334_(t.m_20184_().f_82479_, Math.max(t.m_20184_().f_82480_, 0.0) + lift, t.m_20184_().f_82481_);
                // Marks the entity so the new velocity is synced to clients. The next line clears
                // accumulated fall distance.
                t.f_19864_ = true;
                t.f_19789_ = 0.0f;
            }
            int riseTicks = Math.max(1, values.getInt("riseTicks", 8));
            // Integer division with a floor of 1 tick. With the defaults, 8/5 gives 1, so five
            // layers finish in 5 ticks rather than 8; with riseTicks 20, each layer waits 4.
            int delay = Math.max(1, riseTicks / spireHeight);
            DelayedTaskScheduler.schedule(() -> rise(level, caster, values, base, state, props, built + 1, spireHeight), delay);
            return;
        }

        // Once every layer is placed, the spire stands for at least one tick before crumbling.
        int hold = Math.max(1, values.getInt("holdTicks", 20));
        DelayedTaskScheduler.schedule(() -> crumble(level, caster, values, base, props), hold);
    }

    /**
     * Props are removed before the alive check, so the spire is cleared even if the caster died
     * during the hold; only the damage needs a living caster.
     */
    private void crumble(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base, List<FallingBlockEntity> props) {
        props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;
        // Shatter a touch wider than the spire's base radius.
        float radius = values.getFloat("radius", 1.5f) + 1.0f;
        float crumbleDamage = values.getFloat("crumbleDamage", 5.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));
        // The burst is centred one block above the base, with a 1-block vertical spread.
        if (particle != null) level.m_8767_(particle, base.f_82479_, base.f_82480_ + 1, base.f_82481_, 40, radius * 0.4, 1.0, radius * 0.4, 0.08);
        // Targets are gathered around the base point at the widened radius, not around the spire's
        // upper layers.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, base, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, crumbleDamage, school, values);
        }
    }
}
