/*
 * Runs a landed pod that draws nearby living entities toward its centre and then detonates. Until
 * a hit, the inherited update moves it, and the hit override stores the landing point once and
 * freezes it there. After that, m_8119_ pins the pod at pos and adds an inward push to the
 * velocity of every gathered entity. It calls collapse when any of them comes within triggerRadius
 * or when ticksAlive reaches pullDurationTicks. collapse damages everything within collapseRadius
 * and removes the pod.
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
 * Crafted Singularity: a POD that, once landed, pulls everything within pullRadius
 * toward a central point for up to pullDuration ticks, then collapses in a burst
 * (earlier if a victim gets within triggerRadius).
 * Implemented with vanilla motion on the throwable only until landing, then the
 * pull is driven manually by nudging velocities each tick.
 */
public class CraftedSingularityPodProjectile extends CraftedVisualProjectile {
    private Item visualItem;
    private ParticleOptions particle;

    private float pullRadius = 6.0f, triggerRadius = 1.5f, collapseRadius = 5.0f, pullStrength = 0.3f;
    private int pullDurationTicks = 60;
    private float damage = 16.0f;
    private String school = "irons_spellbooks:ender";
    private boolean dot; private int dotDuration = 60, dotInterval = 10;

    private boolean landed = false;
    private Vec3 pos;
    /**
     * Counts only calls after landing, so the pull duration starts at the landing.
     */
    private int ticksAlive = 0;

    public CraftedSingularityPodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public CraftedSingularityPodProjectile(Level level, LivingEntity shooter) { super(ModEntities.CRAFTED_SINGULARITY_POD.get(), shooter, level); }

    public void configure(ParamValues v) {
        pullRadius = v.getFloat("pullRadius", 6.0f);
        triggerRadius = v.getFloat("triggerRadius", 1.5f);
        collapseRadius = v.getFloat("collapseRadius", 5.0f);
        pullStrength = v.getFloat("pullStrength", 0.3f);
        // Only the duration is floored; the radii and the pull strength pass through as given.
        pullDurationTicks = Math.max(1, v.getInt("pullDurationTicks", 60));
        damage = v.getFloat("damage", 16.0f);
        school = v.getString("school", "irons_spellbooks:ender");
        dot = v.getBoolean("damageOverTime", false);
        dotDuration = v.getInt("dotDurationTicks", 60);
        dotInterval = v.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:ender_pearl"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1.0f));
        particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:portal"), visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_42584_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The landed flag means only the first hit fixes pos.
        if (this.m_9236_().f_46443_ || landed) return;
        landed = true;
        pos = this.m_20182_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!landed) { super.m_8119_(); return; }
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;
        if (this.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) this.m_9236_();
        ticksAlive++;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        // Ambient inward-streaming particles.
        if (particle != null && ticksAlive % 2 == 0) {
            // Spiral effect: a sets the rotation, the three points sit about a third of a turn
            // apart, and r shrinks over each 20-call cycle. At ticksAlive 10 with pullRadius 6,
            // the points sit 3 out.
            double a = ticksAlive * 0.4;
            for (int i = 0; i < 3; i++) {
                double r = pullRadius * (1 - (ticksAlive % 20) / 20.0);
                double ang = a + i * 2.09;
                sl.m_8767_(particle, pos.f_82479_ + Math.cos(ang) * r, pos.f_82480_ + 0.3, pos.f_82481_ + Math.sin(ang) * r, 1, 0, 0, 0, 0);
            }
        }
        // Pull victims inward; collapse if anyone is within the trigger radius.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, pos, pullRadius, owner)) {
            Vec3 toPod = pos.m_82546_(t.m_20182_());
            // Collapse returns at once, so entities later in the list are not pulled on this call
            // and the duration check below cannot fire a second collapse.
            if (toPod.m_82553_() <= triggerRadius) { collapse(sl, owner); return; }
            // A fixed-size push toward the pod, with the vertical part cut to 40%. With the
            // default strength, a target 4 blocks due east gets (-0.3, 0, 0) added each call,
            // whatever its distance.
            Vec3 pull = toPod.m_82541_().m_82490_(pullStrength);
            t.m_20256_(t.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_ * 0.4, pull.f_82481_));
            t.f_19864_ = true;
        }
        // With the default 60, the pod collapses on the 60th call after landing if nobody reached
        // the trigger radius first.
        if (ticksAlive >= pullDurationTicks) collapse(sl, owner);
    }

    private void collapse(ServerLevel sl, LivingEntity owner) {
        if (particle != null)
            sl.m_8767_(particle, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 40, collapseRadius * 0.3, collapseRadius * 0.3, collapseRadius * 0.3, 0.08);
        // Every entity gathered within collapseRadius takes the full damage, however long it was
        // pulled.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, pos, collapseRadius, owner))
            SpellMakerUtil.applyDamage(sl, this, owner, t, damage, school, dot, dotDuration, dotInterval);
        this.m_146870_();
    }

}
