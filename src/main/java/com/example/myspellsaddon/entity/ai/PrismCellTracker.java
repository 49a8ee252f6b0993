/*
 * Keeps a list of timed box-shaped cells and, on each server tick, turns back projectiles near a
 * cell's walls that are moving outward. register adds a cell. onServerTick first counts every cell
 * down and drops expired ones. It then queries the projectiles in each remaining cell's box,
 * widened by MARGIN, and passes each one to bounceIfNeeded.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reverses the velocity of any projectile that nears the bounds of an active prism cell.
 * Bounces only along axes where the projectile is currently moving outward.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrismCellTracker {

    private PrismCellTracker() {}

    /**
     * Each cell keeps its own level, so cells in different levels are handled side by side.
     * ticksRemaining is a one-element array changed in place.
     */
    private record Cell(ServerLevel level, Vec3 min, Vec3 max, int[] ticksRemaining) {}

    private static final List<Cell> ACTIVE = new ArrayList<>();
    private static final double MARGIN = 0.6; // bounce when projectile reaches within this distance of bound

    public static void register(ServerLevel level, Vec3 min, Vec3 max, int durationTicks) {
        // min and max are stored as given, and the bounce checks treat min as the lower corner on
        // every axis.
        ACTIVE.add(new Cell(level, min, max, new int[]{Math.max(1, durationTicks)}));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // Expired cells are dropped before any bouncing, so a cell registered with 1 tick is
        // removed on its first end-phase tick without ever bouncing a projectile.
        ACTIVE.removeIf(cell -> { cell.ticksRemaining()[0]--; return cell.ticksRemaining()[0] <= 0; });
        if (ACTIVE.isEmpty()) return;

        for (Cell cell : ACTIVE) {
            // The query box reaches MARGIN past every wall, so projectiles just outside a wall are
            // found as well. For walls at x 0 and 10, it spans -0.6 to 10.6.
            AABB queryBox = new AABB(
                    cell.min().f_82479_ - MARGIN, cell.min().f_82480_ - MARGIN, cell.min().f_82481_ - MARGIN,
                    cell.max().f_82479_ + MARGIN, cell.max().f_82480_ + MARGIN, cell.max().f_82481_ + MARGIN);
            for (Projectile projectile : cell.level().m_6443_(Projectile.class, queryBox, p -> true)) {
                bounceIfNeeded(projectile, cell.min(), cell.max());
            }
        }
    }

    private static void bounceIfNeeded(Projectile projectile, Vec3 min, Vec3 max) {
        Vec3 vel = projectile.m_20184_();
        double x = vel.f_82479_, y = vel.f_82480_, z = vel.f_82481_;
        boolean changed = false;
        // An axis is flipped only when the motion points toward a wall within MARGIN. With max x
        // at 10, a projectile at x 9.5 moving in +x turns to -x, while one at 9.5 moving in -x is
        // left alone.
        if (x > 0 && projectile.m_20185_() >= max.f_82479_ - MARGIN) { x = -Math.abs(x); changed = true; }
        else if (x < 0 && projectile.m_20185_() <= min.f_82479_ + MARGIN) { x = Math.abs(x); changed = true; }
        if (y > 0 && projectile.m_20186_() >= max.f_82480_ - MARGIN) { y = -Math.abs(y); changed = true; }
        else if (y < 0 && projectile.m_20186_() <= min.f_82480_ + MARGIN) { y = Math.abs(y); changed = true; }
        if (z > 0 && projectile.m_20189_() >= max.f_82481_ - MARGIN) { z = -Math.abs(z); changed = true; }
        else if (z < 0 && projectile.m_20189_() <= min.f_82481_ + MARGIN) { z = Math.abs(z); changed = true; }
        // Velocity is written only when some axis flipped. Only the signs of the flipped axes
        // change, so the speed is kept.
        if (changed) projectile.m_20334_(x, y, z);
    }
}
