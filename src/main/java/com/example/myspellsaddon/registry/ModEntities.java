/*
 * Registers one entity type per projectile class through a deferred register, each built by the
 * private register helper with MobCategory.MISC and a square hitbox of the given side. Each public
 * constant is a RegistryObject that resolves only after ENTITIES has been added to the mod event
 * bus and Forge has run registration. The sizes fall into three groups: 0.5 for the block bolt;
 * 0.4 for the hive, the pods, the tesla rod, the tether node and the trap; and 0.25 for every
 * other type.
 */
package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.MySpellsAddon;
import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.CraftedBoltProjectile;
import com.example.myspellsaddon.entity.CraftedBoomerangProjectile;
import com.example.myspellsaddon.entity.CraftedBouncingProjectile;
import com.example.myspellsaddon.entity.CraftedCircleBouncePellet;
import com.example.myspellsaddon.entity.CraftedFracturePointProjectile;
import com.example.myspellsaddon.entity.CraftedHiveProjectile;
import com.example.myspellsaddon.entity.CraftedHomingProjectile;
import com.example.myspellsaddon.entity.CraftedIceSpearProjectile;
import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.CraftedLaserPodProjectile;
import com.example.myspellsaddon.entity.CraftedMagmaOrbProjectile;
import com.example.myspellsaddon.entity.CraftedMireBoltProjectile;
import com.example.myspellsaddon.entity.CraftedMoltenCoreBoltProjectile;
import com.example.myspellsaddon.entity.CraftedPelletProjectile;
import com.example.myspellsaddon.entity.CraftedRevenantBoltProjectile;
import com.example.myspellsaddon.entity.CraftedRingEmitterPodProjectile;
import com.example.myspellsaddon.entity.CraftedRootExtraBullet;
import com.example.myspellsaddon.entity.CraftedSingularityPodProjectile;
import com.example.myspellsaddon.entity.CraftedSparkProjectile;
import com.example.myspellsaddon.entity.CraftedSplitProjectile;
import com.example.myspellsaddon.entity.CraftedSplitSubProjectile;
import com.example.myspellsaddon.entity.CraftedSporeBoltProjectile;
import com.example.myspellsaddon.entity.CraftedStarBolt;
import com.example.myspellsaddon.entity.CraftedStarfallProjectile;
import com.example.myspellsaddon.entity.CraftedStickyProjectile;
import com.example.myspellsaddon.entity.CraftedTeslaRodProjectile;
import com.example.myspellsaddon.entity.CraftedTetherNode;
import com.example.myspellsaddon.entity.CraftedTidalWaveProjectile;
import com.example.myspellsaddon.entity.CraftedTimedBurstProjectile;
import com.example.myspellsaddon.entity.CraftedTrapProjectile;
import com.example.myspellsaddon.entity.CraftedTsunamiProjectile;
import com.example.myspellsaddon.entity.CraftedWaveBounceProjectile;
import com.example.myspellsaddon.entity.CraftedWispTrailBoltProjectile;
import com.example.myspellsaddon.entity.DiceRollGrenadeProjectile;
import com.example.myspellsaddon.entity.MirvSubGrenadeProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entity types: one per entity class of the mod, each made by its class's
 * {@code (EntityType, Level)} constructor and sized as a small cube.
 */
public final class ModEntities {

