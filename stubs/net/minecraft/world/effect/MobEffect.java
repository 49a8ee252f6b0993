// Stand-in for Minecraft's MobEffect (host stub): a category, optional attribute modifiers, and a
// per-tick action.
package net.minecraft.world.effect;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The base class never ticks here: isDurationEffectTick is false and applyEffectTick empty,
 * whereas the game's MobEffect itself runs regeneration, poison, wither, hunger and others. The
 * color has no getter, unlike the game's getColor.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new HashMap<>();

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() { return category; }

    /** addAttributeModifier: the amount is scaled by getAttributeModifierValue. */
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect", amount, op));
        return this;
    }

    /** addAttributeModifiers */
    public void m_6385_(LivingEntity entity, Map<Attribute, AttributeInstance> attributes, int amplifier) {
        modifiers.forEach((attr, mod) -> {
            AttributeInstance inst = attributes.get(attr);
            if (inst == null) return;
            inst.m_22120_(mod.m_22209_());
            inst.m_22118_(new AttributeModifier(mod.m_22209_(), "effect", m_7048_(amplifier, mod), mod.m_22217_()));
        });
    }

    /** getAttributeModifierValue: the amount scaled by amplifier + 1. */
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }

    /** removeAttributeModifiers */
    public void m_6386_(LivingEntity entity, Map<Attribute, AttributeInstance> attributes, int amplifier) {
        modifiers.forEach((attr, mod) -> {
            AttributeInstance inst = attributes.get(attr);
            if (inst != null) inst.m_22120_(mod.m_22209_());
        });
    }

    /** isDurationEffectTick: whether applyEffectTick runs this tick. */
    public boolean m_6584_(int duration, int amplifier) { return false; }

    /** applyEffectTick */
    public void m_6742_(LivingEntity entity, int amplifier) {}
}
