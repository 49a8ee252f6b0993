package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.MySpellsAddon;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's mob effects.
 */
public final class ModEffects {

    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MySpellsAddon.MODID);

    /** {@code myspellsaddon:frozen}: holds the target in place while it lasts. */
    public static final RegistryObject<MobEffect> FROZEN = MOB_EFFECTS.register("frozen", FrozenEffect::new);

    private ModEffects() {}

    /**
     * Harmful: the target's movement speed drops to nothing, and every tick its sideways and upward
     * motion is stopped, so neither walking, jumping nor knockback moves it; it can still fall.
     */
    private static final class FrozenEffect extends MobEffect {

        FrozenEffect() {
            super(MobEffectCategory.HARMFUL, 0x9FE3FF);
            // A total multiplier of -1 takes speed times (1 − 1). For example, a base speed of 0.1
            // becomes 0. The fixed UUID lets the same modifier be added and removed each time.
            m_19472_(Attributes.f_22279_, "5E3B3C1A-7E0D-4C52-9F55-2B4C1D0E6A11", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }

        /** Speed is taken away whole at any strength; more would turn it negative. */
        @Override
        public double m_7048_(int amplifier, AttributeModifier modifier) {
            return modifier.m_22218_();
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            // This is true for every duration and amplifier, so the motion clamp below runs on
            // each tick of the effect.
            return true;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            Vec3 v = entity.m_20184_();
            // Only downward vertical motion is kept. A jump's 0.42 becomes 0, while a fall's −0.3
            // stays −0.3.
            entity.m_20334_(0, Math.min(0, v.f_82480_), 0);
        }
    }
}
