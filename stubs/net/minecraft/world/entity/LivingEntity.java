// Stand-in for Minecraft's LivingEntity (host stub): health, hurt and death (with Forge's events),
// effects, attributes, equipment, and simple walking physics.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Attribute a : Attributes.ALL) attributes.put(a, new AttributeInstance(a, type.attributeBase(a)));
        health = m_21233_();
    }

    /** getAttribute */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        // A missing attribute reads as 0 here; Minecraft throws instead.
        return i == null ? 0 : i.m_22135_();
    }

    // ---- health ----

    /** getHealth */
    public float m_21223_() { return health; }
    /** setHealth */
    public void m_21153_(float h) { health = Math.max(0, Math.min(h, m_21233_())); }
    /** getMaxHealth */
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    /** heal */
    public void m_5634_(float amount) {
        // No LivingHealEvent is posted here, unlike Forge's heal.
        if (health > 0) m_21153_(health + amount);
    }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0; }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() { return lastHurtByMob; }
    /** getLastHurtByMobTimestamp: the tick count of the last hurt by a living attacker. */
    public int m_21213_() { return lastHurtByMobTimestamp; }

    /** getLastHurtMob */
    public LivingEntity m_21214_() { return lastHurtMob; }
    /** getLastHurtMobTimestamp */
    public int m_21215_() { return lastHurtMobTimestamp; }

    /** setLastHurtMob: remembers what this entity hurt last, and when. */
    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = f_19797_;
    }

    /**
     * hurt: vanilla's rules as far as this host needs them. Invulnerable, dead and client-side
     * entities take nothing; within the 10-tick hurt cooldown only a bigger hit counts, and only by
     * the difference; Forge's LivingHurtEvent may change or cancel the amount; death fires
     * LivingDeathEvent.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_20147_() || !m_6084_() || amount <= 0) return false;
        float dealt = amount;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            f_19802_ = 20;
        }
        lastHurt = amount;
        LivingHurtEvent event = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        dealt = event.getAmount();
        if (dealt <= 0) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        // Armor, resistance and absorption reduce nothing here, unlike Minecraft.
        health = Math.max(0, health - dealt);
        f_19864_ = true;
        if (health <= 0) m_6667_(source);
        return true;
    }

    /** causeFallDamage: a block of damage for every block fallen past the third. */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        int amount = (int) Math.ceil((fallDistance - 3.0f) * multiplier);
        return amount > 0 && m_6469_(source, amount);
    }

    /** die */
    public void m_6667_(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            // Minecraft leaves health at zero when the death event is canceled; this stub sets it
            // to 1.
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
    }

    // ---- effects ----

    /** addEffect: a stronger or longer instance replaces a weaker one. */
    public boolean m_7292_(MobEffectInstance instance) {
        MobEffectInstance old = effects.get(instance.m_19544_());
        // A weaker but longer effect is dropped here; Minecraft keeps it hidden, to resume after
        // the stronger one ends.
        if (old != null && old.m_19564_() > instance.m_19564_()) return false;
        if (old != null && old.m_19564_() == instance.m_19564_() && old.m_19557_() >= instance.m_19557_()) return false;
        if (old != null) instance.m_19544_().m_6386_(this, m_21204_(), old.m_19564_());
        effects.put(instance.m_19544_(), instance);
        instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
        return true;
    }

    /** getEffect */
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    /** hasEffect */
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() { return List.copyOf(effects.values()); }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance old = effects.remove(effect);
        if (old == null) return false;
        effect.m_6386_(this, m_21204_(), old.m_19564_());
        return true;
    }

    /** getAttributes */
    public Map<Attribute, AttributeInstance> m_21204_() { return attributes; }

    private void tickEffects() {
        for (MobEffectInstance inst : List.copyOf(effects.values())) {
            if (!inst.tick(this)) m_21195_(inst.m_19544_());
        }
    }

    // ---- equipment ----

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }
    /** getOffhandItem */
    public ItemStack m_21206_() { return m_21120_(InteractionHand.OFF_HAND); }

    /** onClimbable: the host has no ladders. */
    public boolean m_6147_() { return false; }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (dead || health <= 0) {
            if (++deathTime >= 20) m_146870_();
            return;
        }
        tickEffects();
        aiStep();
        travel();
    }

    /** Host: the entity's own movement decisions for this tick; mobs run their goals here. */
    protected void aiStep() {}

    /** Host: gravity, drag and ground friction, then the move. */
    protected void travel() {
        Vec3 v = m_20184_();
        if (!m_20068_()) v = v.m_82520_(0, -0.08, 0);
        moveWithCollision(v);
        double friction = m_20096_() ? 0.546 : 0.91;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, (m_20096_() ? 0 : v.f_82480_) * 0.98, after.f_82481_ * friction);
    }
}
