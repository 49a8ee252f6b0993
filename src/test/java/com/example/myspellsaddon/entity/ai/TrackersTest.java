/*
 * Checks the bus each event subscriber is registered on, then drives the guardian link, mirror
 * duel and prism cell trackers with direct damage calls and ticks. Every test starts its own host,
 * and damage comes from the overworld's damage sources, so each health figure is exact.
 */
package com.example.myspellsaddon.entity.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import host.GameHost;
import java.io.File;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackersTest {
    @TempDir
    File dir;
    GameHost host;

    @BeforeEach
    void start() {
        host = HostSupport.start(dir);
    }

    @Test
    void modLoadsWithItsSubscribersOnTheirBuses() {
        assertEquals(Mod.EventBusSubscriber.Bus.FORGE, GameHost.SUBSCRIBERS.get(GuardianLinkTracker.class));
        assertEquals(Mod.EventBusSubscriber.Bus.FORGE, GameHost.SUBSCRIBERS.get(PrismCellTracker.class));
        assertEquals(Mod.EventBusSubscriber.Bus.MOD, GameHost.SUBSCRIBERS.get(com.example.myspellsaddon.client.ScrollIconOverride.class));
    }

    @Test
    void guardianLinkMovesPartOfARealHitToTheProtectorUntilItRunsOut() {
        Mob victim = HostSupport.spawn(host, "zombie", 0, 5);
        Mob protector = HostSupport.spawn(host, "zombie", 3, 5);
        GuardianLinkTracker.link(victim, protector, 0.25f, 5);

        assertTrue(victim.m_6469_(host.overworld.m_269111_().m_269341_(), 8f));
        // With a 0.25 share, the 8 damage splits into 2 for the protector (20 to 18) and 6 for the
        // victim (20 to 14).
        assertEquals(14f, victim.m_21223_(), 1e-4);
        assertEquals(18f, protector.m_21223_(), 1e-4);

        // After 30 ticks the link has run out: a further 4 damage all lands on the victim (14 to
        // 10), while the protector stays at 18.
        host.tick(30);
        victim.m_6469_(host.overworld.m_269111_().m_269341_(), 4f);
        assertEquals(10f, victim.m_21223_(), 1e-4);
        assertEquals(18f, protector.m_21223_(), 1e-4);
    }

    @Test
    void mirrorDuelReflectsAShareOfTheMarkedAttackersHitsOnce() {
        ServerPlayer attacker = host.join("Steve", false);
        Mob victim = HostSupport.spawn(host, "zombie", 0, 5);
        MirrorDuelTracker.mark(attacker, 0.5f, 40);

        victim.m_6469_(host.overworld.m_269111_().m_269104_(attacker, attacker), 6f);
        assertEquals(14f, victim.m_21223_(), 1e-4);
        // The victim takes the full 6 (20 to 14), and half of it, 3, comes back to the marked
        // attacker (20 to 17) a single time rather than bouncing again; particles show the
        // reflection.
        assertEquals(17f, attacker.m_21223_(), 1e-4);
        assertFalse(host.overworld.particles.isEmpty());
    }

    @Test
    void prismCellTurnsBackAProjectileLeavingItsBounds() {
        // A minimal projectile type built on the spot lets the test launch a plain shot without
        // any registered mod entity.
        EntityType<Shot> type = EntityType.Builder.<Shot>m_20704_(Shot::new, MobCategory.MISC).m_20699_(0.25f, 0.25f).m_20712_("shot");
        Shot shot = new Shot(type, host.overworld);
        shot.m_20242_(true);
        shot.m_6034_(4.6, 2, 0);
        shot.m_20334_(0.3, 0, 0);
        host.overworld.m_7967_(shot);
        // The shot starts at x 4.6, heading +0.3 along x toward the cell's +5 wall.
        PrismCellTracker.register(host.overworld, new Vec3(-5, 0, -5), new Vec3(5, 5, 5), 40);

        host.tick();
        // One tick is enough for the cell to turn the x velocity negative.
        assertTrue(shot.m_20184_().f_82479_ < 0, "moving back inward");
    }

    static class Shot extends ThrowableItemProjectile {
        Shot(EntityType<? extends Shot> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }

        @Override
        protected Item m_7881_() {
            return Items.f_42452_;
        }
    }
}
