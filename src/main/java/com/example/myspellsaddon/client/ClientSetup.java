package com.example.myspellsaddon.client;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModParticles;

import net.minecraft.client.renderer.entity.BeeRenderer;
import net.minecraft.client.renderer.entity.CodRenderer;
import net.minecraft.client.renderer.entity.ParrotRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only, mod-bus subscriber: these registration events fire once during client startup on
 * the mod event bus, so the class is never loaded on a dedicated server, which has no renderer or
 * particle classes to link against.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientSetup {

    /**
     * Every particle type sent to the client needs a provider registered here, otherwise spawning
     * that particle on the client has nothing to build it from.
     */
    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // The registry objects are read with get() here because by the time this event fires the
        // particle types are registered; calling get() earlier, such as in a static initializer,
        // would fail.
        event.registerSpriteSet(ModParticles.CUSTOM_SMOKE.get(), CustomSmokeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHOCKWAVE.get(), ShockwaveParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FIERY_SMOKE.get(), FierySmokeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TOXIC_GAS.get(), ToxicGasParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CRYO_EXPLOSION.get(), CryoExplosionParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ABYSSAL_SHROUD.get(), AbyssalShroudParticle.Provider::new);
    }

    /**
     * Each entity type spawned on the client needs a renderer registered here; one left out has no
     * renderer when it appears in the world, so adding an entity to the registry means adding a
     * line here as well.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Plain thrown projectiles reuse the vanilla thrown-item renderer, which draws the
        // entity's item as a flat sprite, so these entities carry no model of their own.
        event.registerEntityRenderer(ModEntities.SMOKE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CONTACT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TRIPMINE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BOUNCING_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.STICKY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.QUASAR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRV_GRENADE.get(), ThrownItemRenderer::new);
        // Sub-projectiles split off a parent are separate entity types and need their own
        // registration even though they draw the same way as the parent.
        event.registerEntityRenderer(ModEntities.MIRV_SUB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BOUNCING_BETTY.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPRINKLER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MAGIC_MISSILE_BOLT.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SHOCKWAVE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.FLASHBANG_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LONGBOW_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HOMING_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLUSTER_GRENADE.get(), ThrownItemRenderer::new);
        // The only grenade-family entity with a dedicated renderer; every other grenade in this
        // list uses the thrown-item sprite.
        event.registerEntityRenderer(ModEntities.SPECTRAL_SMASH.get(), SpectralSmashRenderer::new);
        event.registerEntityRenderer(ModEntities.HAMMER_TIME_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HAMMER_TIME_SUB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRYO_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WEB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.GAS_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MOLOTOV_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.INCENDIARY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BOOMERANG_GRENADE.get(), ThrownItemRenderer::new);
        // Shard entities are separate types from their parent grenade and must be registered on
        // their own line.
        event.registerEntityRenderer(ModEntities.BOOMERANG_SHARD.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SQUALL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CHAIN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCHOR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.STICKY_CHAIN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PARROT_GRENADE.get(), ThrownItemRenderer::new);
        // Reuses the vanilla parrot renderer, so this entity is drawn as a parrot rather than as a
        // thrown item.
        event.registerEntityRenderer(ModEntities.EXPLODING_PARROT.get(), ParrotRenderer::new);
        // Drawn with the vanilla cod renderer, so it shows up as a fish model.
        event.registerEntityRenderer(ModEntities.CRAFTED_PIRANHA.get(), CodRenderer::new);
        event.registerEntityRenderer(ModEntities.SCATTER_ANCHOR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SCATTER_ANCHOR_SHARD.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLUSTER_CHAIN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLUSTER_CHAIN_SUB_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRROR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.RUBBER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.QUICKSAND_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TETHER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACKOUT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.RIPTIDE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ECHO_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPLITTER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.OVERCHARGE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_WELL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SANDHAWK_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRAL_BARRAGE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRAL_BARRAGE_BOLT.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TESLA_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SEED_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PIRANHA_GRENADE.get(), ThrownItemRenderer::new);
        // This sub-entity is drawn as a thrown item, not with the cod renderer used for the
        // crafted piranha registered above.
        event.registerEntityRenderer(ModEntities.PIRANHA_SUB.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SWARM_GRENADE.get(), ThrownItemRenderer::new);
        // Both bee entities reuse the vanilla bee renderer, so they are drawn as bees.
        event.registerEntityRenderer(ModEntities.SWARM_BEE.get(), BeeRenderer::new);
        event.registerEntityRenderer(ModEntities.POLLINATOR_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.POLLINATOR_BEE.get(), BeeRenderer::new);
        event.registerEntityRenderer(ModEntities.SUNBURST_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.LASER_POD_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.NEEDLE_POD_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.NEEDLE_PELLET.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SEED_BARRAGE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HOMING_SEED.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CORE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SENTRY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TWIN_SENTRY_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.GATLING_SENTRY_GRENADE.get(), ThrownItemRenderer::new);
        // The sentry mob gets its own renderer, while the three sentry grenades that share its
        // name are drawn as thrown items.
        event.registerEntityRenderer(ModEntities.SENTRY_MOB.get(), SentryRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHTNING_BLOOM_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.STORM_SEED_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WASTE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BAT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DRUNKEN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ZIGZAG_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SERPENT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CORKSCREW_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRAL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.YOYO_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.PENDULUM_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WHIPLASH_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_UP_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CLOCKWORK_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.TIME_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.RAILGUN_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ROULETTE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HOPPER_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.ORBIT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.SLINGSHOT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DICE_ROLL_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.KALEIDOSCOPE_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CONSTELLATION_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_HOLE_ORBIT_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.BLACK_HOLE_ORBIT_PELLET.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.THREAD_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.NEEDLE_WEAVER_STRAND.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DNA_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.DNA_ORBITER.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HELIX_STORM_GRENADE.get(), ThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.HELIX_STRAND.get(), ThrownItemRenderer::new);
        // Crafted armament effects and bullet forms: the picked custom model or the item.
        event.registerEntityRenderer(ModEntities.CRAFTED_IMPACT.get(), PickedModelOrItemRenderer::new);
        // Block bolts get a dedicated renderer instead of the picked-model-or-item fallback used
        // by the rest of the crafted group.
        event.registerEntityRenderer(ModEntities.CRAFTED_BLOCK_BOLT.get(), CraftedBlockBoltRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPLIT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPLIT_SUB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HOMING.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CHAIN_PULSE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STICKY.get(), PickedModelOrItemRenderer::new);
        // Crafted bouncing projectiles use a scaled thrown-item renderer rather than the
        // picked-model-or-item renderer of the rest of this group.
        event.registerEntityRenderer(ModEntities.CRAFTED_BOUNCING.get(), ScaledThrownItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CLOUD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BARRAGE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TRAP.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CHAIN.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOOMERANG.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TRAJECTORY.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_VORTEX.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SHOCKWAVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TURRET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ZONE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_LASER_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SNARE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ROULETTE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ORBIT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_AURA.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STRIKE_CARRIER.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPARK.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MAGMA_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HELIX.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TSUNAMI.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SLOT_REEL.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STARFALL.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_STAR_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FRACTURE_POINT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_COMPLEX_ROOT.get(), PickedModelOrItemRenderer::new);
        // Extra bullets spawned from a complex root are their own entity type and need their own
        // renderer entry.
        event.registerEntityRenderer(ModEntities.CRAFTED_ROOT_EXTRA_BULLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TETHER_NODE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ICE_SPEAR.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WINTER_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BRAND.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WAVE_BOUNCE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TIDAL_WAVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_GRAVITY_ANCHOR.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FORKING.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_HIVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_REVENANT_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SINGULARITY_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_SPORE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TESLA_ROD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MIRE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_RING_EMITTER_POD.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_MOLTEN_CORE_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_WISP_TRAIL_BOLT.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_FAN_BURST.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_PELLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ARC_PELLET.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_TIMED_BURST.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ARC_DIVE.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_ENERGY_ORB.get(), PickedModelOrItemRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_CIRCLE_BOUNCE.get(), PickedModelOrItemRenderer::new);
        // These two use the model-only renderer instead of the picked-model-or-item one that every
        // other crafted entity above uses.
        event.registerEntityRenderer(ModEntities.CRAFTED_MODEL.get(), PickedModelRenderer::new);
        event.registerEntityRenderer(ModEntities.CRAFTED_BOUNCING_MODEL.get(), PickedModelRenderer::new);
    }
}
