/*
 * Throws a dice roll grenade by using the item in the main hand and checks the whole arc: the use
 * does not fail and consumes one of two grenades, and exactly the spawned
 * DiceRollGrenadeProjectile is linked back to the thrower. Once it is removed, the zombie near its
 * landing point is hurt while the thrower is untouched. The same stack is then used again by a
 * creative player, whose count must stay at one.
 */
package com.example.myspellsaddon.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.example.myspellsaddon.HostSupport;
import com.example.myspellsaddon.registry.ModItems;
import host.GameHost;
import java.io.File;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiceRollGrenadeTest {
    @TempDir
    File dir;

    @Test
    void usingTheItemThrowsAGrenadeThatBlowsUpWhereItLands() {
        GameHost host = HostSupport.start(dir);
        ServerPlayer player = host.join("Thrower", false);
        Mob zombie = HostSupport.spawn(host, "zombie", 0.5, 2.0);
        player.lookAt(new Vec3(0.5, 0, 0.6));
        ItemStack stack = new ItemStack(ModItems.DICE_ROLL_GRENADE.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);

        // The item's use handler is called directly with the overworld, the player and the hand,
        // as a right click would, so the stack count afterwards shows what the use consumed.
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(host.overworld, player, InteractionHand.MAIN_HAND);
        assertNotEquals(InteractionResultHolder.Result.FAIL, result.m_19089_());
        assertEquals(1, stack.m_41613_(), "one grenade used");
        DiceRollGrenadeProjectile grenade = (DiceRollGrenadeProjectile) host.overworld.allEntities().stream()
                .filter(e -> e instanceof DiceRollGrenadeProjectile).findFirst().orElseThrow();
        assertSame(player, grenade.m_19749_());

        // Ticks until the grenade is removed, capped at 220 so a grenade that never detonates
        // fails the assertion below instead of hanging the test.
        for (int i = 0; i < 220 && !grenade.m_213877_(); i++) host.tick();
        assertTrue(grenade.m_213877_(), "it explodes after its bounces or its lifetime");
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the zombie where it landed is hurt");
        assertEquals(player.m_21233_(), player.m_21223_(), "the thrower is not hurt by their own grenade");

        host.setCreative(player, true);
        stack.m_41720_().m_7203_(host.overworld, player, InteractionHand.MAIN_HAND);
        assertEquals(1, stack.m_41613_(), "a creative player keeps the grenade");
    }
}
