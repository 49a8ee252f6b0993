// Stand-in for Minecraft's MobEffects (host stub): the vanilla effects the mod names. Slowness slows,
// poison and wither hurt, regeneration heals; the rest only mark the entity.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Colors are 0 except slowness's, and weakness, mining fatigue, hunger and absorption do nothing,
 * while in the game they alter attack, mining speed, food or absorption hearts.
 */
public final class MobEffects {
    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81)
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
    /** DIG_SLOWDOWN */
    public static final MobEffect f_19599_ = register("mining_fatigue", MobEffectCategory.HARMFUL);
    /** CONFUSION */
    public static final MobEffect f_19604_ = register("nausea", MobEffectCategory.HARMFUL);
    /** REGENERATION */
    public static final MobEffect f_19605_ = register("regeneration", new Periodic(MobEffectCategory.BENEFICIAL, 50, -1));
    /** DAMAGE_RESISTANCE */
    public static final MobEffect f_19606_ = register("resistance", MobEffectCategory.BENEFICIAL);
    /** FIRE_RESISTANCE */
    public static final MobEffect f_19607_ = register("fire_resistance", MobEffectCategory.BENEFICIAL);
    /** BLINDNESS */
    public static final MobEffect f_19610_ = register("blindness", MobEffectCategory.HARMFUL);
    /** HUNGER */
    public static final MobEffect f_19612_ = register("hunger", MobEffectCategory.HARMFUL);
    /** WEAKNESS */
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL);
    /** POISON */
    public static final MobEffect f_19614_ = register("poison", new Periodic(MobEffectCategory.HARMFUL, 25, 1));
    /** WITHER */
    public static final MobEffect f_19615_ = register("wither", new Periodic(MobEffectCategory.HARMFUL, 40, 1));
    /** ABSORPTION */
    public static final MobEffect f_19617_ = register("absorption", MobEffectCategory.BENEFICIAL);
    /** GLOWING */
    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL);
    /** LEVITATION */
    public static final MobEffect f_19620_ = register("levitation", MobEffectCategory.HARMFUL);
    /** DARKNESS */
    public static final MobEffect f_216964_ = register("darkness", MobEffectCategory.HARMFUL);

    private MobEffects() {}

    /** Hurts (sign 1) or heals (sign -1) by one point every {@code interval >> amplifier} ticks. */
    private static final class Periodic extends MobEffect {
        private final int interval, sign;

        Periodic(MobEffectCategory category, int interval, int sign) {
            super(category, 0);
            this.interval = interval;
            this.sign = sign;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            // Wither here hurts with the magic source and spares the last point of health, whereas
            // the game's wither uses its own source and can kill.
            if (sign < 0) entity.m_5634_(1);
            else if (entity.m_21223_() > 1) entity.m_6469_(entity.m_269291_().m_269425_(), 1);
        }
    }

    private static MobEffect register(String id, MobEffectCategory category) {
        return register(id, new MobEffect(category, 0));
    }

    private static MobEffect register(String id, MobEffect effect) {
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }
}
