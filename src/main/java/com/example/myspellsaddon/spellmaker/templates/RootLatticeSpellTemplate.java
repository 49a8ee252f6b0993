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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Root Lattice (SUMMON) — branching root tendrils that grow outward from the caster and re-fork
 * every growth round into a wider web.
 *
 * <p>The cast spawns {@code initialTipCount} root tips at the caster, each heading in a random
 * horizontal direction. Every round each tip grows one segment of {@code segmentLength} blocks,
 * nudged by up to {@code verticalJitter} vertically and optionally {@code groundSnap}ped onto the
 * surface below. Each segment is drawn as a particle line and swept for living entities with a thick
 * line probe ({@code collisionThickness}); an entity is damaged at most once per round. Each tip then
 * re-forks into {@code branchesPerFork} child tips at its end point, deviating up to
 * {@code forkSpreadDegrees} from its heading, with damage multiplied by {@code damageFalloff}.
 * {@code maxActiveTips} caps how many tips the next round may have. Rounds repeat
 * {@code reforkGenerations} times, {@code reforkDelayTicks} apart via {@link DelayedTaskScheduler},
 * and stop early if the caster dies.
 */
public class RootLatticeSpellTemplate implements SpellMakerTemplate {

    /** One active root front: a live position, the current growth heading, and this strand's own damage. */
    private record Tip(Vec3 position, Vec3 direction, float damage) {}

    @Override public String id() { return "root_lattice"; }

    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override public String displayName() { return "Root Lattice"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul", "Root Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("initialTipCount", 4, "Starting Root Count"),
                ParamDef.floatParam("segmentLength", 2f, "Length Per Growth Round"),
                ParamDef.floatParam("verticalJitter", 0.3f, "Max Random Vertical Deviation Per Segment"),
                ParamDef.floatParam("groundSnap", 2f, "How Far Down Each Segment Snaps to Ground (0 = off)"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Root Contact Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("segmentDamage", 4f, "Damage Per Segment"),
                ParamDef.intParam("branchesPerFork", 2, "New Tips Per Re-Fork"),
                ParamDef.intParam("reforkGenerations", 5, "Total Growth Rounds"),
                ParamDef.intParam("reforkDelayTicks", 15, "Ticks Between Growth Rounds"),
                ParamDef.floatParam("forkSpreadDegrees", 60f, "Max Angle a New Tip Deviates From Its Parent"),
                ParamDef.floatParam("damageFalloff", 0.85f, "Damage Multiplier Per Growth Round"),
                ParamDef.intParam("maxActiveTips", 40, "Max Concurrent Tips (older growth stops forking past this)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 origin = caster.m_20182_();

        // At least one tip is always seeded, so a zero or negative count still grows one root
        // instead of casting nothing.
        int initialTipCount = Math.max(1, values.getInt("initialTipCount", 4));
        float segmentDamage = values.getFloat("segmentDamage", 4f);

        // Start each tip at the caster, heading in a random direction on the horizontal plane.
        RandomSource random = level.f_46441_;
        List<Tip> tips = new ArrayList<>();
        for (int i = 0; i < initialTipCount; i++) {
            // The angle is uniform over a full turn (0 to 2π), and the direction has unit length
            // with zero y, so segmentLength is the exact horizontal step.
            double theta = random.m_188500_() * Math.PI * 2d;
            Vec3 dir = new Vec3(Math.cos(theta), 0, Math.sin(theta));
            tips.add(new Tip(origin, dir, segmentDamage));
        }

        // Clamped to one so a cast always runs at least the first round, which happens
        // immediately; later rounds wait reforkDelayTicks each.
        int reforkGenerations = Math.max(1, values.getInt("reforkGenerations", 5));
        int reforkDelayTicks = Math.max(1, values.getInt("reforkDelayTicks", 15));
        // The first round runs synchronously within the cast; only later rounds go through the
        // scheduler.
        growRound(level, caster, values, tips, reforkGenerations, reforkDelayTicks);
    }

    /**
     * Runs one growth round, then schedules the next with the child tips. Parameters are re-read
     * every round from the same values object, so each round uses whatever it holds at that time.
     */
    private void growRound(ServerLevel level, LivingEntity caster, ParamValues values,
                           List<Tip> tips, int roundsRemaining, int reforkDelayTicks) {
        // Stop if the caster died, the rounds ran out, or there are no tips left to grow.
        if (!caster.m_6084_() || roundsRemaining <= 0 || tips.isEmpty()) return;

        float segmentLength = values.getFloat("segmentLength", 2f);
        float verticalJitter = values.getFloat("verticalJitter", 0.3f);
        // Negative values are treated as zero, which turns snapping off rather than scanning
        // upward.
        float groundSnap = Math.max(0f, values.getFloat("groundSnap", 2f));
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
        // At least one child per tip, so the lattice never dies out by forking into nothing before
        // the rounds run out.
        int branchesPerFork = Math.max(1, values.getInt("branchesPerFork", 2));
        float forkSpreadDegrees = values.getFloat("forkSpreadDegrees", 60f);
        float damageFalloff = values.getFloat("damageFalloff", 0.85f);
        int maxActiveTips = Math.max(1, values.getInt("maxActiveTips", 40));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul"));

        RandomSource random = level.f_46441_;
        // Fresh each round: an entity spared by dedup this round can still be hit again in the
        // next one.
        Set<LivingEntity> struckThisRound = new HashSet<>();
        List<Tip> nextGeneration = new ArrayList<>();

        for (Tip tip : tips) {
            // Growth along the tip's current heading, then a small random vertical nudge so the
            // tendril doesn't all line up on the exact same altitude.
            Vec3 end = tip.position().m_82549_(tip.direction().m_82490_(segmentLength));
            // Uniform in [-verticalJitter, +verticalJitter]; with the default 0.3 the end moves up
            // or down by at most 0.3 blocks.
            double jitter = (random.m_188501_() * 2f - 1f) * verticalJitter;
            end = end.m_82520_(0, jitter, 0);

            // Optional slope walk: pull the segment down onto the ground under the new end point.
            if (groundSnap > 0f) {
                end = snapToGround(level, caster, end, groundSnap);
            }

            // Visualize this segment as a particle line along its full length.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, tip.position(), end, 5);
            }

            // Hit detection along the segment, deduplicated across the whole round so overlapping
            // segments never damage the same entity twice in one round.
            List<LivingEntity> inLine = SpellMakerUtil.gatherAlongLine(
                    level, tip.position(), end, caster, thickness);
            for (LivingEntity target : inLine) {
                // Set.add returns false for an entity already struck this round, so a target
                // touched by several segments takes only the first segment's damage.
                if (struckThisRound.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, tip.damage(), school, values);
                }
            }

            // Re-fork: spawn child tips at the segment end with damage scaled by damageFalloff,
            // capped by maxActiveTips so growth doesn't explode.
            if (nextGeneration.size() < maxActiveTips) {
                // Damage compounds per generation: with defaults 4 × 0.85 = 3.4 for the second
                // round, then 2.89, and so on.
                float childDamage = tip.damage() * damageFalloff;
                // The cap is rechecked per child, so the next generation never exceeds
                // maxActiveTips even part-way through one tip's forks.
                for (int i = 0; i < branchesPerFork && nextGeneration.size() < maxActiveTips; i++) {
                    Vec3 childDir = deviateHorizontal(tip.direction(), forkSpreadDegrees, random);
                    nextGeneration.add(new Tip(end, childDir, childDamage));
                }
            }
        }

        // Re-schedule — only roundsRemaining - 1 rounds left after this one.
        DelayedTaskScheduler.schedule(
                () -> growRound(level, caster, values, nextGeneration, roundsRemaining - 1, reforkDelayTicks),
                reforkDelayTicks);
    }

