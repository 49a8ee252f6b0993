package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * The plain crafted shot: flies under light gravity and, on its first impact with a block or an
 * entity, bursts its particle and damages every living entity but its owner in a cube of
 * half-side {@link #radius}. A shot that hits nothing is removed after
 * {@link #maxFlightTicks}. The mod's other exploding shots build on it and change what an
 * impact does.
 */
public class CraftedImpactProjectile extends CraftedVisualProjectile {

    /** Ticks a shot may fly before it is removed without exploding, unless its own timer runs longer. */
    protected static final int MAX_FLIGHT_TICKS = 200;

    /** Ticks this shot may fly; a shot with a timer of its own sets it past that timer. */
    protected int maxFlightTicks = MAX_FLIGHT_TICKS;

    protected Item visualItem;
    protected ParticleOptions impactParticle;
    /** The spell's values, kept for the particle burst; null bursts a fixed spray. */
    protected ParamValues particleValues;
    protected float damage = 10f;
    protected float radius = 2f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    /** Server ticks flown so far. */
    protected int ticksAlive = 0;

    public CraftedImpactProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedImpactProjectile(Level level, LivingEntity shooter) {
        this(ModEntities.CRAFTED_IMPACT.get(), shooter, level);
    }

    protected CraftedImpactProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /** Reads damage, radius, look, particle, school and damage over time from the spell's values. */
    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 10f);
        this.radius = values.getFloat("radius", 2f);
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, values.getFloat("mainVisualScale", 1f));
        this.impactParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"), visualItem);
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) return;
        ticksAlive++;
        if (ticksAlive >= maxFlightTicks) m_146870_();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // A shot already spent this tick ignores any later hit.
        if (m_9236_().f_46443_ || m_213877_()) return;
        impact((ServerLevel) m_9236_(), result);
    }

    /** What a hit does: explode where the shot is, then vanish. */
    protected void impact(ServerLevel level, HitResult result) {
        explode(level, damage, radius);
        m_146870_();
    }

    /** Bursts the impact particle and damages every living entity but the owner in a cube of half-side {@code rad}. */
    protected void explode(ServerLevel level, float dmg, float rad) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        if (impactParticle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, particleValues, impactParticle);
            } else {
                level.m_8767_(impactParticle, x, y, z, 12, rad * 0.3, rad * 0.3, rad * 0.3, 0.02);
            }
        }
        LivingEntity owner = ownerLiving();
        AABB area = new AABB(x - rad, y - rad, z - rad, x + rad, y + rad, z + rad);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target, dmg, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }

    /** The owner when it is a living entity, else null. */
    protected LivingEntity ownerLiving() {
        return m_19749_() instanceof LivingEntity le ? le : null;
    }
}
