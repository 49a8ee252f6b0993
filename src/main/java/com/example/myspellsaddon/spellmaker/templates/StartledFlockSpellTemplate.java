/*
 * Spawns a small flock of frozen falling-block props in front of the caster, scatters them outward
 * for a set number of ticks, then steers them as homing projectiles that damage living entities
 * they sweep through. cast builds the motes and starts scatter, which reschedules itself one tick
 * later through DelayedTaskScheduler until scatterTicks have passed and then hands the same mote
 * list to charge, which reschedules itself the same way. Each mote's heading is mutable state
 * carried from tick to tick, and one hit set created at the start of charge is shared by all motes
 * and ticks, so an entity takes mote damage at most once per cast. Both phases discard every prop
 * if the caster stops being alive, and charge also discards them when its ticks run out.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StartledFlockSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap applied in cast together with a floor of 1, so a moteCount of 25 gives 10 motes and
     * 0 or a negative value gives 1.
     */
    private static final int MAX_MOTES = 10;
    /**
     * Pairs a prop entity with its unit heading; the prop reference is fixed, but dir is
     * reassigned every charge tick as the mote turns.
     */
    private static final class Mote {
        final FallingBlockEntity prop;
        Vec3 dir;
        Mote(FallingBlockEntity prop, Vec3 dir) { this.prop = prop; this.dir = dir; }
    }

    public String id() { return "startled_flock"; }
    public TemplateCategory category() { return TemplateCategory.SUMMON; }
    public String displayName() { return "Startled Flock"; }

    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:calcite", "Mote Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Flight Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("moteCount", 6, "Number of Motes (capped at 10)"),
                // Scatter phase
                ParamDef.intParam("scatterTicks", 12, "How Long the Scatter Phase Lasts"),
                ParamDef.floatParam("scatterSpeed", 0.3f, "Scatter Speed (randomized per mote)"),
                // Charge phase
                ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target Once Charging"),
                ParamDef.intParam("chargeTicks", 20, "How Long the Charge Phase Lasts"),
                ParamDef.floatParam("chargeSpeed", 0.7f, "Charge Speed"),
                ParamDef.floatParam("maxTurnDegrees", 30f, "Max Heading Turn Per Tick While Charging (prevents snap-turning)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Contact Radius"),
                ParamDef.floatParam("damage", 4f, "Damage Per Mote Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        // Drops the vertical part of the look vector so the flock always appears level in front of
        // the caster.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the caster looks almost straight up or down, the flattened vector has length
        // squared under 1e-4 and normalizing it would be unstable, so +Z is used instead.
        Vec3 forward = flat.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Spawn point sits 2.5 blocks ahead along that horizontal direction and 1.3 blocks up.
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(2.5)).m_82520_(0, 1.3, 0);

        BlockState state = resolveState(values);
        int count = Math.min(MAX_MOTES, Math.max(1, values.getInt("moteCount", 6)));
        List<Mote> motes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double theta = level.f_46441_.m_188500_() * Math.PI * 2;
            // Vertical component lies in [-0.3, 0.3) before normalizing, so headings stay mostly
            // horizontal; y = 0.3 tilts a heading about 17 degrees upward.
            double y = (level.f_46441_.m_188500_() - 0.5) * 0.6;
            Vec3 dir = new Vec3(Math.cos(theta), y, Math.sin(theta)).m_82541_();
            // Every mote spawns at the same block position; they separate only once scatter moves
            // them along their different headings.
            FallingBlockEntity prop = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), state);
            motes.add(new Mote(prop, dir));
        }
        // Floored at 1 so at least one scatter step runs before charging.
        int scatterTicks = Math.max(1, values.getInt("scatterTicks", 12));
        scatter(level, caster, values, motes, 0, scatterTicks);
    }

    private void scatter(ServerLevel level, LivingEntity caster, ParamValues values,
                         List<Mote> motes, int tick, int scatterTicks) {
        if (!caster.m_6084_()) { motes.forEach(m -> m.prop.m_146870_()); return; }
        // The hit set is created once here so every charge tick and every mote shares it.
        if (tick >= scatterTicks) {
            Set<LivingEntity> hit = new HashSet<>();
            int chargeTicks = Math.max(1, values.getInt("chargeTicks", 20));
            charge(level, caster, values, motes, 0, chargeTicks, hit);
            return;
        }
        float speed = values.getFloat("scatterSpeed", 0.3f);
        for (Mote mote : motes) {
            if (!mote.prop.m_6084_()) continue;
            // Speed factor is re-rolled per mote on every tick in the range 0.6 to 1.4, so with
            // scatterSpeed 0.3 a mote moves between 0.18 and 0.42 blocks each tick and the flock
            // spreads unevenly.
            double perMoteSpeed = speed * (0.6 + level.f_46441_.m_188500_() * 0.8);
            Vec3 pos = mote.prop.m_20182_().m_82549_(mote.dir.m_82490_(perMoteSpeed));
            mote.prop.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        // The chain ends only through the two returns above; every other path schedules the next
        // tick.
        DelayedTaskScheduler.schedule(() -> scatter(level, caster, values, motes, tick + 1, scatterTicks), 1);
    }

    private void charge(ServerLevel level, LivingEntity caster, ParamValues values,
                        List<Mote> motes, int tick, int chargeTicks, Set<LivingEntity> hit) {
        if (!caster.m_6084_() || tick >= chargeTicks) {
            motes.forEach(m -> m.prop.m_146870_());
            return;
        }
        float huntRadius = values.getFloat("huntRadius", 20f);
        // The target is searched around the caster, not around each mote, and re-chosen every
        // tick, so all motes converge on one entity and can switch targets mid-flight.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), huntRadius, caster);
        float speed = values.getFloat("chargeSpeed", 0.7f);
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1f));
        float damage = values.getFloat("damage", 4f);
        float maxTurnDegrees = values.getFloat("maxTurnDegrees", 30f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        for (Mote mote : motes) {
            if (!mote.prop.m_6084_()) continue;
            Vec3 prev = mote.prop.m_20182_();
            // Aims at the target's mid-height; with no target the aim point is one step ahead on
            // the current heading, so the mote flies straight on.
            Vec3 aimPoint = target != null
                    ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                    : prev.m_82549_(mote.dir);
            Vec3 toward = aimPoint.m_82546_(prev);
            double distToTarget = toward.m_82553_();
            // When a mote is already on the aim point the heading is kept, avoiding a division by
            // a near-zero length.
            Vec3 desired = (distToTarget < 1e-4) ? mote.dir : toward.m_82490_(1.0 / distToTarget);
            mote.dir = steerToward(mote.dir, desired, maxTurnDegrees);
            // Stops 0.1 short of the aim point to avoid overshooting, but never moves less than
            // 0.02 so a mote cannot stall: with speed 0.7, a distance of 5 moves 0.7, 0.5 moves
            // 0.4 and 0.05 moves 0.02.
            double moveDist = Math.min(speed, Math.max(0.02, distToTarget - 0.1));
            Vec3 next = prev.m_82549_(mote.dir.m_82490_(moveDist));
            mote.prop.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            // Sweeping the segment from prev to next catches entities a fast mote would otherwise
            // skip between ticks; hit.add returns false for anyone already struck by any mote.
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, prev, next, caster, thickness)) {
                if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
            }
        }
        DelayedTaskScheduler.schedule(() -> charge(level, caster, values, motes, tick + 1, chargeTicks, hit), 1);
    }

    /** Rotates currentDir toward desiredDir by at most maxDegrees; returns the unit result. */
    private static Vec3 steerToward(Vec3 currentDir, Vec3 desiredDir, double maxDegrees) {
        // Clamped because rounding can push the dot product of two unit vectors just outside [-1,
        // 1], where acos returns NaN.
        double dot = Math.max(-1.0, Math.min(1.0, currentDir.m_82526_(desiredDir)));
        double angleBetween = Math.toDegrees(Math.acos(dot));
        // Small turns snap straight to the desired heading: with a 30 degree limit, a 20 degree
        // difference returns desiredDir unchanged.
        if (angleBetween <= maxDegrees || angleBetween < 1e-4) return desiredDir;
        Vec3 axis = currentDir.m_82537_(desiredDir);
        // The parallel case was already returned above, so a near-zero cross product here means
        // the two headings point in opposite directions.
        if (axis.m_82556_() < 1e-8) return currentDir; // anti-parallel; keep course
        axis = axis.m_82541_();
        double angleRad = Math.toRadians(maxDegrees);
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        // Rodrigues rotation of currentDir about the axis by exactly maxDegrees; term3 is near
        // zero because the axis is perpendicular to currentDir. Example: current (1,0,0), desired
        // (0,0,1), limit 30 gives about (0.866, 0, 0.5).
        Vec3 term1 = currentDir.m_82490_(cos);
        Vec3 term2 = axis.m_82537_(currentDir).m_82490_(sin);
        Vec3 term3 = axis.m_82490_(axis.m_82526_(currentDir) * (1 - cos));
        return term1.m_82549_(term2).m_82549_(term3).m_82541_();
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:calcite"));
        Block block = Block.m_49814_(item);
        // When the configured item maps to Blocks.f_50016_, a fixed fallback block is substituted
        // so the motes still have a visual.
        if (block == Blocks.f_50016_) block = Blocks.f_152497_;
        return block.m_49966_();
    }
}
