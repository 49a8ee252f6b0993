package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Temporary ground changes: blocks are swapped for a chosen block, remembered, and put back later.
 */
public final class GroundTransformUtil {

    /** How far below the centre the floor is looked for. */
    private static final int FLOOR_SEARCH_DEPTH = 4;

    /** A block that was changed, and what it was before. */
    public record SavedBlock(BlockPos pos, BlockState original) {}

    /** What a held patch does every pulse: {@code age} is the ticks since the patch started. */
    @FunctionalInterface
    public interface Pulse {
        void pulse(ServerLevel level, LivingEntity caster, Vec3 center, float radius, int age);
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private GroundTransformUtil() {}

    /**
     * Sets the block at {@code pos} to {@code state}, remembering what was there in {@code saved}.
     * A position already saved keeps its first original; a block that already is {@code state}
     * is left alone.
     *
     * @return true when the block was changed
     */
    public static boolean convertOne(ServerLevel level, BlockPos pos, BlockState state, List<SavedBlock> saved) {
        BlockState before = level.m_8055_(pos);
        // A block that already is the patch block is not saved, so a revert never rewrites it.
        if (before == state) return false;
        boolean known = false;
        // Each position is saved once. A position converted again, after something else changed it
        // back, keeps its first original, and that is what the revert restores.
        for (SavedBlock s : saved) {
            if (s.pos().equals(pos)) {
                known = true;
                break;
            }
        }
        if (!known) saved.add(new SavedBlock(pos, before));
        level.m_7731_(pos, state, 3);
        return true;
    }

    /** Puts every saved block back, the latest change first, and empties the list. */
    public static void revert(ServerLevel level, List<SavedBlock> saved) {
        // Each position is in the list once, so one write per entry restores it.
        for (int i = saved.size() - 1; i >= 0; i--) {
            SavedBlock s = saved.get(i);
            level.m_7731_(s.pos(), s.original(), 3);
        }
        // Emptied so that a second revert, or a later reuse of the list, writes nothing stale.
        saved.clear();
    }

    /**
     * A floor patch of {@code state} around {@code center}: it grows from the middle to
     * {@code radius} in {@code growSteps} steps {@code growInterval} ticks apart, changing at most
     * {@code maxBlocks} floor blocks, holds for {@code holdTicks} once grown, then reverts. From the
     * first tick until the revert, {@code pulse} runs every {@code tickInterval} ticks with the
     * patch's centre on the floor and its current radius. The patch reverts at once when the caster
     * dies.
     */
    public static void growHoldRevert(ServerLevel level, LivingEntity caster, Vec3 center, float radius, int maxBlocks,
            BlockState state, int growSteps, int growInterval, int holdTicks, int tickInterval, Pulse pulse) {
        // Each count and interval is at least 1, so currentRadius never divides by zero and run
        // never takes a modulo by zero. maxBlocks is not clamped: 0 or less changes no block.
        Patch patch = new Patch(level, caster, center, radius, maxBlocks, state, Math.max(1, growSteps),
                Math.max(1, growInterval), Math.max(1, holdTicks), Math.max(1, tickInterval), pulse);
        patch.run();
    }

    /** The top solid block of the column at (x, z), searched down from {@code fromY}; null if none near. */
    private static BlockPos floorBelow(ServerLevel level, int x, int fromY, int z) {
        // Checks five layers, fromY down to fromY - 4, top first, so the highest match in the
        // column wins.
        for (int y = fromY; y >= fromY - FLOOR_SEARCH_DEPTH; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) return pos;
        }
        return null;
    }

    /** One running patch, one step a tick. */
    private static final class Patch implements Runnable {
        private final ServerLevel level;
        private final LivingEntity caster;
        private final Vec3 floorCenter;
        private final int cx, cy, cz;
        private final float radius;
        private final int maxBlocks;
        private final BlockState state;
        private final int growSteps, growInterval, holdTicks, tickInterval;
        private final Pulse pulse;
        private final List<SavedBlock> saved = new ArrayList<>();
        private int age;
        private int grown;

        Patch(ServerLevel level, LivingEntity caster, Vec3 center, float radius, int maxBlocks, BlockState state,
                int growSteps, int growInterval, int holdTicks, int tickInterval, Pulse pulse) {
            this.level = level;
            this.caster = caster;
            // Floor, not a cast: x = -0.5 gives column -1, where a cast would give 0.
            this.cx = (int) Math.floor(center.f_82479_);
            this.cy = (int) Math.floor(center.f_82480_);
            this.cz = (int) Math.floor(center.f_82481_);
            BlockPos floor = floorBelow(level, cx, cy, cz);
            // The centre sits on top of the floor block, with x and z kept unrounded. With no
            // floor near, the centre is used as given.
            this.floorCenter = floor == null ? center : new Vec3(center.f_82479_, floor.m_123342_() + 1, center.f_82481_);
            this.radius = radius;
            this.maxBlocks = maxBlocks;
            this.state = state;
            this.growSteps = growSteps;
            this.growInterval = growInterval;
            this.holdTicks = holdTicks;
            this.tickInterval = tickInterval;
            this.pulse = pulse;
        }

        private float currentRadius() {
            // With radius 6 and growSteps 3, the steps give 2, 4 and 6.
            return radius * grown / growSteps;
        }

        @Override
        public void run() {
            // Example: 3 steps 5 ticks apart grow at ages 0, 5 and 10, so growEnd is 10. With
            // holdTicks 20 the patch reverts at age 31.
            int growEnd = (growSteps - 1) * growInterval;
            // Checked before growing, so a dead or missing caster's patch reverts without another
            // step or pulse.
            if (caster == null || !caster.m_6084_() || age > growEnd + holdTicks) {
                revert(level, saved);
                return;
            }
            // At most one step a tick. Step n starts once age reaches n * growInterval, and the
            // first starts at age 0.
            if (grown < growSteps && age >= grown * growInterval) {
                grown++;
                grow(currentRadius());
            }
            // Runs at age 0 too, after the first step, so the first pulse already sees radius /
            // growSteps.
            if (age % tickInterval == 0) pulse.pulse(level, caster, floorCenter, currentRadius(), age);
            age++;
            DelayedTaskScheduler.schedule(this, 1);
        }

        /** Changes the floor blocks within {@code r} of the centre, nearest first, up to the block limit. */
        private void grow(float r) {
            int reach = (int) Math.ceil(r);
            List<int[]> offsets = new ArrayList<>();
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // Integer offsets against a float radius: with r = 2.5 (6.25), (2, 1) at 5 is
                    // in and (2, 2) at 8 is out.
                    if (dx * dx + dz * dz <= r * r) offsets.add(new int[]{dx, dz});
                }
            }
            // List.sort is stable, so equal distances keep scan order. Nearest first means the
            // block cap trims the outer ring and keeps the patch round.
            offsets.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
            for (int[] o : offsets) {
                // The cap counts blocks saved by earlier steps too, so the whole patch never
                // changes more than maxBlocks blocks.
                if (saved.size() >= maxBlocks) return;
                BlockPos floor = floorBelow(level, cx + o[0], cy, cz + o[1]);
                // The search starts from the centre's height in every column, so a column with no
                // floor within five layers below it is skipped and uses none of the cap.
                if (floor != null) convertOne(level, floor, state, saved);
            }
        }
    }
}
