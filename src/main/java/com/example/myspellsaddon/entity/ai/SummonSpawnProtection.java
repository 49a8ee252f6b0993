package com.example.myspellsaddon.entity.ai;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets summons into the world: an entity added between {@link #beginProtectedSpawn()} and
 * {@link #endProtectedSpawn()} joins even when another listener (a spawn-control mod, say) cancels
 * its join. Windows nest.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SummonSpawnProtection {

    /**
     * Every begin needs a matching end, even when the spawn throws. An unmatched begin lets every
     * later cancelled join through.
     */
    private static int openWindows;

    private SummonSpawnProtection() {}

    public static void beginProtectedSpawn() {
        openWindows++;
    }

    public static void endProtectedSpawn() {
        if (openWindows > 0) openWindows--;
    }

    /**
     * LOWEST priority plus cancelled events means this runs after other listeners and can undo
     * their cancel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (openWindows > 0 && event.isCanceled()) event.setCanceled(false);
    }
}
