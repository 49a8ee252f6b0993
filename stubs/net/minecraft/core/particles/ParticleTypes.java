// Stand-in for Minecraft's ParticleTypes (host stub): the vanilla particles the mod names.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("flame");
    public static final SimpleParticleType f_123746_ = register("soul");
    public static final SimpleParticleType f_123747_ = register("flash");
    public static final SimpleParticleType f_123759_ = register("poof");
    public static final SimpleParticleType f_123797_ = register("crit");
    public static final SimpleParticleType f_123808_ = register("enchanted_hit");
    /** ITEM: shows an item, so it is not its own options. */
    public static final ParticleType<ItemParticleOption> f_123752_ = registerType("item", new ParticleType<>());

    static {
        // These get no field here, unlike Minecraft, where each is a constant;
        // dust_color_transition is a plain particle here but takes color options in Minecraft.
        for (String id : new String[]{"end_rod", "explosion", "smoke", "angry_villager", "bubble", "bubble_column_up", "bubble_pop", "campfire_cosy_smoke", "cloud",
                "composter", "crimson_spore", "dragon_breath", "dripping_honey", "dust_color_transition",
                "electric_spark", "enchant", "explosion_emitter", "falling_honey", "firework", "glow",
                "happy_villager", "heart", "item_slime", "item_snowball", "large_smoke", "lava", "note", "portal",
                "reverse_portal", "sculk_soul", "small_flame", "snowflake", "sonic_boom", "soul_fire_flame", "splash",
                "spore_blossom_air", "squid_ink", "sweep_attack"}) {
            register(id);
        }
    }

    private ParticleTypes() {}

    private static <T extends ParticleOptions> ParticleType<T> registerType(String id, ParticleType<T> type) {
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    private static SimpleParticleType register(String id) {
        SimpleParticleType type = new SimpleParticleType();
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }
}
