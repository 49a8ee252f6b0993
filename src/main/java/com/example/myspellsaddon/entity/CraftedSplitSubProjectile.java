/*
 * Secondary projectile that explodes at its position, damaging every living entity except its
 * owner inside a cube of half-width radius, either when it hits anything or after 100 server
 * steps, and then removes itself. The spawning code sets look, damage, radius and school through
 * setVisual, and the optional damage-over-time and particle-burst settings through the other two
 * setters; anything not set keeps its field default. explode is reached from both the hit override
 * and the step override, and each call is followed by m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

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

public class CraftedSplitSubProjectile extends CraftedVisualProjectile {

    /**
     * After this many steps without a hit, the projectile explodes wherever it is.
     */
    private static final int MAX_LIFETIME_TICKS = 100;

    private Item visualItem = Items.f_42452_;
    private float damage = 8f;
    private float radius = 2f;
    private ParticleOptions particle;
    private String school = "irons_spellbooks:fire";
    private boolean damageOverTime = false;
    private int dotDurationTicks = 60;
    private int dotTickInterval = 10;
    private int ticksAlive = 0;
    private ParamValues particleValues;

    public CraftedSplitSubProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSplitSubProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SPLIT_SUB.get(), shooter, level);
    }

    public void setVisual(Item item, float damage, float radius, ParticleOptions particle, String school) {
        // A null item falls back to the same default the field starts with, so applyVisual always
        // receives an item.
        this.visualItem = item != null ? item : Items.f_42452_;
        SpellMakerUtil.applyVisual(this, this.visualItem);
        this.damage = damage;
        this.radius = radius;
        this.particle = particle;
        this.school = school;
    }

    public void setDamageOverTime(boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
        this.damageOverTime = damageOverTime;
        this.dotDurationTicks = dotDurationTicks;
        this.dotTickInterval = dotTickInterval;
    }

    public void setParticleValues(ParamValues values) {
        this.particleValues = values;
    }

    protected net.minecraft.world.item.Item m_7881_() { return Items.f_42452_; }

    @Override
    protected float m_7139_() { return 0f; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Explosion and removal happen only when f_46443_ is false.
        if (!m_9236_().f_46443_) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        ticksAlive++;
        if (ticksAlive >= MAX_LIFETIME_TICKS) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    private void explode(ServerLevel serverLevel) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        if (particle != null) {
            // With burst values from setParticleValues the burst is left to sendParticleBurst;
            // otherwise eight particles are sent with a 0.2 spread. With no particle there is no
            // visual, but damage still applies.
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(serverLevel, x, y, z, particleValues, particle);
            } else {
                serverLevel.m_8767_(particle, x, y, z, 8, 0.2, 0.2, 0.2, 0.02);
            }
        }
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // The area is an axis-aligned box, not a sphere: radius 2 at (0, 64, 0) spans x and z from
        // -2 to 2 and y from 62 to 66, so targets in the corners up to about 3.46 blocks away are
        // included.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // The predicate excludes only the owner; when the owner is null, every living entity in
        // the box is hit.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
