// Stand-in for Minecraft's MobEffectInstance (host stub).
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        if (effect == null) throw new NullPointerException("effect");
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    /** getEffect */
    public MobEffect m_19544_() { return effect; }
    /** getDuration */
    public int m_19557_() { return duration; }
    /** getAmplifier */
    public int m_19564_() { return amplifier; }

    /** Host: one tick; false once it has run out. */
    public boolean tick(LivingEntity entity) {
        // A duration of -1 ends at once here, whereas the game treats -1 as an endless effect that
        // never runs out.
        if (duration <= 0) return false;
        if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
        return --duration > 0;
    }
}
