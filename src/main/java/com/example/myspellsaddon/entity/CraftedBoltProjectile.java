package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Straight-flying projectile. Flies forward but does NOT auto-track the caster.
 * Damages the first living entity it hits and despawns on any other impact or
 * after its lifetime. Extends {@link CraftedVisualProjectile} for its visual.
 */
public class CraftedBoltProjectile extends CraftedVisualProjectile {

    /** The visual item this bolt renders as (set via {@link #setVisual}). */
    protected Item visualItem;

    protected float damage = 3f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    /**
     * Counted on the server only, so the lifetime is measured in server ticks.
     */
    private int ticksAlive = 0;
    /**
     * 100 ticks is about 5 seconds at 20 ticks per second.
     */
    private static final int LIFETIME_TICKS = 100;

    public CraftedBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOLT.get(), level);
        if (shooter != null) this.m_5602_(shooter);
    }

    /** Set the visual item + stats. Optional — without it, uses the default. */
    public void setVisual(Item visualItem, float damage, String school) {
        this.visualItem = visualItem;
        // The visual is applied immediately, so calling this after spawning still changes how the
        // bolt looks.
        SpellMakerUtil.applyVisual(this, this.visualItem);
        this.damage = damage;
        this.school = school;
    }

    /** Enable damage over time on hit. */
    public void setDamageOverTime(boolean enabled, int durationTicks, int tickInterval) {
        this.damageOverTime = enabled;
        this.dotDurationTicks = durationTicks;
        this.dotTickInterval = tickInterval;
    }

    @Override
    protected Item m_7881_() {
        // Placeholder default item.
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        // No gravity: the bolt flies in a straight line.
        return 0.0f;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (this.m_9236_().f_46443_) return;

        Entity victim = hit.m_82443_();
        // A non-living entity hit leaves the bolt in flight; only living victims take damage and
        // discard it.
        if (victim instanceof LivingEntity living && this.m_9236_() instanceof ServerLevel sl) {
            LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
            SpellMakerUtil.applyDamage(sl, this, owner, living, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Despawn on any non-entity impact; entity hits are handled in onHitEntity.
        if (!this.m_9236_().f_46443_ && !(result instanceof EntityHitResult)) {
            this.m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        ticksAlive++;
        // This check runs after super.tick, so a bolt discarded by a hit that same tick still
        // increments the counter harmlessly.
        if (ticksAlive >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }
}
