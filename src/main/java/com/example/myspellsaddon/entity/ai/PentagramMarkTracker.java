/*
 * Tracks a capped list of timed marks on living entities. On each server tick a mark draws its
 * rune, may copy itself onto nearby unmarked entities, and deals its damage around the marked
 * entity when its fuse ends. mark adds entries, and onServerTick walks the list backwards.
 * trySpread creates child marks one level deeper, and detonate hands each hit to
 * SpellMakerUtil.applyDamage. The list is the only shared state, and both mark and trySpread
 * compare its size against MAX_TOTAL_MARKS.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-mob Pentagram debuff. While a mob is marked:
 *  - Every 4 ticks a pentagram rune is drawn at its feet.
 *  - Every spread interval, nearby unmarked living entities can be branded up to the
 *    maximum spread depth.
 *  - When the mark's fuse runs out, the mark detonates: deals its damage through
 *    damage-school routing within the detonate radius.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PentagramMarkTracker {

    /** Cap on the *total* number of active marks across the whole server. */
    private static final int MAX_TOTAL_MARKS = 40;

    private PentagramMarkTracker() {}

    /**
     * One mark. The original fuse and spread interval are kept so that children start with full
     * timers rather than the parent's remaining counts.
     */
    private static final class MarkEntry {
        final LivingEntity marked;
        final LivingEntity owner;
        final float damage;
        final float detonateRadius;
        final String school;
        final ParticleOptions particle;
        final float spreadRadius;
        final int maxSpreadDepth;
        final int depth;
        final boolean damageOverTime;
        final int dotDurationTicks;
        final int dotTickInterval;
        final int originalFuseTicks;
        final int originalSpreadIntervalTicks;
        /**
         * These counters are one-element arrays that are changed in place each tick.
         */
        final int[] fuseRemaining;
        final int[] spreadCooldown;
        /** Local counter just for the rune visual. Increments every tick. */
        int visualTick;

        MarkEntry(LivingEntity marked, LivingEntity owner, float damage, float detonateRadius,
                String school, ParticleOptions particle, int fuseTicks, float spreadRadius,
                int spreadIntervalTicks, int maxSpreadDepth, int depth,
                boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
            this.marked = marked;
            this.owner = owner;
            this.damage = damage;
            this.detonateRadius = detonateRadius;
            this.school = school;
            this.particle = particle;
            this.spreadRadius = spreadRadius;
            this.maxSpreadDepth = maxSpreadDepth;
            this.depth = depth;
            this.damageOverTime = damageOverTime;
            this.dotDurationTicks = dotDurationTicks;
            this.dotTickInterval = dotTickInterval;
            // Fuse and interval values below 1 become 1, so a mark with fuse 0 detonates on its
            // first tick.
            this.originalFuseTicks = Math.max(1, fuseTicks);
            this.originalSpreadIntervalTicks = Math.max(1, spreadIntervalTicks);
            this.fuseRemaining = new int[]{originalFuseTicks};
            this.spreadCooldown = new int[]{originalSpreadIntervalTicks};
        }
    }

    private static final List<MarkEntry> ACTIVE = new ArrayList<>();

    public static boolean isMarked(LivingEntity entity) {
        // A linear scan that compares by reference. MAX_TOTAL_MARKS keeps the list to at most 40
        // entries.
        for (MarkEntry entry : ACTIVE) {
            if (entry.marked == entity) return true;
        }
        return false;
    }

    public static void mark(LivingEntity target, LivingEntity owner, float damage, float detonateRadius,
            String school, ParticleOptions particle, int fuseTicks, float spreadRadius,
            int spreadIntervalTicks, int maxSpreadDepth, int depth,
            boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
        // A new mark is dropped without notice when the cap is reached or the target already
        // carries a mark. A target is therefore never marked twice, and the first mark's settings
        // stay.
        if (ACTIVE.size() >= MAX_TOTAL_MARKS) return;
        if (isMarked(target)) return;
        ACTIVE.add(new MarkEntry(target, owner, damage, detonateRadius, school, particle,
                fuseTicks, spreadRadius, spreadIntervalTicks, maxSpreadDepth, depth,
                damageOverTime, dotDurationTicks, dotTickInterval));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // Walking from the end lets ACTIVE.remove(i) run without skipping an entry. Marks that
        // trySpread appends land past i, so they are first ticked on the next server tick.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            MarkEntry entry = ACTIVE.get(i);
            // Death / removed clears the mark with no detonation
            if (!entry.marked.m_6084_() || entry.marked.m_213877_()) {
                ACTIVE.remove(i);
                continue;
            }
            // An entry not in a ServerLevel stays in the list, with neither its visuals nor its
            // timers advancing.
            if (!(entry.marked.m_9236_() instanceof ServerLevel sl)) continue;

            entry.visualTick++;
            // visualTick counts up from 1, so the rune is drawn on ticks 4, 8, 12 and so on.
            if (entry.visualTick % 4 == 0) {
                drawRune(sl, entry.particle, entry.marked.m_20182_(), 0.9);
            }

            entry.spreadCooldown[0]--;
            // The cooldown is reset to the full interval before spreading. With an interval of 20,
            // a spread is tried every 20 ticks while the mark lives.
            if (entry.spreadCooldown[0] <= 0) {
                entry.spreadCooldown[0] = entry.originalSpreadIntervalTicks;
                trySpread(sl, entry);
            }

            entry.fuseRemaining[0]--;
            // The entry is removed before detonate runs, so it no longer counts toward the cap or
            // toward isMarked during the blast.
            if (entry.fuseRemaining[0] <= 0) {
                ACTIVE.remove(i);
                detonate(sl, entry);
            }
        }
    }

    private static void trySpread(ServerLevel sl, MarkEntry entry) {
        // A mark made at depth 0 with maxSpreadDepth 2 can mark children at depth 1, and those can
        // mark at depth 2. Depth-2 marks stop here, so the chain reaches at most maxSpreadDepth
        // levels.
        if (entry.depth >= entry.maxSpreadDepth) return;
        if (ACTIVE.size() >= MAX_TOTAL_MARKS) return;
        Vec3 pos = entry.marked.m_20182_();
        // The search area is a cube with half-width spreadRadius around the marked entity, not a
        // sphere, so its corners reach farther than the radius.
        AABB area = new AABB(
                pos.f_82479_ - entry.spreadRadius, pos.f_82480_ - entry.spreadRadius, pos.f_82481_ - entry.spreadRadius,
                pos.f_82479_ + entry.spreadRadius, pos.f_82480_ + entry.spreadRadius, pos.f_82481_ + entry.spreadRadius);
        List<LivingEntity> candidates = sl.m_6443_(LivingEntity.class, area,
                e -> e != entry.owner && e != entry.marked && e.m_6084_() && !isMarked(e));
        for (LivingEntity fiend : candidates) {
            // The cap is checked again for each candidate because every successful mark makes the
            // list longer.
            if (ACTIVE.size() >= MAX_TOTAL_MARKS) return;
            // Children copy the parent's settings, start with fresh timers from the original fuse
            // and interval, and have a depth one higher.
            mark(fiend, entry.owner, entry.damage, entry.detonateRadius, entry.school, entry.particle,
                    entry.originalFuseTicks, entry.spreadRadius, entry.originalSpreadIntervalTicks,
                    entry.maxSpreadDepth, entry.depth + 1,
                    entry.damageOverTime, entry.dotDurationTicks, entry.dotTickInterval);
        }
    }

    private static void detonate(ServerLevel level, MarkEntry entry) {
        // The blast is centred on the marked entity's position at the moment the fuse ends.
        Vec3 pos = entry.marked.m_20182_();
        if (entry.particle != null) {
            level.m_8767_(entry.particle, pos.f_82479_, pos.f_82480_ + 0.6, pos.f_82481_, 24, 0.5, 0.4, 0.5, 0.04);
        }
        AABB area = new AABB(
                pos.f_82479_ - entry.detonateRadius, pos.f_82480_ - entry.detonateRadius, pos.f_82481_ - entry.detonateRadius,
                pos.f_82479_ + entry.detonateRadius, pos.f_82480_ + entry.detonateRadius, pos.f_82481_ + entry.detonateRadius);
        // The blast uses the same cube shape. The owner is spared but the marked entity is not,
        // and the marked entity is also passed to applyDamage alongside the owner.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != entry.owner && e.m_6084_());
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(level, entry.marked, entry.owner, target,
                    entry.damage, entry.school,
                    entry.damageOverTime, entry.dotDurationTicks, entry.dotTickInterval);
        }
    }

    /** 5-pointed star at ground level. Uses skipping by 2 to draw an actual pentagram. */
    private static void drawRune(ServerLevel level, ParticleOptions particle, Vec3 center, double radius) {
        // With a null particle no rune is drawn, just as detonate skips its burst for a null
        // particle.
        if (particle == null) return;
        Vec3 ground = center.m_82520_(0, 0.05, 0);
        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            // The five points are 72 degrees apart, starting at -90 degrees, so point 0 lies at
            // minus radius on Z.
            double angle = i * (2.0 * Math.PI / 5) - Math.PI / 2; // first point towards -Z
            points[i] = ground.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }
        // Star skip (0→2, 2→4, 4→1, 1→3, 3→0)
        int[] star = {0, 2, 4, 1, 3, 0};
        // Five lines are drawn, each with 5 as the last argument. Joining every second point
        // closes the star back at point 0.
        for (int i = 0; i < star.length - 1; i++) {
            SpellMakerUtil.spawnParticleLine(level, particle, points[star[i]], points[star[i + 1]], 5);
        }
    }
}
