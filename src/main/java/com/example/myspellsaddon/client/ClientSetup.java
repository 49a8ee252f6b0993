/*
 * Wires the addon's client-only pieces into Forge: a key mapping, the renderer for each custom
 * projectile entity type, and a per-tick check that opens the Spell Maker screen. The outer class
 * listens on the mod bus, where registrations arrive once during loading, and the nested KeyInput
 * class listens on the game bus for ticks. The key mapping is one shared static instance, so the
 * object registered at startup is the same one polled every tick.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.client.gui.SpellMakerScreen;
import com.example.myspellsaddon.registry.ModEntities;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Restricting the subscriber to Dist.CLIENT keeps these render and screen classes from being
 * loaded on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientSetup {

    /** GLFW's code of the K key, the Spell Maker key's default. */
    private static final int KEY_K = 75;

    /** Opens the Spell Maker. */
    public static final KeyMapping OPEN_SPELL_MAKER = new KeyMapping(
            "key.myspellsaddon.open_spell_maker", KEY_K, "key.categories.myspellsaddon");

    /**
     * Called by Forge during mod loading; the mapping must be registered here before it shows in
     * the controls menu or reports presses.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Registers the same static instance that onClientTick polls, so replacing either
        // reference with a new KeyMapping would leave the polled key unregistered.
        event.register(OPEN_SPELL_MAKER);
    }

    /**
     * Runs once during loading and binds each custom entity type to a renderer factory, which
     * Forge calls with its context to build the renderer.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Plain thrown projectiles reuse the vanilla thrown-item renderer, which draws the
        // entity's item as a flat sprite, so these entities carry no model of their own.
        // Sub-projectiles split off a parent are separate entity types and need their own
        // registration even though they draw the same way as the parent.
        event.registerEntityRenderer(ModEntities.MIRV_SUB_GRENADE.get(), ThrownItemRenderer::new);
        // Same case as the line above: a separate type drawn as a flat item sprite.
        event.registerEntityRenderer(ModEntities.DICE_ROLL_GRENADE.get(), ThrownItemRenderer::new);
        // Crafted armament effects and bullet forms: the picked custom model or the item.
        event.registerEntityRenderer(ModEntities.CRAFTED_IMPACT.get(), PickedModelOrItemRenderer::new);
        // Unlike its neighbours, the block bolt gets its own renderer class, so a change to
        // PickedModelOrItemRenderer does not reach it.
        event.registerEntityRenderer(ModEntities.CRAFTED_BLOCK_BOLT.get(), CraftedBlockBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPLIT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPLIT_SUB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HOMING.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STICKY.get(), PickedModelOrItemRenderer::new);
        // The bouncing form is the other exception here, drawn by ScaledThrownItemRenderer rather
        // than the picked-model renderer.
        event.registerEntityRenderer(ModEntities.CRAFTED_BOUNCING.get(), ScaledThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TRAP.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOOMERANG.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_LASER_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPARK.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MAGMA_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TSUNAMI.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STARFALL.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STAR_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FRACTURE_POINT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ROOT_EXTRA_BULLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TETHER_NODE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ICE_SPEAR.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WAVE_BOUNCE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TIDAL_WAVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HIVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_REVENANT_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SINGULARITY_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPORE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TESLA_ROD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MIRE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_RING_EMITTER_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MOLTEN_CORE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WISP_TRAIL_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_PELLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TIMED_BURST.get(), PickedModelOrItemRenderer::new);
        // A crafted entity type added elsewhere gets a renderer only if a matching line is added
        // to this list.
        event.registerEntityRenderer(ModEntities.CRAFTED_CIRCLE_BOUNCE.get(), PickedModelOrItemRenderer::new);
    }

    /**
     * Game-bus half: the client tick is not a mod-bus event. Each press of the Spell Maker key
     * counted since the last tick opens the Spell Maker while a player is in the world.
     */
    @Mod.EventBusSubscriber(modid = "myspellsaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class KeyInput {

        /**
         * Holds only static handlers, so it is never instantiated.
         */
        private KeyInput() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Forge fires ClientTickEvent in both a START and an END phase each tick; without this
            // check the presses would be polled twice per tick.
            if (event.phase != TickEvent.Phase.END) return;
            // Fetched once, outside the loop, and reused on each pass.
            Minecraft mc = Minecraft.m_91087_();
            // The loop calls m_90859_ once per pass and stops as soon as it returns false.
            while (OPEN_SPELL_MAKER.m_90859_()) {
                // A fresh SpellMakerScreen is built on each pass, so two presses within one tick
                // hand m_91152_ two screens in turn. When f_91074_ is null the loop still runs to
                // its end but opens nothing.
                if (mc.f_91074_ != null) mc.m_91152_(new SpellMakerScreen());
            }
        }
    }
}
