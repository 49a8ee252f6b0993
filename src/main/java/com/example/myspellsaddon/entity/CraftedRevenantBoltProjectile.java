/*
 * Drives a lobbed bolt that blows up on each hit and can re-arm itself a capped number of times.
 * configure fills the tuning fields from ParamValues. The hit override calls detonate, which
 * damages everything around the bolt and then either parks it at reviveAt with a countdown or
 * removes it. While reviveTimer is zero or more, m_8119_ pins the bolt in place, counts down, then
 * picks the nearest living entity and relaunches at it. While reviveTimer is -1, it runs the
 * inherited flight and steerTowardTarget bends it toward homeTarget. revivesUsed is shared:
 * detonate reads it for falloff and the limit, and m_8119_ raises it on each relaunch.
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
 * Crafted Revenant: a LOB that, rather than exploding once, keeps coming back.
 * On impact it detonates (damage falling off with each revival), then "rises" again
 * toward the nearest living target after a delay — a revenant bolt that won't stay dead.
 * State machine: fly (vanilla physics) -> revive phase (in place, brief dormancy) -> homing flight.
 * Uses the vanilla LOB motion; only the post-impact revive loop is custom.
 */
public class CraftedRevenantBoltProjectile extends CraftedVisualProjectile {
    private Item visualItem;
    private ParticleOptions particle;
    private float damage = 12.0f, radius = 3.0f;
    private String school = "irons_spellbooks:blood";
    private boolean dot;
    private int dotDuration = 60, dotInterval = 10;
    private int reviveDelayTicks = 15, revivals = 2;
    private float revivalFalloff = 0.7f, speed = 1.2f, turnStrength = 0.35f;

    /**
     * Number of relaunches so far. It only rises when a target is found, so it also counts how
     * many times the damage falloff has been applied.
     */
    private int revivesUsed = 0;
    /**
     * -1 means in flight; zero or more means dormant and counting down in m_8119_.
     */
    private int reviveTimer = -1;
    private Vec3 reviveAt = Vec3.f_82478_;
    /**
     * Stays null until the first relaunch, so steerTowardTarget does nothing during the first lob.
     */
    private LivingEntity homeTarget;

    public CraftedRevenantBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    public CraftedRevenantBoltProjectile(Level level, LivingEntity shooter) { super(ModEntities.CRAFTED_REVENANT_BOLT.get(), shooter, level); }

    public void configure(ParamValues v) {
        damage = v.getFloat("damage", 12.0f);
        radius = v.getFloat("radius", 3.0f);
        school = v.getString("school", "irons_spellbooks:blood");
        dot = v.getBoolean("damageOverTime", false);
        dotDuration = v.getInt("dotDurationTicks", 60);
        dotInterval = v.getInt("dotTickInterval", 10);
        // Floored at 1 so the dormant countdown always spends at least one call before
        // relaunching; revivals is clamped to 0..8 on the next line.
        reviveDelayTicks = Math.max(1, v.getInt("reviveDelayTicks", 15));
        revivals = Math.max(0, Math.min(8, v.getInt("revivals", 2)));
        revivalFalloff = v.getFloat("revivalFalloff", 0.7f);
        speed = Math.max(0.1f, v.getFloat("revivalSpeed", 1.2f));
        turnStrength = v.getFloat("turnStrength", 0.35f);
        visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:fire_charge"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1.0f));
        particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:soul_fire_flame"), visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_42613_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) return;
        detonate((ServerLevel) this.m_9236_());
    }

    private void detonate(ServerLevel sl) {
        LivingEntity owner = ownerLiving();
        // Falloff compounds per relaunch: with the defaults 12 and 0.7, the first blast deals 12,
        // the second 8.4 and the third about 5.88.
        float dmg = damage * (float) Math.pow(revivalFalloff, revivesUsed);
        if (particle != null)
            sl.m_8767_(particle, this.m_20185_(), this.m_20186_(), this.m_20189_(), 20, radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(sl, this.m_20182_(), radius, owner))
            SpellMakerUtil.applyDamage(sl, this, owner, t, dmg, school, dot, dotDuration, dotInterval);

        // Revival needs both spare revivals and a living owner. With revivals at 2 the check
        // passes for revivesUsed 0 and 1, so the bolt blasts three times in all before it is
        // removed.
        if (revivesUsed < revivals && owner != null) {
            reviveAt = this.m_20182_();
            reviveTimer = reviveDelayTicks;
            this.m_20256_(Vec3.f_82478_);
            this.m_20242_(true);
            this.f_19794_ = true;
            this.m_6842_(true); // hide while dormant
        } else {
            this.m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        if (reviveTimer < 0) {
            super.m_8119_(); // live ballistic flight
            steerTowardTarget();
            return;
        }
        // The counter is bumped by hand because the inherited update is skipped while dormant, and
        // the particle pulse below keys off it.
        f_19797_++;

        // Dormant phase: pinned in place, pulsing, then arms toward a target.
        this.m_6034_(reviveAt.f_82479_, reviveAt.f_82480_, reviveAt.f_82481_);
        if (this.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) this.m_9236_();
        if (particle != null && f_19797_ % 3 == 0)
            sl.m_8767_(particle, reviveAt.f_82479_, reviveAt.f_82480_, reviveAt.f_82481_, 3, 0.2, 0.2, 0.2, 0.01);
        // Pre-decrement: with reviveDelayTicks at 15, the bolt relaunches on the 15th dormant
        // call.
        if (--reviveTimer > 0) return;

        homeTarget = SpellMakerUtil.findNearestLiving(sl, reviveAt, 24, ownerLiving());
        // If no target lies within 24 of reviveAt, the chain ends by removing the bolt instead of
        // relaunching it.
        if (homeTarget == null) { this.m_146870_(); return; }
        revivesUsed++;
        // Resetting to -1 sends the next call down the flight branch. The aim runs from reviveAt
        // to the target's m_146892_ point, at speed with no spread.
        reviveTimer = -1;
        this.f_19794_ = false; this.m_20242_(true); this.m_6842_(false);
        Vec3 dir = homeTarget.m_146892_().m_82546_(reviveAt).m_82541_();
        this.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
    }

    /** Bend the flight toward the latched target while it is alive. */
    private void steerTowardTarget() {
        if (this.m_9236_().f_46443_ || homeTarget == null || !homeTarget.m_6084_()) return;
        Vec3 v = this.m_20184_();
        if (v.m_82556_() < 1e-6) return; // no motion to steer
        Vec3 want = homeTarget.m_146892_().m_82546_(this.m_20182_()).m_82541_();
        // A linear blend of unit vectors: with turnStrength 0.35 the new heading is 65% of the
        // current direction plus 35% toward the target, rescaled to speed. If the blend nearly
        // cancels out, the old velocity is kept.
        Vec3 blended = v.m_82541_().m_82490_(1.0f - turnStrength).m_82549_(want.m_82490_(turnStrength));
        this.m_20256_(blended.m_82556_() > 1e-6 ? blended.m_82541_().m_82490_(speed) : v);
        this.m_20242_(true); // straight flight while steering
    }

    private LivingEntity ownerLiving() {
        // Returns null when the shooter is absent or is not a LivingEntity, which also blocks any
        // revival in detonate.
        return this.m_19749_() instanceof LivingEntity le ? le : null;
    }
}
