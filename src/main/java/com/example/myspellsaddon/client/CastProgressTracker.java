package com.example.myspellsaddon.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cast progress bar: a label and how far through its ticks a cast's animation stack is.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CastProgressTracker {

    private static String label = "";
    private static int totalTicks;
    private static int elapsedTicks;

    private CastProgressTracker() {}

    /** Shows a bar labelled {@code label} that fills over {@code ticks} client ticks. */
    public static void start(String label, int ticks) {
        CastProgressTracker.label = label;
        CastProgressTracker.totalTicks = Math.max(1, ticks);
        CastProgressTracker.elapsedTicks = 0;
    }

    public static boolean isActive() {
        return totalTicks > 0 && elapsedTicks < totalTicks;
    }

    public static String label() {
        return label;
    }

    /** How full the bar is, from 0 to 1. */
    public static float progress() {
        return totalTicks <= 0 ? 0f : Math.min(1f, (float) elapsedTicks / totalTicks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && isActive()) elapsedTicks++;
    }
}
