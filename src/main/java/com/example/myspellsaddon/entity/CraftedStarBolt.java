/*
 * Bolt spawned as one arm of a star that, on its first hit of anything, damages every living
 * entity except its owner inside a cube of half-width radius around itself, then removes itself.
 * configure reads the bolt-specific keys boltDamage, boltRadius and starParticle alongside the
 * shared school and damage-over-time keys, and keeps the whole ParamValues for the particle burst
 * in explode. All of the work in the hit override happens only when f_46443_ is false.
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

/**
 * One arm of an opened star: a bolt that detonates on impact with its own
 * damage and a small configurable radius.
 */
public class CraftedStarBolt extends CraftedVisualProjectile {

    protected Item visualItem;
    protected float damage = 6f;
    protected float radius = 1.2f;
    protected ParticleOptions particle;
    protected String school = "irons_spellbooks:evocation";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues particleValues;

    public CraftedStarBolt(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedStarBolt(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_STAR_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        // Damage and radius come from boltDamage and boltRadius rather than any general key,
        // because each bolt is configured from the same values as the projectile that spawns it.
        this.damage = values.getFloat("boltDamage", 6f);
        this.radius = values.getFloat("boltRadius", 1.2f);

        this.visualItem = SpellMakerUtil.resolveItem(
                values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1f));

        this.particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("starParticle", "minecraft:end_rod"), this.visualItem);

        this.school = values.getString("school", "irons_spellbooks:evocation");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);
        // Keeping the values makes explode use sendParticleBurst instead of the fixed spray.
        this.particleValues = values;
    }

    protected net.minecraft.world.item.Item m_7881_() { return Items.f_42452_; }

    @Override
    protected float m_7139_() { return 0f; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        explode((ServerLevel) m_9236_());
        m_146870_();
    }

    private void explode(ServerLevel serverLevel) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        if (particle != null) {
            // The fallback spray scales its spread with radius: the default 1.2 gives 0.36 on each
            // axis.
            if (particleValues != null) SpellMakerUtil.sendParticleBurst(serverLevel, x, y, z, particleValues, particle);
            else serverLevel.m_8767_(particle, x, y, z, 10, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
        }
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // With the default radius 1.2, the box is 2.4 blocks wide on each axis and centred on the
        // bolt.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // Only the owner is excluded; with a null owner, every living entity in the box takes
        // damage.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
