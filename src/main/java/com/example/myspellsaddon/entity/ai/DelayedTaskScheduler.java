package com.example.myspellsaddon.entity.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs a task once, on the server, after a number of server ticks.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DelayedTaskScheduler {

    /** Tasks waiting for their tick; {@link #tick} counts one tick down and runs the ones due. */
    public static final class Queue {
        /**
         * A record's fields are final, so the countdown lives in a one-element array that tick can
         * decrement in place.
         */
        private record Task(Runnable action, int[] ticksLeft) {}

        private final List<Task> tasks = new ArrayList<>();

        /** Runs {@code action} on the {@code delayTicks}-th tick from now (at least the next one). */
        public void add(Runnable action, int delayTicks) {
            // A delay of 3 runs on the third tick call; zero or less counts as 1.
            tasks.add(new Task(action, new int[]{Math.max(1, delayTicks)}));
        }

        public void tick() {
            if (tasks.isEmpty()) return;
            List<Task> due = new ArrayList<>();
            // Due tasks are only collected here and run after removeIf finishes, so an action may
            // schedule new tasks without changing the list mid-iteration.
            tasks.removeIf(t -> {
                if (--t.ticksLeft()[0] > 0) return false;
                due.add(t);
                return true;
            });
            for (Task t : due) t.action().run();
        }
    }

    private static final Queue TASKS = new Queue();

    private DelayedTaskScheduler() {}

    /** Runs {@code action} at the end of the server tick {@code delayTicks} ticks from now (at least one). */
    public static void schedule(Runnable action, int delayTicks) {
        TASKS.add(action, delayTicks);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) TASKS.tick();
    }
}
