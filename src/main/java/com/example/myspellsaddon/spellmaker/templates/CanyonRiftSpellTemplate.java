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
 * Canyon Rift — a seam opens along a straight line ahead of the caster's horizontal facing
 * (length capped at {@link #MAX_LENGTH}), throwing up a ridge wall of column-segments to either side.
 * Each column grounds to the terrain below it, so the rift follows ground that rises and falls
 * along its run instead of floating.
 *
 * It forms in stages: over {@code formTicks} it extends a few columns per step. Every wall
 * segment and the seam floor are frozen falling-block props. As each column opens, targets in
 * the seam take crushing damage + Slowness + Mining Fatigue; once fully formed the rift holds for
 * {@code holdTicks} before the props are removed. Dust drifts off the ridge tops while it holds.
 * It is positional, not a channeled follow.
 */
public class CanyonRiftSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_LENGTH = 20;

    @Override public String id() { return "canyon_rift"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Canyon Rift"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobbled_deepslate", "Ridge Wall Block Visual"),
                ParamDef.itemParam("seamBlockVisual", "minecraft:dripstone_block", "Seam Floor Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Falling Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startDistance", 2.0F, "Distance Ahead the Rift Starts"),
                ParamDef.intParam("length", 10, "Rift Length in Blocks (capped at 20)"),
                ParamDef.floatParam("seamWidth", 1.5F, "Half-Width of the Central Seam"),
                ParamDef.intParam("minWallHeight", 2, "Minimum Ridge Column Height"),
                ParamDef.intParam("maxWallHeight", 5, "Maximum Ridge Column Height"),
                ParamDef.intParam("formTicks", 10, "Ticks the Rift Takes to Open"),
                ParamDef.floatParam("groundSnap", 4.0F, "How Far Down to Search for Ground Per Column"),
                ParamDef.floatParam("seamThickness", 1.0F, "Central Seam Collision Thickness"),
                ParamDef.floatParam("crushDamage", 10.0F, "Damage in the Seam as the Plates Grind"),
                ParamDef.intParam("staggerTicks", 60, "Slowness / Mining Fatigue Duration on Crush"),
                ParamDef.intParam("holdTicks", 60, "How Long the Walls Hold Before Collapsing"),
                ParamDef.floatParam("dustAmount", 1.0F, "Falling Dust Density"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A caster looking straight up or down has a near-zero horizontal facing. Normalising it
        // would divide by about zero, so the run falls back to +Z.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // "Right" axis is perpendicular to the run, so a column's two halves flank the centre seam.
        Vec3 right = new Vec3(-flat.f_82481_, 0, flat.f_82479_);

        Vec3 start = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_())
                .m_82549_(flat.m_82490_(v.getFloat("startDistance", 2.0F)));

        BlockState ridgeState = resolveState(v, "blockVisual", "minecraft:cobbled_deepslate", Blocks.f_152551_);
        BlockState seamState = resolveState(v, "seamBlockVisual", "minecraft:dripstone_block", Blocks.f_152537_);

        // Length is clamped to 1..MAX_LENGTH, so a zero or negative value still builds one column
        // and the arrays are never empty.
        int length = Math.min(MAX_LENGTH, Math.max(1, v.getInt("length", 10)));
        int minH = Math.max(1, v.getInt("minWallHeight", 2));
        int maxH = Math.max(minH, v.getInt("maxWallHeight", 5));

        // Per-column ridge height for each side, rolled once up front.
        int[] leftH = new int[length];
        int[] rightH = new int[length];
        for (int i = 0; i < length; i++) {
            // Heights fall in minH..maxH inclusive. maxH is clamped to at least minH, so the bound
            // passed to the random call is always 1 or more.
            leftH[i] = minH + level.f_46441_.m_188503_(maxH - minH + 1);
            rightH[i] = minH + level.f_46441_.m_188503_(maxH - minH + 1);
        }

        List<FallingBlockEntity> props = new ArrayList<>();
        List<Vec3> dustAnchors = new ArrayList<>();
        form(level, caster, v, start, flat, right, ridgeState, seamState, leftH, rightH,
                props, dustAnchors, 0, length);
    }

    /** Stage-forms the rift: extends a few columns per step until full length, then holds. */
    private void form(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 start,
                      Vec3 flat, Vec3 right, BlockState ridgeState, BlockState seamState,
                      int[] leftH, int[] rightH, List<FallingBlockEntity> props,
                      List<Vec3> dustAnchors, int builtCols, int length) {
        // This check runs again on every step, so a dead caster stops the rift partway through
        // forming, removing the props it has already spawned.
        if (!caster.m_6084_()) {
            props.forEach(Entity::m_146870_);
            return;
        }

        float seamWidth = v.getFloat("seamWidth", 1.5F);
        float seamThickness = v.getFloat("seamThickness", 1.0F);
        float crushDamage = v.getFloat("crushDamage", 10.0F);
        float snap = Math.max(1.0F, v.getFloat("groundSnap", 4.0F));
        int staggerTicks = Math.max(1, v.getInt("staggerTicks", 60));
        String school = v.getString("school", "irons_spellbooks:nature");
        net.minecraft.core.particles.ParticleOptions particle =
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        float dustAmount = Math.max(0, v.getFloat("dustAmount", 1.0F));

        // How many new columns to open this step (the rest arrive over the remaining steps).
        int formTicks = Math.max(1, v.getInt("formTicks", 10));
        // Ceiling division spreads the run over roughly formTicks steps, one tick apart. Example:
        // length 10, formTicks 4 gives 3 columns per step, opening 3, 3, 3, 1 over four steps.
        // When formTicks exceeds length it floors at 1 column per step.
        int colsPerStep = Math.max(1, (int) Math.ceil(length / (double) formTicks));
        int nextCols = Math.min(length, builtCols + colsPerStep);

        // The seam plate spans 2*floor(seamWidth)+1 cells. The default 1.5 gives 3 cells (-1..1),
        // and any width below 1 gives a single centre cell.
        int halfCells = Math.max(0, (int) Math.floor(seamWidth));

        // Each target is crushed at most once per step.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = builtCols; i < nextCols; i++) {
            Vec3 alongTop = start.m_82549_(flat.m_82490_(i));
            Vec3 leftBase = alongTop.m_82546_(right.m_82490_(seamWidth));
            Vec3 rightBase = alongTop.m_82549_(right.m_82490_(seamWidth));

            // Ground each column to the real surface, then stack its segments from that floor.
            double seamY = groundY(level, caster, alongTop, snap);
            double leftY = groundY(level, caster, leftBase, snap);
            double rightY = groundY(level, caster, rightBase, snap);

            Vec3 seam = new Vec3(alongTop.f_82479_, seamY, alongTop.f_82481_);

            // One ridge half per side; each segment is its own falling-block prop.
            for (int h = 0; h < leftH[i]; h++) {
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(leftBase.f_82479_, leftY + h, leftBase.f_82481_), ridgeState));
            }
            for (int h = 0; h < rightH[i]; h++) {
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(rightBase.f_82479_, rightY + h, rightBase.f_82481_), ridgeState));
            }

            // A one-cell-tall seam plate across the gap between the two ridges.
            for (int c = -halfCells; c <= halfCells; c++) {
                Vec3 f = seam.m_82549_(right.m_82490_(c));
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(f.f_82479_, seamY, f.f_82481_), seamState));
            }

            // Anchors sit at the top of each ridge half, the ground height plus its column height,
            // so the held dust drifts down from the ridge tops.
            dustAnchors.add(new Vec3(leftBase.f_82479_, leftY + leftH[i], leftBase.f_82481_));
            dustAnchors.add(new Vec3(rightBase.f_82479_, rightY + rightH[i], rightBase.f_82481_));

            // A little falling dust per opened column, along each ridge half.
            emitDust(level, particle, dustAmount, new Vec3(leftBase.f_82479_, leftY, leftBase.f_82481_), leftH[i]);
            emitDust(level, particle, dustAmount, new Vec3(rightBase.f_82479_, rightY, rightBase.f_82481_), rightH[i]);

            // Crush everything in the seam as it tears open.
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, seam, Math.max(seamThickness, seamWidth * 0.5F), caster)) {
                // The hit set is created fresh each step, so a target standing where several
                // columns open in one step is damaged once. The same target can be crushed again
                // on a later step.
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t, crushDamage, school, v);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19599_, staggerTicks, 1, false, true));
                }
            }
        }

        // Only the final step schedules prop removal and starts the dust loop, so every prop added
        // on earlier steps is removed together, hold ticks after the last column opens.
        if (nextCols >= length) {
            // Fully formed: hold, drifting dust from the ridge tops, then remove the props.
            int hold = Math.max(1, v.getInt("holdTicks", 60));
            dust(level, caster, v, particle, dustAnchors, 0, hold);
            DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), hold);
        } else {
            // Each later step is a fresh one-tick delayed call that reuses the same props,
            // dustAnchors and height arrays. If the caster dies, the next step removes the props
            // already spawned and returns early.
            DelayedTaskScheduler.schedule(() -> form(level, caster, v, start, flat, right, ridgeState,
                    seamState, leftH, rightH, props, dustAnchors, nextCols, length), 1);
        }
    }

    /** Slow falling dust drifting down off the ridge tops once the rift has fully formed. */
    private void dust(ServerLevel level, LivingEntity caster, ParamValues v,
                      net.minecraft.core.particles.ParticleOptions particle, List<Vec3> anchors,
                      int age, int hold) {
        if (particle == null || anchors.isEmpty() || age >= hold || !caster.m_6084_()) return;
        float dustAmount = Math.max(0, v.getFloat("dustAmount", 1.0F));
        // About a quarter of the anchors emit each pulse, scaled by dustAmount, with at least one
        // pick. Example: 20 columns give 40 anchors, so 10 picks at dustAmount 1.
        int picks = Math.max(1, (int) (anchors.size() * 0.25 * dustAmount));
        for (int k = 0; k < picks; k++) {
            Vec3 a = anchors.get(level.f_46441_.m_188503_(anchors.size()));
            level.m_8767_(particle,
                    a.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    a.f_82480_ - level.f_46441_.m_188500_() * 1.5,
                    a.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    0, 0, -0.18, 0, 0.12);
        }
        // This re-arms every 5 ticks until age reaches hold, so the dust lasts about as long as
        // the props.
        DelayedTaskScheduler.schedule(() -> dust(level, caster, v, particle, anchors, age + 5, hold), 5);
    }

    /** A small burst of falling dust over one half of the ridge. */
    private void emitDust(ServerLevel level, net.minecraft.core.particles.ParticleOptions particle,
                          float dustAmount, Vec3 base, int wallHeight) {
        if (particle == null || dustAmount <= 0) return;
        // There are at least 3*dustAmount particles with a floor of one. The early return above
        // already covers a zero amount.
        int n = Math.max(1, (int) (3 * dustAmount));
        for (int d = 0; d < n; d++) {
            double hy = base.f_82480_ + level.f_46441_.m_188500_() * wallHeight;
            level.m_8767_(particle,
                    base.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.5,
                    hy,
                    base.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.5,
                    0, 0, -0.15, 0, 0.1);
        }
    }

    /**
     * Settle-to-ground for a column: cast a ray from 3 blocks above the column down to {@code snap}
     * blocks below it, so the wall follows the terrain's rise and fall instead of hovering or sinking.
     * Falls back to the column's own height if there is no ground in range (e.g. over a ledge).
     */
    private static double groundY(ServerLevel level, LivingEntity caster, Vec3 col, float snap) {
        Vec3 from = new Vec3(col.f_82479_, col.f_82480_ + 3.0, col.f_82481_);
        Vec3 to = new Vec3(col.f_82479_, col.f_82480_ - snap, col.f_82481_);
        // The ray starts 3 blocks above the column, so ground a little higher than the caster is
        // still found. Fluids are ignored, so columns settle on the bed under water.
        HitResult hr = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_().f_82480_ : col.f_82480_;
    }

    private static BlockState resolveState(ParamValues v, String key, String def, net.minecraft.world.level.block.Block fallback) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation(key, def));
        net.minecraft.world.level.block.Block block = net.minecraft.world.level.block.Block.m_49814_(item);
        // A non-block item resolves to air. In that case this falls back to the template's default
        // block so the props are never air.
        if (block == Blocks.f_50016_) block = fallback;
        return block.m_49966_();
    }
}