    /**
     * Nudge {@code point} straight down onto the surface with a vertical clip scan from one block
     * above it, reaching at most {@code maxDrop} blocks below it.
     */
    private static Vec3 snapToGround(ServerLevel level, LivingEntity caster, Vec3 point, float maxDrop) {
        // The scan starts one block above the point so an end that jitter pushed slightly into the
        // ground still finds that surface.
        Vec3 from = new Vec3(point.f_82479_, point.f_82480_ + 1, point.f_82481_);
        Vec3 to = new Vec3(point.f_82479_, point.f_82480_ - maxDrop, point.f_82481_);
        HitResult hr = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS
                ? new Vec3(point.f_82479_, hr.m_82450_().f_82480_ + 0.1, point.f_82481_) : point;
    }

    /**
     * Rotate {@code baseDir} around the vertical axis by a random amount up to
     * {@code ±maxDeviationDegrees}. Horizontal-only; vertical wander comes from {@code verticalJitter}.
     */
    private Vec3 deviateHorizontal(Vec3 baseDir, float maxDeviationDegrees, RandomSource random) {
        // Uniform in [-max, +max] degrees; with the default 60 a child turns at most 60 degrees
        // either way.
        double angleDegrees = (random.m_188501_() * 2f - 1f) * maxDeviationDegrees;
        double angleRad = Math.toRadians(angleDegrees);
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        // Standard 2D rotation in the x/z plane; y is dropped, and the result is renormalized so
        // later segments keep the full segmentLength.
        double dx = baseDir.f_82479_ * cos - baseDir.f_82481_ * sin;
        double dz = baseDir.f_82479_ * sin + baseDir.f_82481_ * cos;
        return new Vec3(dx, 0, dz).m_82541_();
    }
}
