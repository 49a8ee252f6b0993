/*
 * Casts a level wave of rubble that rolls forward across the ground. cast finds a horizontal
 * travel direction and its sideways perpendicular. It snaps a start point 1.5 blocks ahead down to
 * the ground, resolves the prop block, and calls advance with zero distance travelled. Each
 * advance call draws one row of frozen falling-block props, a dust line and a damage sweep. It
 * then schedules removal of that row's props and, one tick later, the next call further along. The
 * chain ends when the travelled distance reaches the clamped maximum or the caster check fails,
 * and ParamValues is re-read on every row.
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
 * Landslide -- a wave of rubble rolls forward from just in front of you: each wave-front spawns a row of frozen
 * falling-block props across the line, the wave damages and slows anything it sweeps, and the front advances by
 * the travel speed every tick until it reaches the travel distance.
 */
public class LandslideSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for travelDistance; cast clamps the parameter into 1..MAX_DISTANCE, so a request
     * of 50 still stops at 20.
     */
    private static final int MAX_DISTANCE = 20;
    /**
     * Upper bound for waveWidthHalf; with the 0..MAX_WIDTH clamp a row holds at most 2 * 6 + 1 =
     * 13 props.
     */
    private static final int MAX_WIDTH = 6;

    @Override
    public String id() {
        return "landslide";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Landslide";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:gravel", "Rubble Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("travelDistance", 14, "Travel Distance (capped at " + MAX_DISTANCE + ")"),
                ParamDef.intParam("waveWidthHalf", 3, "Half-Width of the Wave (capped at " + MAX_WIDTH + ")"),
                ParamDef.floatParam("travelSpeed", 0.8f, "Travel Speed (blocks/tick)"),
                ParamDef.intParam("rowLingerTicks", 4, "How Long Each Row's Props Stay Visible"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Wave Contact Thickness"),
                ParamDef.floatParam("waveDamage", 5.0f, "Damage as the Wave Sweeps Through"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // p is an ArrayList copy because List.of returns an unmodifiable list, so the shared
        // spell-only parameters can be appended after the template's own.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, none of the wave logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        Vec3 look = caster.m_20154_();
        // Keeps the x and z parts of the look vector and drops the vertical one, so the wave
        // travels level when the caster aims up or down.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A near-vertical aim leaves a flattened vector below 1.0E-4, too small to give a
        // direction, so +Z is used instead.
        Vec3 along = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Quarter turn in the horizontal plane: (x, 0, z) becomes (-z, 0, x), e.g. along (0, 0, 1)
        // gives right (-1, 0, 0); the dot product is zero, so rows run across the direction of
        // travel.
        Vec3 right = new Vec3(-along.f_82481_, 0, along.f_82479_);
        // The first row sits 1.5 blocks along the travel direction from the caster's position,
        // snapped down to the surface below.
        Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(along.m_82490_(1.5)));
        BlockState state = resolveState(values);

        advance(level, caster, values, start, along, right, state,
                0.0, Math.min(MAX_DISTANCE, Math.max(1, values.getInt("travelDistance", 14))));
    }

    private void advance(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 along,
                         Vec3 right, BlockState state, double traveled, int maxDistance) {
        // The check runs before anything is spawned, so rows are drawn only while traveled is
        // below maxDistance. With distance 14 and speed 0.8, rows appear at 0, 0.8, ..., 13.6 (18
        // rows), and the call at 14.4 stops.
        if (!caster.m_6084_() || traveled >= maxDistance) {
            return;
        }
        Vec3 rowCenter = start.m_82549_(along.m_82490_(traveled));
        // Clamped into 0..MAX_WIDTH; 0 gives a single prop on the centre line, the default 3 gives
        // columns -3..3, seven props.
        int halfWidth = Math.min(MAX_WIDTH, Math.max(0, values.getInt("waveWidthHalf", 3)));

        List<FallingBlockEntity> rowProps = new ArrayList<>();
        for (int c = -halfWidth; c <= halfWidth; c++) {
            // Each column is snapped to the ground separately, so a row follows uneven terrain
            // instead of staying at rowCenter's height.
            Vec3 col = groundSnap(level, caster, rowCenter.m_82549_(right.m_82490_(c)));
            rowProps.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(col.f_82479_, col.f_82480_, col.f_82481_), state));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:poof"));
        // The particle line and the collision line share these two ends, so the visible dust
        // matches the strip that deals damage.
        Vec3 leftEnd = rowCenter.m_82546_(right.m_82490_(halfWidth));
        Vec3 rightEnd = rowCenter.m_82549_(right.m_82490_(halfWidth));
        if (particle != null) {
            // At least four particles; with halfWidth 3 the count is 6.
            SpellMakerUtil.spawnParticleLine(level, particle, leftEnd, rightEnd, Math.max(4, halfWidth * 2));
        }

        // Thickness is floored at 0.1 and stagger at 1 tick, so zero or negative settings still
        // give a usable value.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.0f));
        float damage = values.getFloat("waveDamage", 5.0f);
        int stagger = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:nature");
        // Each target is hit at most once per row.
        Set<LivingEntity> hit = new HashSet<>();
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, leftEnd, rightEnd, caster, thickness)) {
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                // Applies effect f_19597_ at amplifier 1 for stagger ticks; a target swept by
                // successive rows receives it again from each row.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stagger, 1, false, true));
            }
        }

        int linger = Math.max(1, values.getInt("rowLingerTicks", 4));
        // Only this row's props are captured; each gets m_146870_ after linger ticks (minimum 1),
        // so with one row per tick and linger 4 about four rows are visible at once.
        DelayedTaskScheduler.schedule(
                () -> rowProps.forEach(Entity::m_146870_), linger);

        double speed = Math.max(0.1, values.getFloat("travelSpeed", 0.8f));
        // Next row one tick later at traveled + speed; speed is floored at 0.1, so even the
        // 20-block cap needs about 200 calls at most.
        DelayedTaskScheduler.schedule(
                () -> advance(level, caster, values, start, along, right, state, traveled + speed, maxDistance), 1);
    }

    /**
     * Block-collider ray from 2 above the point to 8 below, ignoring fluids; a miss keeps the
     * point unchanged, otherwise the hit location is returned.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0),
                point.m_82520_(0, -8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() == HitResult.Type.MISS ? point : hr.m_82450_();
    }

    /**
     * Maps the chosen item to its block, falls back to Blocks.f_49994_ when that block is
     * Blocks.f_50016_, and returns the block's default state.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:gravel"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_49994_;
        }
        return block.m_49966_();
    }
}
