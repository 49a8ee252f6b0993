package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs a task once, on the client, after a number of client ticks.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientDelayedTaskScheduler {

    /**
     * The queue is static, so every caller's tasks share it.
     */
    private static final DelayedTaskScheduler.Queue TASKS = new DelayedTaskScheduler.Queue();

    private ClientDelayedTaskScheduler() {}

    /** Runs {@code action} at the end of the client tick {@code delayTicks} ticks from now (at least one). */
    public static void schedule(Runnable action, int delayTicks) {
        TASKS.add(action, delayTicks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances the queue, so each task waits exactly one step per client
        // tick.
        if (event.phase == TickEvent.Phase.END) TASKS.tick();
    }
}
