/*
 * Turns a thrown shot into a stationary turret. Until the server registers its first hit, the shot
 * flies with the inherited tick. That hit records an anchor point. From then on, each tick pins
 * the pod there and, on the server only, counts active ticks that time both its shots and its
 * removal. configure replaces the field defaults below, and a pod that is never configured keeps
 * them.
 */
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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime pod of LASER. Thrown, it anchors where it first hits something and stays active for
 * {@code activeDurationTicks}. On its first tick there, and every {@code shotIntervalTicks}
 * after, it shoots a beam of its particle at the nearest living entity other than its owner
 * within {@code searchRadius}, dealing {@code damage}. Then it is gone.
 */
public class CraftedLaserPodProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private float damage = 15f;
    private float searchRadius = 10f;
    private int activeDurationTicks = 160;
    private int shotIntervalTicks = 40;
    private String school = "irons_spellbooks:fire";
    private boolean dot = false;
    private int dotDuration = 60;
    private int dotInterval = 10;

    /**
     * Set on the server only, at the first hit; it switches the tick from flight to turret mode.
     */
    private boolean landed = false;
    /**
     * The anchor point, null until landed; each beam starts half a block above it.
     */
    private Vec3 pos;
    /**
     * Server ticks since landing, counted from 1.
     */
    private int activeTicks = 0;

    public CraftedLaserPodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedLaserPodProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_LASER_POD.get(), shooter, level);
    }

    /** Reads the pod's values; the duration and interval are at least 1 tick. */
    public void configure(ParamValues v) {
        this.damage = v.getFloat("damage", 15f);
        this.searchRadius = v.getFloat("searchRadius", 10f);
        this.activeDurationTicks = Math.max(1, v.getInt("activeDurationTicks", 160));
        this.shotIntervalTicks = Math.max(1, v.getInt("shotIntervalTicks", 40));
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.dot = v.getBoolean("damageOverTime", false);
        this.dotDuration = v.getInt("dotDurationTicks", 60);
        this.dotInterval = v.getInt("dotTickInterval", 10);
        this.visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"), visualItem);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Later hits are ignored, so the anchor stays where the first hit put it.
        if (m_9236_().f_46443_ || landed) return;
        landed = true;
        pos = anchor();
    }

    @Override
    public void m_8119_() {
        if (!landed) {
            super.m_8119_();
            return;
        }
        // Setting the position every tick, with the flight tick skipped, keeps the pod still at
        // its anchor.
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();
        activeTicks++;
        // Fires on active ticks 1, 1 + interval, and so on: with interval 40 and duration 160 that
        // is ticks 1, 41, 81 and 121, four shots.
        if ((activeTicks - 1) % shotIntervalTicks == 0) {
            // A missing or non-living owner becomes null, which is passed on both to the target
            // search and to applyDamage.
            LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, searchRadius, owner);
            if (target != null) {
                Vec3 to = target.m_20191_().m_82399_();
                if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos.m_82520_(0, 0.5, 0), to, 12);
                SpellMakerUtil.applyDamage(level, this, owner, target, damage, school, dot, dotDuration, dotInterval);
            }
        }
        // The pod is removed on the tick its count reaches the duration, after that tick's shot
        // has fired.
        if (activeTicks >= activeDurationTicks) m_146870_();
    }
}
