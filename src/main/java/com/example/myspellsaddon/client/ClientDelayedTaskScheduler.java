package com.example.myspellsaddon.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs a task once, on the client, after a number of client ticks.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientDelayedTaskScheduler {

    private static final class Task {
        final Runnable action;
        int ticksLeft;

        Task(Runnable action, int ticksLeft) {
            this.action = action;
            this.ticksLeft = ticksLeft;
        }
    }

    private static final List<Task> TASKS = new ArrayList<>();

    private ClientDelayedTaskScheduler() {}

    /** Runs {@code action} at the end of the client tick {@code delayTicks} ticks from now (at least one). */
    public static void schedule(Runnable action, int delayTicks) {
        TASKS.add(new Task(action, Math.max(1, delayTicks)));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TASKS.isEmpty()) return;
        List<Task> due = new ArrayList<>();
        TASKS.removeIf(t -> {
            if (--t.ticksLeft > 0) return false;
            due.add(t);
            return true;
        });
        for (Task t : due) t.action.run();
    }
}
