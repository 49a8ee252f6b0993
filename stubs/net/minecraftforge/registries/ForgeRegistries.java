// Stand-in for Forge's ForgeRegistries (host stub): the vanilla registries, filled with the vanilla
// entries the mod names on first use.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Only six registries exist here; Forge's ForgeRegistries holds many more, such as fluids and
 * enchantments.
 */
public final class ForgeRegistries {
    /** Every registry, in the order the host fires their RegisterEvent. */
    public static final List<IForgeRegistry<?>> ALL = new ArrayList<>();

    public static final IForgeRegistry<Block> BLOCKS = add(new ForgeRegistry<>(id("block"), () -> Blocks.f_50016_));
    public static final IForgeRegistry<Item> ITEMS = add(new ForgeRegistry<>(id("item"), () -> Items.f_41852_));
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = add(new ForgeRegistry<>(id("mob_effect"), () -> null));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = add(new ForgeRegistry<>(id("sound_event"), () -> null));
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = add(new ForgeRegistry<>(id("particle_type"), () -> null));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = add(new ForgeRegistry<>(id("entity_type"), () -> null));

    private static boolean bootstrapped;

    private ForgeRegistries() {}

    private static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /**
     * Forge has no such public method; here every field registers itself in ALL, which only the
     * stub keeps.
     */
    public static <T> IForgeRegistry<T> add(IForgeRegistry<T> registry) {
        ALL.add(registry);
        return registry;
    }

    /** Loads the vanilla holder classes, whose static fields register the vanilla entries. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        Object[] touch = {Blocks.f_50016_, Items.f_41852_, MobEffects.f_19597_, SoundEvents.f_144243_, ParticleTypes.f_123797_, EntityType.f_20465_};
    }
}
