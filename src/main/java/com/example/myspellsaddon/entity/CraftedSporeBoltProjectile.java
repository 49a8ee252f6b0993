/*
 * Bolt that, on its first hit of anything, bursts into sporeCount CraftedHomingProjectile spores
 * at the impact point and then removes itself. configure must run before the hit, because it
 * stores the ParamValues that each spore is configured from; without them, or without a living
 * owner, the bolt is removed with no spores. Nearby targets are gathered once per burst and handed
 * out nearest first through the claimed set, so each target gets at most one spore, and spores
 * beyond the number of targets fly off in random directions.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * Travels like a regular bolt until it hits anything, then releases multiple
 * configurable "spores": small secondary homing bolts that each head toward a
 * different nearby living target around the impact point.
 */
public class CraftedSporeBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;
    private int sporeCount = 6;
    private float searchRadius = 14f;
    private ParamValues sharedValues;

    public CraftedSporeBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSporeBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SPORE_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        // sporeCount is clamped to the range 1 to 16, so a configured 0 gives one spore and 40
        // gives sixteen.
        this.sporeCount = Math.max(1, Math.min(16, values.getInt("sporeCount", 6)));
        this.searchRadius = values.getFloat("sporeSearchRadius", 14f);

        this.visualItem = SpellMakerUtil.resolveItem(
                values.getResourceLocation("mainVisual", "minecraft:slime_ball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1f));

        this.particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:spore_blossom_air"), this.visualItem);

        // Spores are configured from the same values as this bolt.
        this.sharedValues = values;
    }

    protected net.minecraft.world.item.Item m_7881_() { return Items.f_42518_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;

        ServerLevel sl = (ServerLevel) m_9236_();
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;
        // With no living owner or no stored values, the bolt is removed without releasing
        // anything.
        if (owner == null || sharedValues == null) { m_146870_(); return; }

        Vec3 at = m_20182_();
        // A 24-particle puff with 0.3 spread marks the impact point before the spores launch.
        if (particle != null) sl.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_,
                24, 0.3, 0.3, 0.3, 0.05);

        // Each spore picks a different nearby living target to home toward.
        List<LivingEntity> nearby = SpellMakerUtil.gatherInRadius(sl, at, searchRadius, owner);
        // claimed grows as spores pick targets, so each later nearestUnclaimed call skips the
        // targets already taken.
        Set<LivingEntity> claimed = new HashSet<>();

        for (int i = 0; i < sporeCount; i++) {
            LivingEntity target = nearestUnclaimed(at, nearby, claimed);

            CraftedHomingProjectile spore = new CraftedHomingProjectile(sl, owner);
            spore.configure(sharedValues);
            spore.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);

            Vec3 dir;
            if (target != null) {
                claimed.add(target);
                // Aims from the impact point toward the target's m_146892_ position, normalized to
                // unit length.
                dir = target.m_146892_().m_82546_(at).m_82541_();
            } else {
                // No living target found nearby; fan outward in a random direction
                // so spores that can't find a target still scatter rather than
                // piling up together.
                double yaw = sl.f_46441_.m_188500_() * Math.PI * 2;
                // Yaw covers a full turn and pitch runs from -pi/4 to pi/4, so random spores leave
                // no steeper than 45 degrees up or down; cos and sin combined this way give a
                // unit-length vector.
                double pitch = (sl.f_46441_.m_188500_() - 0.5) * Math.PI * 0.5;
                dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            }
            spore.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 0.7f, 0f);
            sl.m_7967_(spore);
        }

        // The bolt removes itself once every spore has been added to the level.
        m_146870_();
    }

    /**
     * Scans linearly for the closest candidate by squared distance that is not claimed and passes
     * m_6084_, and returns null when none qualifies, which sends the spore in a random direction.
     * Squared distances keep the same order as real ones without a square root: with candidates at
     * 9 and 25 and the first one claimed, the second is returned.
     */
    private LivingEntity nearestUnclaimed(Vec3 origin, List<LivingEntity> candidates,
                                          Set<LivingEntity> claimed) {
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity c : candidates) {
            if (claimed.contains(c) || !c.m_6084_()) continue;
            double d = c.m_20182_().m_82557_(origin);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        return best;
    }
}