    /**
     * Keyed by the mod id, so every type here is registered under the mod's namespace. Nothing is
     * built until this register is attached to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MySpellsAddon.MODID);

    /**
     * Side 0.5, the widest hitbox in this class; a box of 0.5 by 0.5 blocks.
     */
    public static final RegistryObject<EntityType<CraftedBlockBoltProjectile>> CRAFTED_BLOCK_BOLT =
            register("crafted_block_bolt", CraftedBlockBoltProjectile::new, 0.5f);
    /**
     * Side 0.25, the size most of these types share. The name string is the registry path and must
     * be unique within ENTITIES, using only characters a resource path allows, such as lowercase
     * letters, digits and underscores.
     */
    public static final RegistryObject<EntityType<CraftedBoltProjectile>> CRAFTED_BOLT =
            register("crafted_bolt", CraftedBoltProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedBoomerangProjectile>> CRAFTED_BOOMERANG =
            register("crafted_boomerang", CraftedBoomerangProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedBouncingProjectile>> CRAFTED_BOUNCING =
            register("crafted_bouncing", CraftedBouncingProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedCircleBouncePellet>> CRAFTED_CIRCLE_BOUNCE =
            register("crafted_circle_bounce", CraftedCircleBouncePellet::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedFracturePointProjectile>> CRAFTED_FRACTURE_POINT =
            register("crafted_fracture_point", CraftedFracturePointProjectile::new, 0.25f);
    /**
     * Side 0.4, the middle size shared with the pods, tesla rod, tether node and trap.
     */
    public static final RegistryObject<EntityType<CraftedHiveProjectile>> CRAFTED_HIVE =
            register("crafted_hive", CraftedHiveProjectile::new, 0.4f);
    public static final RegistryObject<EntityType<CraftedHomingProjectile>> CRAFTED_HOMING =
            register("crafted_homing", CraftedHomingProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedIceSpearProjectile>> CRAFTED_ICE_SPEAR =
            register("crafted_ice_spear", CraftedIceSpearProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedImpactProjectile>> CRAFTED_IMPACT =
            register("crafted_impact", CraftedImpactProjectile::new, 0.25f);
    /**
     * The pods here (laser, ring emitter, singularity) all take the 0.4 side.
     */
    public static final RegistryObject<EntityType<CraftedLaserPodProjectile>> CRAFTED_LASER_POD =
            register("crafted_laser_pod", CraftedLaserPodProjectile::new, 0.4f);
    public static final RegistryObject<EntityType<CraftedMagmaOrbProjectile>> CRAFTED_MAGMA_ORB =
            register("crafted_magma_orb", CraftedMagmaOrbProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedMireBoltProjectile>> CRAFTED_MIRE_BOLT =
            register("crafted_mire_bolt", CraftedMireBoltProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedMoltenCoreBoltProjectile>> CRAFTED_MOLTEN_CORE_BOLT =
            register("crafted_molten_core_bolt", CraftedMoltenCoreBoltProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedPelletProjectile>> CRAFTED_PELLET =
            register("crafted_pellet", CraftedPelletProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedRevenantBoltProjectile>> CRAFTED_REVENANT_BOLT =
            register("crafted_revenant_bolt", CraftedRevenantBoltProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedRingEmitterPodProjectile>> CRAFTED_RING_EMITTER_POD =
            register("crafted_ring_emitter_pod", CraftedRingEmitterPodProjectile::new, 0.4f);
    /**
     * Registered as a type of its own, so it has its own id even though it is listed among the
     * other bolts.
     */
    public static final RegistryObject<EntityType<CraftedRootExtraBullet>> CRAFTED_ROOT_EXTRA_BULLET =
            register("crafted_root_extra_bullet", CraftedRootExtraBullet::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedSingularityPodProjectile>> CRAFTED_SINGULARITY_POD =
            register("crafted_singularity_pod", CraftedSingularityPodProjectile::new, 0.4f);
    public static final RegistryObject<EntityType<CraftedSparkProjectile>> CRAFTED_SPARK =
            register("crafted_spark", CraftedSparkProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedSplitProjectile>> CRAFTED_SPLIT =
            register("crafted_split", CraftedSplitProjectile::new, 0.25f);
    /**
     * A separate type from crafted_split, with its own id and the same 0.25 side.
     */
    public static final RegistryObject<EntityType<CraftedSplitSubProjectile>> CRAFTED_SPLIT_SUB =
            register("crafted_split_sub", CraftedSplitSubProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedSporeBoltProjectile>> CRAFTED_SPORE_BOLT =
            register("crafted_spore_bolt", CraftedSporeBoltProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedStarBolt>> CRAFTED_STAR_BOLT =
            register("crafted_star_bolt", CraftedStarBolt::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedStarfallProjectile>> CRAFTED_STARFALL =
            register("crafted_starfall", CraftedStarfallProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedStickyProjectile>> CRAFTED_STICKY =
            register("crafted_sticky", CraftedStickyProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedTeslaRodProjectile>> CRAFTED_TESLA_ROD =
            register("crafted_tesla_rod", CraftedTeslaRodProjectile::new, 0.4f);
    /**
     * The tether node uses the 0.4 side, like the pods.
     */
    public static final RegistryObject<EntityType<CraftedTetherNode>> CRAFTED_TETHER_NODE =
            register("crafted_tether_node", CraftedTetherNode::new, 0.4f);
    public static final RegistryObject<EntityType<CraftedTidalWaveProjectile>> CRAFTED_TIDAL_WAVE =
            register("crafted_tidal_wave", CraftedTidalWaveProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedTimedBurstProjectile>> CRAFTED_TIMED_BURST =
            register("crafted_timed_burst", CraftedTimedBurstProjectile::new, 0.25f);
    /**
     * The trap uses the 0.4 side, like the pods.
     */
    public static final RegistryObject<EntityType<CraftedTrapProjectile>> CRAFTED_TRAP =
            register("crafted_trap", CraftedTrapProjectile::new, 0.4f);
    public static final RegistryObject<EntityType<CraftedTsunamiProjectile>> CRAFTED_TSUNAMI =
            register("crafted_tsunami", CraftedTsunamiProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedWaveBounceProjectile>> CRAFTED_WAVE_BOUNCE =
            register("crafted_wave_bounce", CraftedWaveBounceProjectile::new, 0.25f);
    public static final RegistryObject<EntityType<CraftedWispTrailBoltProjectile>> CRAFTED_WISP_TRAIL_BOLT =
            register("crafted_wisp_trail_bolt", CraftedWispTrailBoltProjectile::new, 0.25f);
    /**
     * The same path, dice_roll_grenade, is also used for an item in ModItems. That is allowed
     * because entity types and items live in separate registries.
     */
    public static final RegistryObject<EntityType<DiceRollGrenadeProjectile>> DICE_ROLL_GRENADE =
            register("dice_roll_grenade", DiceRollGrenadeProjectile::new, 0.25f);
    /**
     * Last of the list; new types follow the same register call with a name, a constructor
     * reference and a side.
     */
    public static final RegistryObject<EntityType<MirvSubGrenadeProjectile>> MIRV_SUB_GRENADE =
            register("mirv_sub_grenade", MirvSubGrenadeProjectile::new, 0.25f);

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModEntities() {}

    /**
     * The factory is a constructor reference; to fit EntityFactory<T>, the entity class must have
     * an (EntityType<T>, Level) constructor. Wrapping the builder in a supplier delays building
     * until Forge's registration, so each type is built once, at that point.
     */
    private static <T extends Entity> RegistryObject<EntityType<T>> register(String name, EntityType.EntityFactory<T> factory, float size) {
        // Width and height are both set to size, so 0.25 gives a 0.25 by 0.25 box. The builder is
        // finished with the full namespaced id, formed from the mod id, a colon and the name.
        return ENTITIES.register(name, () -> EntityType.Builder.m_20704_(factory, MobCategory.MISC)
                .m_20699_(size, size)
                .m_20712_(MySpellsAddon.MODID + ":" + name));
    }
}
