/*
 * Rolls a fan of boulders out from the caster, one step per tick, following the terrain. cast
 * clamps the parameters, turns the horizontal look direction by a random angle for each boulder,
 * snaps a start point to the ground and spawns a frozen falling-block prop there. roll then moves
 * the prop, damages living entities along the segment it just covered, and schedules itself again
 * one tick later. It stops when the caster or the prop is gone or the distance budget is spent.
 * Each boulder carries its own hit set through all of its roll calls.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Spawns boulders beside the caster that roll along the ground at a spread angle,
// damaging each target at most once per boulder.
public class BoulderPackSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bounds applied in cast, so a parameter of 10 boulders or 40 blocks becomes 6 and 16.
     */
    private static final int MAX_BOULDERS = 6;
    private static final int MAX_DISTANCE = 16;

    @Override
    public String id() { return "boulder_pack"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override
    public String displayName() { return "Boulder Pack"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mossy_cobblestone", "Boulder Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("boulderCount", 3, "Number of Boulders (capped at " + MAX_BOULDERS + ")"),
                ParamDef.intParam("travelDistance", 12, "Travel Distance (capped at " + MAX_DISTANCE + ")"),
                ParamDef.floatParam("travelSpeed", 0.7F, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("spreadDegrees", 40.0F, "Random Heading Spread Per Boulder"),
                ParamDef.floatParam("collisionThickness", 1.0F, "Boulder Contact Thickness"),
                ParamDef.floatParam("damage", 6.0F, "Crush Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no boulders are spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        // Drops the vertical part of the look vector so boulders stay level with the ground rather
        // than rolling up or down.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A near-zero horizontal vector cannot be normalised, so the heading falls back to +Z.
        Vec3 baseHeading = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();

        BlockState state = resolveState(values);
        // Clamps to 1..MAX_BOULDERS, so 0 gives one boulder and 9 gives six.
        int count = Math.min(MAX_BOULDERS, Math.max(1, values.getInt("boulderCount", 3)));
        int maxDistance = Math.min(MAX_DISTANCE, Math.max(1, values.getInt("travelDistance", 12)));
        double spreadRad = Math.toRadians(values.getFloat("spreadDegrees", 40.0F));

        for (int i = 0; i < count; i++) {
            // Each boulder picks its own roughly-forward heading.
            double jitter = (level.f_46441_.m_188500_() * 2.0 - 1.0) * spreadRad;
            // Rotates the base heading about the vertical axis by jitter. With the default 40
            // degrees, jitter lies within about ±0.698 radians, giving a fan up to 80 degrees
            // wide.
            Vec3 dir = new Vec3(
                    baseHeading.f_82479_ * Math.cos(jitter) - baseHeading.f_82481_ * Math.sin(jitter),
                    0,
                    baseHeading.f_82479_ * Math.sin(jitter) + baseHeading.f_82481_ * Math.cos(jitter)
            ).m_82541_();

            // Starts 1.5 blocks out along the boulder's own heading, so boulders in different
            // directions do not spawn in the same place.
            Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(dir.m_82490_(1.5)));
            FallingBlockEntity boulder = SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(start.f_82479_, start.f_82480_, start.f_82481_), state);
            // The set lives for this one boulder's whole roll chain. A target can take damage once
            // from each boulder, so with three boulders it can be hit up to three times.
            Set<LivingEntity> hit = new HashSet<>();
            roll(level, caster, values, boulder, start, dir, 0.0, maxDistance, hit);
        }
    }

    private void roll(ServerLevel level, LivingEntity caster, ParamValues values, FallingBlockEntity boulder,
                      Vec3 pos, Vec3 dir, double traveled, int maxDistance, Set<LivingEntity> hit) {
        // The caster's state is checked on every step, so a boulder stops mid-roll if its caster
        // goes away.
        if (!caster.m_6084_() || !boulder.m_6084_() || traveled >= maxDistance) {
            if (boulder.m_6084_()) boulder.m_146870_();
            return;
        }

        // Distance is counted in speed steps, not in the snapped path length. At 0.7 and 12
        // blocks, 17 steps reach 11.9 and 18 reach 12.6, so the boulder moves 18 times.
        double speed = Math.max(0.1, values.getFloat("travelSpeed", 0.7F));
        // The boulder is re-snapped on every step so it follows slopes and drops within the
        // probe's reach.
        Vec3 next = groundSnap(level, caster, pos.m_82549_(dir.m_82490_(speed)));
        boulder.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        float thickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.0F));
        float damage = values.getFloat("damage", 6.0F);
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, pos, next, caster, thickness)) {
            // A failed add means this boulder has already hit the target, so it is skipped.
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // The parameters are read again on each step, and the shared hit set and the new position
        // are passed on to the next tick.
        DelayedTaskScheduler.schedule(() -> roll(level, caster, values, boulder, next, dir, traveled + speed, maxDistance, hit), 1);
    }

    // Snaps the point onto the first collider found from 2 blocks above to 8 blocks below it.
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray hits only solid colliders, not fluids.
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0),
                point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // On a miss the point is returned unchanged, so over a drop of more than 8 blocks the
        // boulder keeps its height.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:mossy_cobblestone"));
        // Items without a block form yield Blocks.f_50016_, which is replaced by a fixed fallback
        // block so the prop is always visible.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50079_;
        return block.m_49966_();
    }
}
