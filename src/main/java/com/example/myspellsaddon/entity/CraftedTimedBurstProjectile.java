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
 * Crafted Timed Detonator projectile.
 *
 * A plain projectile that detonates a configurable number of times at a configurable interval,
 * then despawns. Each burst hurts everything in a radius. If it hits a block or entity, it
 * bursts immediately at the hit point and then despawns.
 *
 * Params (via configure()):
 *   damage          - Damage per burst
 *   radius          - Blocks from the burst point to affect
 *   burstIntervalTicks - Ticks between successive bursts
 *   burstCount      - Total number of timed bursts
 *   mainVisual      - Item to render as the projectile
 *   mainVisualScale - Scale of the main visual
 *   particle        - Particle type for the burst effect
 *   school          - Spell school
 *   damageOverTime  - Apply each burst's damage over time
 *   dotDurationTicks
 *   dotTickInterval
 */
public class CraftedTimedBurstProjectile extends CraftedVisualProjectile {

    protected Item  visualItem;
    protected ParticleOptions particle;
    protected ParamValues particleValues;

    protected float damage  = 10f;
    protected float radius  = 2.5f;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval  = 10;
    protected int burstIntervalTicks = 12;
    protected int burstCount = 3;

    private int ticksAlive  = 0;
    private int burstsFired = 0;

    public CraftedTimedBurstProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTimedBurstProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TIMED_BURST.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.damage = values.getFloat("damage", 10f);
        this.radius = values.getFloat("radius", 2.5f);
        // Clamped to at least 1 so bursts are spaced apart and the schedule below always advances.
        this.burstIntervalTicks = Math.max(1, values.getInt("burstIntervalTicks", 12));
        // At least one timed burst is guaranteed, so the projectile always despawns by itself.
        this.burstCount = Math.max(1, values.getInt("burstCount", 3));

        this.visualItem = SpellMakerUtil.resolveItem(
                values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime  = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval  = values.getInt("dotTickInterval", 10);
        this.particleValues = values;
    }

    @Override protected Item m_7881_() { return Items.f_42452_; }

    @Override protected float m_7139_() { return 0.0f; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The liveness check stops a projectile removed by an impact during the base tick from
        // bursting again.
        if (m_9236_().f_46443_ || !this.m_6084_()) return;

        ticksAlive++;
        if (burstsFired < burstCount) {
            // Bursts are due at fixed multiples of the interval; with 12 and 3 that is ticks 12,
            // 24 and 36, followed by removal.
            int nextBurstTick = burstIntervalTicks * (burstsFired + 1);
            if (ticksAlive >= nextBurstTick) {
                // The count is raised before bursting so the removal check sees this burst.
                burstsFired++;
                burst((ServerLevel) m_9236_());
                if (burstsFired >= burstCount) {
                    m_146870_();
                }
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // After the base impact handling, a projectile already removed must not burst again.
        if (m_9236_().f_46443_ || !this.m_6084_()) return;

        // On impact, fire one immediate burst at the hit point and despawn.
        burst((ServerLevel) m_9236_());
        m_146870_();
    }

    private void burst(ServerLevel serverLevel) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();

        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(serverLevel, x, y, z, particleValues, particle);
            } else {
                serverLevel.m_8767_(particle, x, y, z, 12, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // The owner is excluded, so bursts never hurt the caster.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage,
                    school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
