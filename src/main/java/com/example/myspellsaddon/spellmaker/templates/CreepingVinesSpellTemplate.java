/*
 * Grows a ground-hugging trail of particles and contact damage from an aimed point, one step per
 * tick. cast flattens the caster's look vector to a horizontal heading and starts one head. grow
 * advances that head, snaps it to the ground, hurts and slows entities at the new point, and
 * schedules its own next step. Branches reuse grow starting from segment zero, and all heads of a
 * cast share one counter array that caps how many are started.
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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Creeping Vines — a root point is placed where the caster aims and a vine head
 * crawls outward from it at ground height, emitting particles and damaging/rooting
 * anything it touches. Heads turn randomly as they grow and may periodically
 * branch into new heads.
 *
 * Each head is processed by scheduling its own continuation via
 * {@link DelayedTaskScheduler#schedule(Runnable, int)} — a cap on the number of
 * heads ({@code maxHeads}) keeps branching from exploding.
 */
public class CreepingVinesSpellTemplate implements SpellMakerTemplate {


    /** Hard upper bounds on the configurable head and segment counts. */
    private static final int MAX_HEADS_CAP = 10;
    private static final int MAX_SEGMENTS_PER_HEAD = 60;

    @Override public String id() { return "creeping_vines"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Creeping Vines"; }

    @Override
    public List<ParamDef> params() {
        // Each key is read again in cast or grow with its own fallback value, so a changed default
        // must be edited in both places.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("vineParticle", "minecraft:spore_blossom_air", "Vine Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range for the Vine Root"),

                ParamDef.floatParam("growPerTick", 0.7f, "Blocks the Head Advances Per Tick"),
                ParamDef.floatParam("wander", 0.25f, "How Much the Head Turns Randomly Per Tick"),

                ParamDef.intParam("segmentsPerHead", 30, "Segments Before a Head Stops"),
                ParamDef.intParam("maxHeads", 4, "Max Simultaneous Crawlers (capped at " + MAX_HEADS_CAP + ")"),

                ParamDef.intParam("branchIntervalTicks", 8, "Ticks Between Branch Attempts"),

                ParamDef.floatParam("vineThickness", 1.0f, "Vine Contact Radius"),
                ParamDef.floatParam("damage", 3.0f, "Thorn Damage Per Contact"),
                ParamDef.floatParam("rootSlow", 0.4f, "Velocity Kept by a Rooted Target (0-1)"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));

        // Optional bound-spell override.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 root = SpellMakerUtil.getTargetedPoint(
                level, caster, values.getFloat("aimRange", 16.0f));
        Vec3 look = caster.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look vector pointing almost straight up or down leaves a near-zero horizontal part, so
        // a squared length under 1.0e-4 falls back to a fixed +Z heading instead.
        dir = dir.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.m_82541_();

        // A one-element array lets every scheduled lambda share the count. It starts at 1 for this
        // head and only increases, so it counts heads started over the whole cast.
        int[] headCount = new int[]{1}; // shared counter so branching respects maxHeads
        grow(level, caster, values, root, dir, 0, headCount);
    }

    private void grow(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 pos, Vec3 dir, int segment, int[] headCount) {
        // Each step re-checks the caster first, so once that check fails every head stops at its
        // next step.
        if (!caster.m_6084_()) return;
        // segmentsPerHead is clamped to 1..60, so 0 becomes 1 and 100 becomes 60. The check runs
        // before any effect, so a head makes exactly segCap steps.
        int segCap = Math.min(MAX_SEGMENTS_PER_HEAD, Math.max(1, values.getInt("segmentsPerHead", 30)));
        if (segment >= segCap) return;

        float grow = values.getFloat("growPerTick", 0.7f);
        float wander = values.getFloat("wander", 0.25f);
        float thickness = values.getFloat("vineThickness", 1.0f);
        float damage = values.getFloat("damage", 3.0f);
        float rootSlow = values.getFloat("rootSlow", 0.4f);
        String school = values.getString("school", "irons_spellbooks:nature");
        var particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("vineParticle", "minecraft:spore_blossom_air"));

        // Wander the direction.
        double turn = (level.f_46441_.m_188500_() - 0.5) * 2.0 * wander;
        // A random draw r gives turn = (r - 0.5) * 2 * wander radians, so r = 0.9 with wander 0.25
        // gives 0.2. The cos/sin terms rotate the heading about the vertical axis by that angle.
        Vec3 turned = new Vec3(
                dir.f_82479_ * Math.cos(turn) - dir.f_82481_ * Math.sin(turn), 0,
                dir.f_82479_ * Math.sin(turn) + dir.f_82481_ * Math.cos(turn)).m_82541_();

        Vec3 next = pos.m_82549_(turned.m_82490_(grow));
        // Keep the vine hugging the ground.
        HitResult down = level.m_45547_(new ClipContext(
                next.m_82520_(0, 2.0, 0), next.m_82520_(0, -4.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The trace spans from 2 blocks above to 4 blocks below the new point. On a miss, next
        // keeps its unsnapped height and the head carries on in the air.
        if (down.m_6662_() != HitResult.Type.MISS) {
            next = down.m_82450_().m_82520_(0, 0.1, 0);
        }

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos, next, 4);

        // Entities are not remembered between steps, so one standing where successive steps land,
        // or where two heads pass, is damaged and slowed each time.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, next, thickness, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Root: scale their horizontal velocity by rootSlow.
            target.m_20256_(target.m_20184_().m_82542_(rootSlow, 1.0, rootSlow));
            target.f_19864_ = true;
        }

        // Branching chance, with a hard cap on total heads.
        int branchInterval = Math.max(1, values.getInt("branchIntervalTicks", 8));
        int maxHeads = Math.min(MAX_HEADS_CAP, Math.max(1, values.getInt("maxHeads", 4)));
        // With the default interval of 8, branch attempts come at segments 8, 16 and 24. Each
        // attempt passes only if the random float is below 0.6 and the counter is below maxHeads.
        if (segment > 0 && segment % branchInterval == 0
                && headCount[0] < maxHeads && level.f_46441_.m_188501_() < 0.6f) {
            headCount[0]++;
            // The branch heads 50 degrees to a randomly chosen side of the already-wandered
            // heading.
            double splitTurn = (level.f_46441_.m_188499_() ? 1 : -1) * Math.toRadians(50.0);
            Vec3 branchDir = new Vec3(
                    turned.f_82479_ * Math.cos(splitTurn) - turned.f_82481_ * Math.sin(splitTurn), 0,
                    turned.f_82479_ * Math.sin(splitTurn) + turned.f_82481_ * Math.cos(splitTurn)).m_82541_();
            // next is reassigned above, so it is copied into an effectively final local that the
            // lambda can capture. continuePos below does the same.
            Vec3 spawnAt = next;
            DelayedTaskScheduler.schedule(
                    () -> grow(level, caster, values, spawnAt, branchDir, 0, headCount), 1);
        }

        Vec3 continuePos = next;
        // The branch above and this continuation both use a delay of 1. The continuation carries
        // the wandered heading forward, so turns accumulate from step to step.
        DelayedTaskScheduler.schedule(
                () -> grow(level, caster, values, continuePos, turned, segment + 1, headCount), 1);
    }
}
