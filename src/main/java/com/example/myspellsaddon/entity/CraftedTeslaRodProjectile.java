/*
 * A thrown rod that stops at the point of its first hit and then repeatedly zaps nearby living
 * entities with a chain that jumps between targets. m_6532_ records pos and sets landed. After
 * that, m_8119_ skips the superclass update, pins the entity to pos, and on the server side counts
 * ticksAlive to schedule idle sparks, a zap every zapIntervalTicks, and removal after
 * durationTicks. Each zap starts at the entity returned by findNearestLiving, continues through
 * nearestUnhit, and scales damage by chainFalloff for each leg.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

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
 * Light Discharge Rod (Arc Rod).
 *
 * Lands where it's thrown and acts as a sparking electrical tower: at a set interval it zaps
 * the nearest living entity in range with a visible particle arc. That zap also jumps to
 * nearby mobs (limited number of jumps, reduced damage each leg). Lasts for a set duration,
 * then despawns.
 *
 * Params (via configure()):
 *   zapRange, zapIntervalTicks, durationTicks,
 *   chainJumps, chainRange, chainFalloff,
 *   damage, school,
 *   damageOverTime, dotDurationTicks, dotTickInterval,
 *   mainVisual, mainVisualScale, particle
 */
public class CraftedTeslaRodProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;

    private float zapRange         = 10f;
    private int   zapIntervalTicks = 15;
    /**
     * Counted only after landing and only where f_46443_ is false. With the defaults of 15 and
     * 120, zaps happen at ticksAlive 15, 30 and so on up to 120, eight in all.
     */
    private int   durationTicks    = 120;
    /**
     * configure clamps this to 0..8, so one zap strikes at most 9 entities.
     */
    private int   chainJumps       = 2;
    private float chainRange       = 6f;
    private float chainFalloff     = 0.75f;
    private float damage           = 6f;
    private String school          = "irons_spellbooks:lightning";
    private boolean dot            = false;
    private int   dotDuration      = 60;
    private int   dotInterval      = 10;

    private boolean landed = false;
    /**
     * Set once on landing and null before that; m_8119_ returns before reading it while landed is
     * false.
     */
    private Vec3 pos;
    private int ticksAlive = 0;

    public CraftedTeslaRodProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTeslaRodProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TESLA_ROD.get(), shooter, level);
    }

    public void configure(ParamValues v) {
        this.zapRange         = v.getFloat("zapRange", 10f);
        // The floor of 1 keeps the modulo in m_8119_ from dividing by zero.
        this.zapIntervalTicks = Math.max(1, v.getInt("zapIntervalTicks", 15));
        this.durationTicks    = Math.max(1, v.getInt("durationTicks", 120));
        this.chainJumps       = Math.max(0, Math.min(8, v.getInt("chainJumps", 2)));
        this.chainRange       = v.getFloat("chainRange", 6f);
        this.chainFalloff     = v.getFloat("chainFalloff", 0.75f);
        this.damage           = v.getFloat("damage", 6f);
        this.school           = v.getString("school", "irons_spellbooks:lightning");
        this.dot              = v.getBoolean("damageOverTime", false);
        this.dotDuration      = v.getInt("dotDurationTicks", 60);
        this.dotInterval      = v.getInt("dotTickInterval", 10);
        this.visualItem       = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:lightning_rod"));
        SpellMakerUtil.applyVisual(this, this.visualItem, v.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:electric_spark"), this.visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_151041_; }

    @Override
    protected void m_6532_(HitResult result) {
        // The superclass hit handling runs first on both sides. Only the first hit on the side
        // where f_46443_ is false anchors the rod.
        super.m_6532_(result);
        if (m_9236_().f_46443_ || landed) return;
        landed = true;
        pos = m_20182_();
        m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!landed) { super.m_8119_(); return; }

        // Re-applied on every call so the rod stays exactly at its anchor.
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.f_19797_ += 1;
        if (m_9236_().f_46443_) return;

        ServerLevel sl = (ServerLevel) m_9236_();
        ticksAlive++;
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;

        // Idle spark particles so the rod reads as electrical.
        if (particle != null && ticksAlive % 5 == 0) {
            sl.m_8767_(particle, pos.f_82479_, pos.f_82480_ + 0.4, pos.f_82481_, 3, 0.1, 0.4, 0.1, 0.02);
        }

        // ticksAlive starts at 1 here, so the first zap comes a full interval after landing.
        if (ticksAlive % zapIntervalTicks == 0) {
            LivingEntity first = SpellMakerUtil.findNearestLiving(sl, this.pos, zapRange, owner);
            if (first != null) {
                List<LivingEntity> hit = new ArrayList<>();
                Vec3 from = pos.m_82520_(0, 0.5, 0);
                // Damage per leg shrinks geometrically. With damage 6, falloff 0.75 and chainJumps
                // 2, the strikes deal 6, then 4.5, then 3.375.
                float dmg = damage;
                LivingEntity current = first;
                int jump = 0;
                // jump runs from 0 to chainJumps, so chainJumps 0 still strikes the first target.
                // The chain also ends early when nearestUnhit returns null.
                while (current != null && jump <= chainJumps) {
                    // The aim point is the target's m_20182_ raised by half its m_20206_. It
                    // becomes the start of the next arc, so the particle legs join end to end.
                    Vec3 to = current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0);
                    if (particle != null) SpellMakerUtil.spawnParticleLine(sl, particle, from, to, 8);
                    SpellMakerUtil.applyDamage(sl, this, owner, current, dmg, school, dot, dotDuration, dotInterval);
                    hit.add(current);
                    // Jump to the nearest unhit mob from the one just struck.
                    current = nearestUnhit(sl, current.m_20182_(), chainRange, owner, hit);
                    dmg *= chainFalloff;
                    from = to;
                    jump++;
                }
            }
        }

        // Checked after the zap, so the final interval still zaps on the same call that removes
        // the rod.
        if (ticksAlive >= durationTicks) {
            m_146870_();
        }
    }

    /**
     * Scans gatherInRadius around the last struck entity and skips anything already in hit. It
     * keeps the candidate with the smallest m_82557_ value, and the strict < lets the earlier
     * candidate win ties. It returns null when no unhit candidate remains, which ends the chain.
     */
    private LivingEntity nearestUnhit(ServerLevel sl, Vec3 origin, double radius,
                                      LivingEntity owner, List<LivingEntity> hit) {
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity c : SpellMakerUtil.gatherInRadius(sl, origin, radius, owner)) {
            if (hit.contains(c)) continue;
            double d = c.m_20182_().m_82557_(origin);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        return best;
    }
}
