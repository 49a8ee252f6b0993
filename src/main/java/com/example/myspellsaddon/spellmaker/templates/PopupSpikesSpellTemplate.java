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
 * Scatters several holes around an aimed point. Each hole repeatedly raises a column of frozen
 * block props, hits nearby mobs once, and removes the props.
 */
public class PopupSpikesSpellTemplate implements SpellMakerTemplate {

    // ── Safety caps ───────────────────────────────────────────────────────
    private static final int MAX_HOLES = 10;
    private static final int MAX_ROUNDS = 5;

    @Override
    public String id() {
        return "popup_spikes";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Popup Spikes";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:iron_block", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Pop Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 16F, "Aim Range"),
                ParamDef.floatParam("fieldRadius", 6.0F, "Radius Holes Are Scattered Within"),
                ParamDef.intParam("holeCount", 6, "Number of Holes (capped at 10)"),
                ParamDef.intParam("roundsPerHole", 3, "Pops Per Hole (capped at 5)"),
                ParamDef.intParam("spikeHeight", 2, "Spike Height in Blocks"),
                ParamDef.intParam("initialStaggerTicks", 30, "Max Random Delay Before a Hole's First Pop"),
                ParamDef.intParam("riseTicks", 3, "Ticks the Spike Takes to Pop Up"),
                ParamDef.intParam("activeTicks", 8, "How Long the Spike Stays Up and Dangerous"),
                ParamDef.intParam("retractTicks", 3, "Ticks the Spike Takes to Retract"),
                ParamDef.intParam("gapTicksMin", 15, "Min Gap Before the Same Hole Pops Again"),
                ParamDef.intParam("gapTicksMax", 40, "Max Gap Before the Same Hole Pops Again"),
                ParamDef.floatParam("spikeRadius", 1.1F, "Spike Contact Radius"),
                ParamDef.floatParam("popDamage", 6.0F, "Damage Dealt While a Spike Is Up"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
                
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell override handles the cast, skip everything else.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16F));
        BlockState state = resolveState(values);

        // The hole count and rounds are clamped to 1..MAX, so at least one hole fires at least one
        // pop.
        int holeCount = Math.min(MAX_HOLES, Math.max(1, values.getInt("holeCount", 6)));
        int maxRounds = Math.min(MAX_ROUNDS, Math.max(1, values.getInt("roundsPerHole", 3)));
        float radius = values.getFloat("fieldRadius", 6.0F);
        int stagger = Math.max(0, values.getInt("initialStaggerTicks", 30));

        for (int i = 0; i < holeCount; i++) {
            // Scatter each hole's position across the field.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = level.f_46441_.m_188500_() * radius;
            // The scatter point is raised 2 blocks before groundSnap casts from 2 above it down to
            // 8 below it. That searches roughly 4 above to 6 below the aimed height.
            Vec3 rough = aim.m_82520_(Math.cos(angle) * dist, 2.0, Math.sin(angle) * dist);
            Vec3 holePos = groundSnap(level, caster, rough);

            // Random first-pop stagger so holes don't all erupt in sync.
            int firstDelay = 1 + level.f_46441_.m_188503_(stagger + 1);
            DelayedTaskScheduler.schedule(
                    () -> pop(level, caster, values, state, holePos, 0, maxRounds), firstDelay);
        }
    }

    // ── One Hole's Pop, And Everything Queued From It ─────────────────────
    // Each hole runs its own loop of rounds.  Per round: stagger frozen
    // block props up the column at even intervals so the spike visually
    // rises out of the ground rather than appearing instantly.  After the
    // rise time, a one-shot damage tick hits any mobs within the spike
    // radius.  Then the spike lingers, then the props are despawned,
    // and — after a random gap — this hole pops again.
    private void pop(ServerLevel level, LivingEntity caster, ParamValues values,
            BlockState state, Vec3 holePos, int round, int maxRounds) {
        // Each round schedules the next one, so this is the only stop condition.
        if (!caster.m_6084_() || round >= maxRounds) return;

        int riseTicks = Math.max(1, values.getInt("riseTicks", 3));
        int activeTicks = Math.max(1, values.getInt("activeTicks", 8));
        int retractTicks = Math.max(1, values.getInt("retractTicks", 3));
        int height = Math.max(1, values.getInt("spikeHeight", 2));

        // The list is filled over later ticks by rise and cleared by the retract task; it is
        // shared through the lambdas.
        List<FallingBlockEntity> props = new ArrayList<>();

        // Stagger the rise: spawn one prop per tick-window, building upward.
        rise(level, values, state, holePos, props, 0, height, riseTicks);

        // After the rise completes, damage anything standing in the spike column.
        DelayedTaskScheduler.schedule(() -> {
            // Damage fires at riseTicks, but with taller spikes the rise may not be finished yet,
            // since each step takes at least 1 tick.
            if (!caster.m_6084_()) return;

            float radius = values.getFloat("spikeRadius", 1.1F);
            float damage = values.getFloat("popDamage", 6.0F);
            String school = values.getString("school", "irons_spellbooks:evocation");
            ParticleOptions particle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("particle", "minecraft:crit"));

            if (particle != null) {
                level.m_8767_(particle, holePos.f_82479_, holePos.f_82480_ + height * 0.5, holePos.f_82481_,
                        10, 0.3, 0.4, 0.3, 0.03);
            }

            // Gather mobs within the spike's footprint and hit them once via
            // SpellMakerUtil.applyDamage() — no accumulating "linger" loop,
            // since the spike is over quickly, not sustained.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level,
                    holePos.m_82520_(0, height * 0.5, 0), radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }, riseTicks);

        // Retract: remove props after activeTicks, then this hole's pop is done.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_),
                riseTicks + activeTicks);

        // After retracting, randomly wait before this same hole pops again.
        int gapMin = Math.max(1, values.getInt("gapTicksMin", 15));
        // gapMax is raised to gapMin, so a swapped pair collapses to a fixed gap instead of a
        // negative bound.
        int gapMax = Math.max(gapMin, values.getInt("gapTicksMax", 40));
        int gap = gapMin + level.f_46441_.m_188503_(gapMax - gapMin + 1);
        // The next round starts after the full rise, active, retract and gap cycle. With the
        // defaults this is 3 + 8 + 3 + 15..40, which gives 29..54 ticks.
        int nextDelay = riseTicks + activeTicks + retractTicks + gap;

        DelayedTaskScheduler.schedule(
                () -> pop(level, caster, values, state, holePos, round + 1, maxRounds), nextDelay);
    }

    // Spawns one prop per delay-step from the ground upward, producing the
    // staggered rise.  Each prop is recorded so it can be discarded later.
    private void rise(ServerLevel level, ParamValues values, BlockState state,
            Vec3 holePos, List<FallingBlockEntity> props,
            int builtHeight, int targetHeight, int riseTicks) {
        if (builtHeight >= targetHeight) return;

        props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                level, BlockPos.m_274561_(holePos.f_82479_, holePos.f_82480_ + builtHeight, holePos.f_82481_), state));

        // Integer division spreads the rise over riseTicks with a minimum step of 1. Height 2 with
        // 3 ticks gives 1 tick per prop, and height 5 with 3 ticks gives 1 tick each, so the rise
        // takes 4 ticks.
        int delay = Math.max(1, riseTicks / targetHeight);
        DelayedTaskScheduler.schedule(
                () -> rise(level, values, state, holePos, props,
                        builtHeight + 1, targetHeight, riseTicks),
                delay);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // If nothing solid is within the ray, the unsnapped, raised point is used as is.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(item);
        // An item with no block form maps to air, so a fallback block is substituted.
        if (block == Blocks.f_50016_) block = Blocks.f_50075_;
        return block.m_49966_();
    }
}
