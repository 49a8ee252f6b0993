package com.example.myspellsaddon.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cast progress bar: a label and how far through its ticks a cast's animation stack is.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CastProgressTracker {

    /**
     * The state is static, so there is one bar at a time; a new start replaces a running bar.
     */
    private static String label = "";
    private static int totalTicks;
    private static int elapsedTicks;

    private CastProgressTracker() {}

    /** Shows a bar labelled {@code label} that fills over {@code ticks} client ticks. */
    public static void start(String label, int ticks) {
        CastProgressTracker.label = label;
        // At least 1, so progress never divides by zero; zero or negative ticks give a bar that
        // ends after one tick. Until the first start totalTicks is 0, so the bar is inactive.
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
        // For example, 10 elapsed of 40 ticks gives 0.25.
        return totalTicks <= 0 ? 0f : Math.min(1f, (float) elapsedTicks / totalTicks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick adds one. Counting stops at totalTicks,
        // and the bar then reads as inactive.
        if (event.phase == TickEvent.Phase.END && isActive()) elapsedTicks++;
    }

    private static final int BAR_WIDTH = 120;
    private static final int BAR_HEIGHT = 5;
    /** The bar sits this far above the bottom edge, clear of the hotbar and the experience bar. */
    private static final int BAR_BOTTOM_OFFSET = 64;

    /** Draws the bar, centred above the hotbar with its label over it, while a cast is in progress. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isActive()) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        // Centred: a window 427 wide gives x = (427 - 120) / 2 = 153.
        int x = (event.getWindow().m_85445_() - BAR_WIDTH) / 2;
        int y = event.getWindow().m_85446_() - BAR_BOTTOM_OFFSET;
        // The backdrop reaches one pixel past the bar on every side and acts as a frame.
        g.m_280509_(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, 0xC0000000);
        // The fill rounds to whole pixels: progress 0.5 fills 60 of the 120.
        g.m_280509_(x, y, x + Math.round(BAR_WIDTH * progress()), y + BAR_HEIGHT, 0xFF8A5CF5);
        // The label is centred over the bar, one pixel above it.
        g.m_280137_(font, label, x + BAR_WIDTH / 2, y - font.f_92710_ - 1, 0xFFFFFF);
    }
}
