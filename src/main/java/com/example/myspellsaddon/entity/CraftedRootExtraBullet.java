/*
 * Fires a short-lived secondary bullet that bursts on whichever comes first, a hit or the end of
 * its lifetime. configure reads the extra-prefixed damage, splash radius, visual and lifetime
 * settings, and caches the whole ParamValues for the particle burst. The hit override and m_8119_
 * both lead into explode, whose exploded flag lets the burst and the damage happen only once.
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
 * Extra bullet for the root crafted spell. Uses vanilla projectile motion without
 * gravity and deals splash damage on impact or once its lifetime runs out.
 */
public class CraftedRootExtraBullet extends CraftedVisualProjectile {
    protected net.minecraft.world.item.Item visualItem;
    protected float damage = 3f, radius = 1.5f;
    protected ParticleOptions particle;
    protected String school      = "irons_spellbooks:evocation";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60, dotTickInterval = 10, lifetimeTicks = 5;
    /** Cached so explode() can emit the configured particle burst. */
    protected ParamValues particleValues;

    private int ticksAlive = 0;
    /**
     * Set at the start of explode, so a hit and lifetime expiry cannot both deal damage.
     */
    private boolean exploded = false;

    public CraftedRootExtraBullet(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }

    public CraftedRootExtraBullet(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_ROOT_EXTRA_BULLET.get(), shooter, level);
    }

    public void configure(ParamValues v) {
        this.damage = v.getFloat("extraDamage", 3f);
        this.radius = v.getFloat("extraSplashRadius", 1.5f);
        // The visual comes from the extraVisual key, while the scale on the next line comes from
        // the mainVisualScale key.
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("extraVisual", "minecraft:arrow"));
        SpellMakerUtil.applyVisual(this, this.visualItem, v.getFloat("mainVisualScale", 1.0f));
        this.particle   = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school     = v.getString("school", "irons_spellbooks:evocation");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval  = v.getInt("dotTickInterval", 10);
        // Floored at 1, so at the latest the bullet bursts on its first update call.
        this.lifetimeTicks = Math.max(1, v.getInt("extraLifetimeTicks", 5));
        // Keeping the full ParamValues lets explode pass every burst setting to sendParticleBurst
        // instead of using a fixed count.
        this.particleValues = v;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }
    @Override protected float m_7139_() { return 0.0f; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) explode((ServerLevel) this.m_9236_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || exploded) return;
        // Counted after the inherited update has moved the bullet; with lifetimeTicks at 5 it
        // bursts on the fifth call unless a hit came first.
        if (++ticksAlive >= lifetimeTicks) explode((ServerLevel) this.m_9236_());
    }

    private void explode(ServerLevel serverLevel) {
        if (exploded) return;
        exploded = true;
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();

        if (particle != null) {
            // particleValues is only null when configure was never called.
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(serverLevel, x, y, z, particleValues, particle);
            } else {
                // Fallback when no burst parameters are cached.
                serverLevel.m_8767_(particle, x, y, z, 8, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        // A cube, not a sphere: with radius 1.5 the box is 3 wide on each axis, so entities at the
        // corners up to about 2.6 away are caught.
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        // Excludes only the owner. When there is no living owner, the filter compares against null
        // and lets every entity through.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, area, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(serverLevel, this, owner, target, damage,
                school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
        this.m_146870_();
    }
}
